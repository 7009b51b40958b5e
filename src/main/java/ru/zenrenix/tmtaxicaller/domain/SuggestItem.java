/*
 * Defines the common shape of an address suggestion. It holds the JSON keys used to store a
 * suggestion and the tags naming where it came from. SuggestItemType says which concrete kind a
 * stored JSON object holds.
 */
package ru.zenrenix.tmtaxicaller.domain;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public interface SuggestItem
{
    enum SuggestItemType
    {
        /**
         * Stored JSON keeps these as ordinals, so reordering or inserting constants changes how
         * saved items are read back.
         */
        GEO_INFO_TYPE, ADDRESS_ITEM_TYPE;

        public static SuggestItemType fromInt(int i)
        {
            // Maps an ordinal back to its constant; an index at or past the number of constants
            // yields null.
            return i < values().length ? values()[i] : null;
        }
    }

    public static final String SUGGEST_ITEM_TYPE_FIELD = "suggest_item_type";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String IS_FROM_MAP_FIELD = "is_from_map";
    public static final String POI_FIELD = "poi";
    public static final String CITY_FIELD = "city";
    public static final String STREET_FIELD = "street";
    public static final String HOUSE_FIELD = "house";
    public static final String SOURCE_TYPE_FIELD = "source_type_field";
    public static final String GEO_POINT_FIELD = "geo_point";
    public static final String GEOCODER_TYPE_FIELD = "geocoder_type";

    /**
     * These tag values name the origin of a suggestion, such as a map geocoder, the taxi service
     * or the local database.
     */
    public static final String TWOGIS_TYPE = "2gis";
    public static final String YANDEX_TYPE = "yandex";
    public static final String TM_TYPE = "tm";
    public static final String LOCAL_DB_TYPE = "local_db";
    public static final String UNRECOGNIZED_TYPE = "unrecognized";

    GeoUtils.CommonGeoPoint getGeoPoint();
    void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint);

    DbAndTMAddresses.AddressType getType();
    String getCity();
    String getStreet();
    String getDescription();
    String getDetailText();
    String sourceType();
    boolean isFromMap();
    String getAddressWithCity(boolean asHtml);
    GeoUtils.GeocoderType getGeocoderType();

    public JSONObject toJSON();

}
