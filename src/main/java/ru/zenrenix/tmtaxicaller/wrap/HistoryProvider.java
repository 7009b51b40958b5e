/*
 * Keeps a ranked list of addresses the user has travelled to, read from and written back to
 * SettingsProvider as a JSON array. The constructor parses the stored entries and sorts them by
 * rating, which is trip count divided by age in days, so frequent and recent addresses come first.
 * The add overloads either bump a matching entry's count and date or append a new entry, without
 * re-sorting or saving. applyUpdates must follow them to re-sort, trim the list to its size limit
 * and persist it. detailsString renders an entry's entrance, apartment and comment for display.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class HistoryProvider
{
	/**
	 * JSON keys shared by the constructor, which reads them, and convertLastToJson, which writes
	 * them; renaming one stops previously stored history from being read back.
	 */
	private final String VALUE_FIELD 			= "value";
	private final String COUNT_FIELD 			= "count";
	private final String LAST_DATE_FIELD  		= "last_date";
	private final String SUGGEST_ITEM_FIELD 	= "suggest_item";
	private final String ENTRANCE_FIELD			= "entrance";			//подъезд
	private final String APARTMENT_FIELD		= "apartment";			//квартира (или офис)
	private final String COMMENT_FIELD			= "comment";
	
	/**
	 * Applied only in applyUpdates, so between add calls the list can hold more than this many
	 * entries.
	 */
	private final int HISTORY_SIZE = 10;	
	/**
	 * Stores dates only to the day, so after a reload an entry's age is counted from midnight of
	 * its last trip day.
	 */
	private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
			
	private SettingsProvider mSettings;
	private Context mContext;

	/**
	 * In descending rating order after construction and after applyUpdates; add appends at the end
	 * without sorting.
	 */
	private List<HistoryItem> mItems;
	
	public HistoryProvider(Context context)
	{
		mSettings = new SettingsProvider(context);
		mContext = context;
		mItems = new ArrayList<HistoryItem>();
		JSONArray historyData = mSettings.getHistory();
		// Each entry is parsed on its own: a missing value, count or last_date throws
		// JSONException and drops only that entry, while entrance, apartment, comment and
		// suggest_item are optional and default to null.
		for (int i = 0; i < historyData.length(); ++i)
		{
			try
			{
				HistoryItem item = new HistoryItem();
				JSONObject itemData = historyData.getJSONObject(i);
				
				item.setValue(itemData.getString(VALUE_FIELD));
				item.setCount(itemData.getInt(COUNT_FIELD));
				
				item.setEntrance(itemData.optString(ENTRANCE_FIELD, null));
				item.setAparatment(itemData.optString(APARTMENT_FIELD, null));
				item.setComment(itemData.optString(COMMENT_FIELD, null));
				
				JSONObject suggestItemObject = itemData.optJSONObject(SUGGEST_ITEM_FIELD);
				if (suggestItemObject != null)
				{
					item.setSuggestItem(SuggestItemBuilder.getSuggestItemFromJSON(context, suggestItemObject));
				}
				
				try
				{
					item.setLastTripDate(mDateFormatter.parse(itemData.getString(LAST_DATE_FIELD)));
				}
				catch (ParseException e)
				{
					// An unparseable date falls back to now, so the entry gets an age of one day.
					item.setLastTripDate();
					e.printStackTrace();
				}
				mItems.add(item);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		Collections.sort(mItems);
	}
	
	/**
	 * Returns the internal list itself, so later add, deleteLast or applyUpdates calls change what
	 * the caller holds.
	 */
	public List<HistoryItem> getItems()
	{
		return mItems;
	}
	
	public void add(SuggestItem suggestItem, String entrance, String apartment, String comment)
	{
		// Empty text and the address-not-found placeholder never enter the history.
		if (!StringUtils.isEmpty(suggestItem.toString()) && !suggestItem.toString().equals(mContext.getString(R.string.addressNotFoundString)))
		{
			for (int i = 0; i < mItems.size(); ++i)
			{
				HistoryItem testItem = mItems.get(i);
				// A match is either an equal SuggestItem or the same text ignoring case; on a
				// match the entrance, apartment and comment passed in are ignored and the stored
				// ones are kept.
				if (suggestItem.equals(testItem.getSuggestItem()) || suggestItem.toString().equalsIgnoreCase(testItem.toString()))
				{
					testItem.incCount();
					testItem.setLastTripDate();
					if (suggestItem != null)
					{
						// The newer suggest item replaces the stored one, so its latest
						// coordinates and text are the ones kept.
						testItem.setSuggestItem( suggestItem );
					}
					return;
				}
			}
			HistoryItem item = new HistoryItem();
			item.setValue(suggestItem.toString());
			item.setCount(1);
			item.setLastTripDate();
			item.setSuggestItem( suggestItem );
			item.setEntrance(entrance);
			item.setAparatment(apartment);
			item.setComment(comment);
			mItems.add(item);
		}
	}
	
	public void add(SuggestItem suggestItem)
	{
		add(suggestItem, null, null, null);
	}	
	
	/**
	 * Matches only by text ignoring case; for an entry holding a suggest item, toString compares
	 * against the suggest item's text, and setValue then stores this call's spelling.
	 */
	public void add(String value, String entrance, String apartment, String comment)
	{
		//Добавляем историю по адресам, которые не содержат специальных объектов
		for (int i = 0; i < mItems.size(); ++i)
		{
			HistoryItem testItem = mItems.get(i);
			if (testItem.toString().equalsIgnoreCase(value))
			{
				testItem.incCount();
				testItem.setLastTripDate();
				testItem.setValue( value );				
				return;
			}
		}
		
		HistoryItem item = new HistoryItem();
		item.setValue(value);
		item.setCount(1);
		item.setLastTripDate();
		item.setEntrance(entrance);
		item.setAparatment(apartment);
		item.setComment(comment);
		mItems.add(item);
	}
	
	public void add(String value)
	{
		add(value, null, null, null);
	}
	
	public void applyUpdates()
	{
		// Sorting before trimming makes the trim drop the lowest-rated entries, e.g. with 12 items
		// the last two by rating are removed before saving.
		Collections.sort(mItems);
		
		while(mItems.size() > HISTORY_SIZE)
		{
			mItems.remove(mItems.size()-1);
		}
		
		mSettings.setHistory( convertLastToJson() ); 
	}
	
	/**
	 * Serializes the items in their current order; JSONObject.put with a null value leaves the key
	 * out, and the constructor's optString then reads it back as null.
	 */
	private JSONArray convertLastToJson()
	{
		JSONArray result = new JSONArray();
		for (HistoryItem item : mItems)
		{
			try
			{
				JSONObject itemData = new JSONObject();
				itemData.put(VALUE_FIELD, item.getValue());
				itemData.put(COUNT_FIELD, item.getCount());
				itemData.put(LAST_DATE_FIELD, mDateFormatter.format(item.getLastTripDate()));		//дата последней поездки
				
				itemData.put(ENTRANCE_FIELD, item.getEntrance());		//номер подъезда (может быть null)
				itemData.put(APARTMENT_FIELD, item.getApartment());		//номер квартиры (может быть null)
				itemData.put(COMMENT_FIELD, item.getComment());			//комментарий (может быть null)
															
				if (item.getSuggestItem() != null) {
					itemData.put(SUGGEST_ITEM_FIELD, item.getSuggestItem().toJSON());
				}
			    				
				result.put(itemData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Removes by index in the current order without saving; applyUpdates is needed to persist the
	 * removal, and an index outside the list throws IndexOutOfBoundsException.
	 */
	public void deleteLast(int position)
	{
		mItems.remove(position);
	}
	
	/**
	 * Returns the withoutDetails text when entrance, apartment and comment are all empty;
	 * otherwise it joins the non-empty parts through StringUtils.Builder, using the entrance and
	 * apartment format resources.
	 */
	public static String detailsString (Context context, HistoryItem item){
		String entrance = item.getEntrance();
		String apartment = item.getApartment();
		String comment = item.getComment();
		
		if (StringUtils.isEmpty(entrance) && StringUtils.isEmpty(apartment) && StringUtils.isEmpty(comment)){
			return context.getString(R.string.withoutDetails);
		} else {
			return new StringUtils.Builder()
										.addLineIfNotEmpty(context, R.string.entranceFormat, entrance)
										.addWithCommaAndSpaceIfNotEmpty(context, R.string.apartmentFormat, apartment)
										.addLineIfNotEmpty(comment)
										.capitalize().build();
		}		
	}
	
	/**
	 * One remembered address with its trip count, last trip date and optional entrance, apartment
	 * and comment; compareTo orders by rating, highest first.
	 */
	public static class HistoryItem implements Comparable<HistoryItem>
	{
		private SuggestItem mSuggestItem;
		private String mValue;
		private int mCount;
		private Date mLastTripDate;
		
		private String mEntrance;
		private String mApartment;
		private String mComment;
							
		public void setSuggestItem(SuggestItem suggestItem)
		{
			mSuggestItem = suggestItem;
		}
		
		public SuggestItem getSuggestItem()
		{
			return mSuggestItem;
		}
		
		/**
		 * Without a suggest item, a text-only entry reports coordinates 0, 0.
		 */
		public double getLatitude()
		{
			return mSuggestItem != null ? mSuggestItem.getGeoPoint().getLatitude() : 0;
		}
		
		public double getLongitude()
		{
			return mSuggestItem != null ? mSuggestItem.getGeoPoint().getLongitude() : 0;
		}				
		
		public String getValue()
		{
			return mValue;
		}
		
		public void setValue(String value)
		{
			mValue = value;
		}
		
		public int getCount()
		{
			return mCount;
		}
		
		public void setCount(int count)
		{
			mCount = count;
		}
		
		public void incCount() 
		{
			mCount++;
		}
		
		public Date getLastTripDate()
		{
			return mLastTripDate;
		}
		
		public void setLastTripDate()
		{
			mLastTripDate = new Date();
		}
		
		public void setLastTripDate(Date value)
		{
			mLastTripDate = value;
		}
		
		@Override
		public String toString()
		{
			// Serves as both the display text and the matching key in add: the suggest item's text
			// when one is present, otherwise the stored value.
			return mSuggestItem == null ? mValue : mSuggestItem.toString();
		}

		public double getRating()
		{
			Date now = new Date();
			//Дата последней активности может быть в будущем, если пользователь перевел время на телефоне
			//В этом случае возраст поездки считается равным одному дню
			long lastTripAgeInDays = Math.max((now.getTime()-mLastTripDate.getTime())/DateUtils.DAY_IN_MILLIS + 1, 1);
			// Count 5 with a trip 2 days ago gives age 3 and rating 1.67.
			return (double) mCount / lastTripAgeInDays;
		}
		
		/**
		 * The comparison is negated so that a higher rating sorts first, e.g. 3.0 against 1.67
		 * gives -1; ratings are recomputed from the current time on every call.
		 */
		@Override
		public int compareTo(HistoryItem another)
		{
			Double thisRating = getRating();
			Double anotherRating = another.getRating();
			return -thisRating.compareTo( anotherRating );
		}
		
		public String getEntrance() {
			return mEntrance;
		}
		public void setEntrance(String entrance) {
			this.mEntrance = entrance;
		}
		public String getApartment() {
			return mApartment;
		}
		public void setAparatment(String apartment) {
			this.mApartment = apartment;
		}
		public String getComment() {
			return mComment;
		}
		public void setComment(String comment) {
			this.mComment = comment;
		}
	}
	 
	
}
