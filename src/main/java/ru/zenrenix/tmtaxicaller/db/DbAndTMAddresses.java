/*
 * Models the three kinds of address suggestion (street, house and point of interest) as
 * SuggestItem objects that can be saved to JSON and read back. The base toJSON writes the shared
 * fields, and each subclass adds its own keys. getAddressItemFromJSON reads the stored type
 * ordinal to pick the subclass to rebuild, and rebuilds a house's parent street recursively.
 * toString, compareTo, contains and containedIn all work on the subclass's
 * getAddressWithCity(true) text. Enum ordinals are what gets saved, so reordering AddressType or
 * GeocoderType constants changes how existing JSON is read.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.GeocoderType;

public class DbAndTMAddresses
{
    
    public enum AddressType
    {
        /**
         * These ordinals are saved under TYPE_FIELD, so the declaration order is part of the saved
         * format.
         */
        Street, POI, House;
        
        public static AddressType fromInt (int type)
        {
            // Only the upper bound is checked, so an ordinal at or past the constant count, such
            // as 3, gives null.
            return type < values().length ? values()[type] : null;
        }
    }
    
    public static abstract class AddressItem implements Comparable < AddressItem >, SuggestItem
    {
        public static final String NAME_FIELD = "name_field";
        public static final String TYPE_FIELD = "type_field";
        public static String PARENT_FIELD = "parent_field";
        
        /**
         * The coordinates are wrapped in a new CommonGeoPoint, which getLatitude, getLongitude and
         * toJSON then read.
         */
        protected AddressItem (AddressType type , String name , String city , double lat , double lon , boolean isFromMap ,
                String sourceType , GeocoderType geocoderType)
        {
            mType = type;
            mName = name;
            mCity = city;
            mSourceType = sourceType;
            mIsFromMap = isFromMap;
            mCommonGeoPoint = new CommonGeoPoint(lat , lon);
            this.mGeocoderType = geocoderType;
        }
        
        @Override
        public boolean isFromMap ()
        {
            return mIsFromMap;
        }
        
        @Override
        public String sourceType ()
        {
            return mSourceType;
        }
        
        @Override
        public AddressType getType ()
        {
            return mType;
        }
        
        @Override
        public GeocoderType getGeocoderType ()
        {
            return mGeocoderType;
        }
        
        public double getLatitude ()
        {
            return mCommonGeoPoint.getLatitude();
        }
        
        public double getLongitude ()
        {
            return mCommonGeoPoint.getLongitude();
        }
        
        /**
         * The base class has no parent and only House overrides this, so toJSON writes
         * PARENT_FIELD only for houses.
         */
        public AddressItem getParent ()
        {
            return null;
        }
        
        /**
         * Both tests ignore case and use the full address with city; if the full text is "ab",
         * then containedIn("xaby") and contains("A") are both true.
         */
        public boolean containedIn (String test)
        {
            return test.toLowerCase().contains(getAddressWithCity(true).toLowerCase());
        }
        
        public boolean contains (String test)
        {
            return getAddressWithCity(true).toLowerCase().contains(test.toLowerCase());
        }
        
        @Override
        public String toString ()
        {
            return getAddressWithCity(true);
        }
        
        /**
         * Items are ordered by their formatted text, so two items with the same text compare as 0
         * even when their coordinates differ.
         */
        @Override
        public int compareTo (AddressItem another)
        {
            return toString().compareTo(another.toString());
        }
        
        @Override
        public String getCity ()
        {
            return mCity;
        }
        
        @Override
        public String getStreet ()
        {
            return mName;
        }
        
        @Override
        public String getDescription ()
        {
            return "";
        }
        
        @Override
        public String getDetailText ()
        {
            return getCity();
        }
        
        public String getName ()
        {
            return mName;
        }
        
        public static SuggestItem getGeoInfoFromJSON (Context context , JSONObject object)
        {
            return null;
        }
        
        @Override
        public CommonGeoPoint getGeoPoint ()
        {
            return mCommonGeoPoint;
        }
        
        /**
         * The point object is replaced rather than updated, so getLatitude and getLongitude report
         * the new values afterwards.
         */
        @Override
        public void setGeoPoint (CommonGeoPoint geoPoint)
        {
            this.mCommonGeoPoint = geoPoint;
        }
        
        /**
         * If put throws, the error is only printed and the object built so far is returned, which
         * may lack later keys.
         */
        @Override
        public JSONObject toJSON ()
        {
            JSONObject object = new JSONObject ();
            try {
                // Tags the object as an address item, telling it apart from other suggestion kinds
                // in the same stored form.
                object.put ("suggest_item_type" , SuggestItemType.ADDRESS_ITEM_TYPE.ordinal ());
                if (mCity != null)
                    object.put ("city" , mCity);
                object.put ("geo_point" , getGeoPoint ().toJSON ());
                object.put (NAME_FIELD , mName);
                object.put ("is_from_map" , mIsFromMap);
                object.put ("source_type_field" , mSourceType);
                if (getParent () != null)
                    object.put (PARENT_FIELD , getParent ().toJSON ());
                // The type ordinal is written after the optional parent, and
                // getAddressItemFromJSON uses it to choose the subclass to rebuild.
                object.put (TYPE_FIELD , mType.ordinal ());
                if (mGeocoderType != null)
                    object.put ("geocoder_type" , mGeocoderType.ordinal());
            } catch (JSONException e) {
                e.printStackTrace ();
            }
            return object;
        }
        
        protected AddressType mType;
        protected String mName;
        protected String mCity;
        protected CommonGeoPoint mCommonGeoPoint;
        private String mSourceType;
        private boolean mIsFromMap;
        protected GeocoderType mGeocoderType;
        
        /**
         * Rebuilds an item written by toJSON. If "geo_point" is missing, getJSONObject throws, the
         * exception is printed and null is returned. Missing type, name and source keys fall back
         * to POI, "" and "unrecognized".
         */
        public static AddressItem getAddressItemFromJSON (JSONObject json)
        {
            String city = json.optString ("city" , null);
            JSONObject parent = json.optJSONObject (PARENT_FIELD);
            Street streetParent = null;
            int streetId = json.optInt (Street.ID_FIELD , -1);
            // The parent is parsed recursively and cast to Street before this item's own fields
            // are read.
            if (parent != null) streetParent = (Street) getAddressItemFromJSON (parent);
            CommonGeoPoint point;
            JSONObject object;
            try {
                object = json.getJSONObject ("geo_point");
                // A missing latitude or longitude defaults to 0.
                point = new CommonGeoPoint (object.optDouble ("latitude" , 0) , object.optDouble ("longitude" , 0));
                AddressType type = AddressType.fromInt (json.optInt (TYPE_FIELD , AddressType.POI.ordinal ()));
                String name = json.optString (NAME_FIELD , "");
                boolean isFromMap = json.optBoolean ("is_from_map");
                String sourceType = json.optString ("source_type_field" , "unrecognized");
                // A missing geocoder key is read as ordinal 0.
                GeocoderType geocoderType = GeocoderType.fromInt (json.optInt ("geocoder_type" , 0));
                switch (type) {
                    case POI:
                        return new POI (name , city , point.getLatitude () , point.getLongitude () , isFromMap , sourceType,
                                geocoderType);
                    case Street:
                        // The stored coordinates and is_from_map flag are ignored here, because
                        // the Street constructor always sets 0, 0 and false.
                        return new Street (streetId , name , city , sourceType, geocoderType);
                    case House:
                        return new House (name , streetParent , city , point.getLatitude () , point.getLongitude () , isFromMap ,
                                sourceType, geocoderType);
                }
            } catch (JSONException e) {
                e.printStackTrace ();
            }
            return null;
        }
    }
    
    public static class Street extends AddressItem
    {
        /**
         * When this key is absent, getAddressItemFromJSON passes -1, the same id the shorter
         * constructor uses.
         */
        public static final String ID_FIELD = "street_id";
        
        public Street (String name , String city , String sourceType , GeocoderType geocoderType)
        {
            this (-1 , name , city , sourceType, geocoderType);
        }
        
        public Street (int id , String name , String city , String sourceType , GeocoderType geocoderType)
        {
            // A street carries no position of its own, so its point is always 0, 0 and it is never
            // marked as from the map.
            super (AddressType.Street , name , city , 0 , 0 , false , sourceType , geocoderType);
            mId = id;
        }
        
        public int getId ()
        {
            return mId;
        }
        
        private int mId;
        
        @Override
        public String getCity ()
        {
            return mCity;
        }
        
        @Override
        public String getAddressWithCity (boolean withCity)
        {
            // Only the street name is passed, with the house and place slots left null.
            return GeoUtils.makeAddress (mName , null , null , mCity , withCity , mGeocoderType);
        }
        
        @Override
        public JSONObject toJSON ()
        {
            JSONObject object = super.toJSON ();
            try {
                object.put (ID_FIELD , mId);
                // The name is also written under "street", next to the base NAME_FIELD, so readers
                // that look up a street key find it.
                object.put ("street" , mName);
            } catch (JSONException e) {
                e.printStackTrace ();
            }
            return object;
        }
    }
    
    public static class House extends AddressItem
    {
        
        public House (String name , Street parent , String city , double lat , double lon , boolean isFromMap , String sourceType ,
                GeocoderType geocoderType)
        {
            super (AddressType.House , name , city , lat , lon , isFromMap , sourceType, geocoderType);
            // Both toJSON and getAddressWithCity read mParent.mName, so a house needs a non-null
            // parent before either is called.
            mParent = parent;
        }
        
        @Override
        public AddressItem getParent ()
        {
            return mParent;
        }
        
        private Street mParent;
        
        @Override
        public JSONObject toJSON ()
        {
            JSONObject object = super.toJSON ();
            try {
                object.put ("house" , mName);
                // The parent's name is written under "street", and the full parent is also written
                // under PARENT_FIELD by the base class.
                object.put ("street" , mParent.mName);
            } catch (JSONException e) {
                e.printStackTrace ();
            }
            return object;
        }
        
        @Override
        public String getAddressWithCity (boolean withCity)
        {
            // The parent's name fills the street slot and this item's name fills the house slot.
            return GeoUtils.makeAddress (mParent.mName , mName , null , mCity , withCity, mGeocoderType);
        }
    }
    
    public static class POI extends AddressItem
    {
        
        public POI (String name , String city , double lat , double lon , boolean isFromMap , String sourceType,
                GeocoderType geocoderType)
        {
            super (AddressType.POI , name , city , lat , lon , isFromMap , sourceType , geocoderType);
        }
        
        @Override
        public String getAddressWithCity (boolean withCity)
        {
            // The name fills the third slot of makeAddress, with no street or house.
            return GeoUtils.makeAddress (null , null , mName , mCity , withCity, mGeocoderType);
        }
        
        @Override
        public JSONObject toJSON ()
        {
            JSONObject object = super.toJSON ();
            try {
                // A point of interest stores its name again under "poi", in addition to
                // NAME_FIELD.
                object.put ("poi" , mName);
            } catch (JSONException e) {
                e.printStackTrace ();
            }
            return object;
        }
    }
}
