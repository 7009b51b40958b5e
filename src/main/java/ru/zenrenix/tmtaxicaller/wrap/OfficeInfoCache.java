/*
 * Holds a company's contact details, read from JSON in settings at creation and replaced by
 * refresh from the API. loadFromJson fills the text fields and then starts an icon download, and
 * mLoaded becomes true only when that download's callback runs. get reports through a listener
 * either the cached values, all nulls when allowed, or nothing. A single instance serves the
 * process.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.ImageDownloader;

//Данные хранятся в настройках в виде JSON

/*
1. вызов  refresh - загружаем данные из сети
2. loadfromJson - заполняем поля класса
3. saveData - запись в settings all json*/
public class OfficeInfoCache
{
	/**
	 * False after a parse failure or clear, and true only once the icon callback has run, so get
	 * reports not loaded until the icon arrives.
	 */
	private volatile boolean mLoaded = false;
	private Context mContext;
	
	private volatile String mName;
	private volatile String mPhone;
	private volatile String mSite;
	private volatile String mEmail;
	private volatile String mDescription;
	private volatile String mRates;
	private volatile String mIconsPath;
	private Bitmap mIcon;
	
	private OfficeInfoCache(Context context)
	{
		mContext = context;
		load();
	}
	
	private static volatile OfficeInfoCache mInstance = null;	
	/**
	 * The first caller's context is kept for the life of the process and is used for settings,
	 * resources and API calls.
	 */
	public static OfficeInfoCache instance(Context context)
	{
		if (mInstance == null)
		{
			synchronized(OfficeInfoCache.class)
			{
				if (mInstance == null)
				{
					mInstance = new OfficeInfoCache(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * All seven keys are required; the first missing key stops parsing, leaving the fields set so
	 * far changed, the later ones as they were, and no icon download started.
	 */
	private void loadFromJson(JSONObject data)
	{
		try
		{
			mName = data.getString("name");
			mPhone= data.getString("phone");
			mSite = data.getString("url");
			mEmail = data.getString("email");
			mDescription = data.getString("descr");
			mRates = data.getString("tariffs");
			mIconsPath = data.getString("icons_path");		
			loadIcon();
		}
		catch (JSONException e) 
		{
			mLoaded = false;
			e.printStackTrace();
		}		
	}
	
	private void loadIcon()
	{
		int iconSize = mContext.getResources().getInteger(R.integer.company_icon_size);
		// Builds the path, a slash and the size twice, e.g. icons path P with size 64 gives
		// "P/64x64.png"; %2d only pads sizes below 10 with a space.
		ImageDownloader.loadImage(String.format("%1s/%2dx%2$d.png",mIconsPath,iconSize), new ImageDownloader.ImageListener()
		{
			@Override
			public void onResult(Bitmap bitmap) 
			{
				mIcon = bitmap;
				mLoaded = true;
			}
		});		
	}
	  	
	private void load()
	{
		SettingsProvider settings = new SettingsProvider(mContext);
		JSONObject data = settings.getOfficeInfo();
		if (data != null)
		{
			loadFromJson(data);
		}
		else
		{
			mLoaded = false;
		}
	}	
	
	public void refresh()
	{
		ApiWrapper.getOfficeInfo(mContext, new ApiWrapper.SimpleDataListener()
		{
			@Override
			public void onResult(JSONObject data)
			{
				// The raw data is saved even when loadFromJson could not parse it.
				loadFromJson(data);
				saveData(data);
			}
		});
	}
	
	protected void saveData(JSONObject data)
	{
		SettingsProvider settings = new SettingsProvider(mContext);
		settings.setOfficeInfo(data);
	}
	
	/**
	 * Returns whether the data is loaded; when it is not, the listener gets all nulls if
	 * allowNulls is true and is not called at all otherwise.
	 */
	public boolean get(boolean allowNulls, ApiWrapper.OfficeInfoListener officeInfoListener)
	{
		boolean result;
		synchronized (this)
		{
			result = mLoaded;
		}
		if ( result )
		{
			officeInfoListener.onResult(mName, mPhone, mSite, mEmail, mDescription, mRates, mIcon);
		}
		else
			if (allowNulls)
			{
				officeInfoListener.onResult(null, null, null, null, null, null, null);
			}
		return result;
}
	
	public void clear()
	{
		// Only the flag is reset and the fields keep their values; get reports not loaded until a
		// later icon callback sets the flag again.
		mLoaded = false;
	}
}
