/*
 * Static geographic helpers for the address-suggestion code: great-circle distance in km, latitude
 * and longitude offsets for a radius in meters, a small point type with JSON output,
 * address-string formatting and station descriptions. The suggestion sorts hand Collections.sort
 * comparators that share one ordering, compareSuggestItems. sortGeoInfoList and sortAdressItemList
 * first call checkClityList to fill the shared static mPriorityCityList, which compareSuggestItems
 * dereferences, so that call must come first. isAllTokensContainingByStartPositionInStringList
 * checks whether every typed token can be paired one-to-one with a string that starts with it.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class GeoUtils {
    public static final double METERS_IN_KM = 1000.0;
    /**
     * Sphere radius in kilometres used by getDistanceInKm, so its results are in km; changing it
     * scales every distance proportionally.
     */
    private static final double EARTH_RADIUS = 6378.137;
    /**
     * Upper-cased priority city names, filled once by checkClityList and shared by every sort that
     * uses compareSuggestItems; null until the first such sort.
     */
    private static List<String> mPriorityCityList = null;
    // Mean radius (in m) of the Earth
    private static final double EARTH_MEAN_RADIUS_METERS = 6371000.0d;
    // Polar radius (in m) of the Earth
    private static final double EARTH_POLAR_RADIUS_METERS = 6356800.0d;
    // Degrees per meter
    private static final double LAT_DEGREES_PER_METER = 9.013305360099787e-06;

    private static double toRadians(final double degrees) {
        return Math.PI * degrees / 180.0;
    }

    /**
     * Возвращает дистанцию между двумя географическими точками
     */
    public static double getDistanceInKm(CommonGeoPoint geoPoint1, GeoUtils.CommonGeoPoint geoPoint2) {
        // Delegates to the coordinate overload; both points must be non-null, since their getters
        // are called directly.
        return getDistanceInKm(geoPoint1.getLatitude(), geoPoint1.getLongitude(),
                geoPoint2.getLatitude(), geoPoint2.getLongitude());
    }

    /**
     * Возвращает дистанцию между двумя географическими точками
     */
    public static double getDistanceInKm(double latInDegrees1, double lonInDegrees1, double latInDegrees2, double lonInDegrees2) {
        // Example: (0, 0) and (0, 1) give acos(cos 1°) = 0.017453 rad, which times 6378.137 is
        // about 111.32 km.
        double lat1 = toRadians(latInDegrees1);
        double lon1 = toRadians(lonInDegrees1);
        double lat2 = toRadians(latInDegrees2);
        double lon2 = toRadians(lonInDegrees2);

        // Spherical law of cosines on a sphere of radius EARTH_RADIUS km. Rounding can push the
        // acos argument slightly above 1 for identical or very close points, so it is capped at 1,
        // which gives 0 rather than NaN.
        return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))) * EARTH_RADIUS;
    }

    /**
     * Returns the four edges of a box around (lat, lon): North and South hold latitudes, East and
     * West hold longitudes. The latitude step is the same everywhere, for example 1000 m gives
     * about 0.00901 degrees. The longitude step is divided by cos(lat), so at latitude 60 (cos
     * 0.5) the east-west offset in degrees is twice that at the equator.
     */
    public static Map<Direction, Double> getOffsets(double lat, double lon, double meters){
        // Compute the deg/m at the current latitude
        double lonDegreesPerMeter = 360d/(Math.cos(toRadians(lat)) * 4.003017359204114E07);
        // Compute the offset for the given meters
        double latOffset = meters * LAT_DEGREES_PER_METER;
        // Compute the offset for the given meters
        double lonOffset = meters * lonDegreesPerMeter;
        Map<Direction, Double> coordinates = new HashMap<Direction, Double>();
        // North and South add the fixed latitude offset to lat, and East and West add the
        // latitude-dependent longitude offset to lon.
        coordinates.put(Direction.North, lat + latOffset);
        coordinates.put(Direction.South, lat - latOffset);
        coordinates.put(Direction.East, lon + lonOffset);
        coordinates.put(Direction.West, lon - lonOffset);

        return coordinates;
    }

    /**
     * Latitude/longitude pair in degrees with no setters. A point at exactly (0, 0) is the "no
     * point" marker for isDefined, isGeoPointZero and GeoUtils.isEmpty.
     */
    public static class CommonGeoPoint
    {
        public boolean isDefined()
        {
            // True unless both coordinates are exactly zero, so it is always the negation of
            // isGeoPointZero.
            return this.mLatitude != 0 || this.mLongitude != 0;
        }

        public CommonGeoPoint(double latitude, double longitude)
        {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude()
        {
            return mLatitude;
        }

        public double getLongitude()
        {
            return mLongitude;
        }

        private double mLatitude;
        private double mLongitude;

        /**
         * Key names written by toJSON.
         */
        public final static String LATITUDE_FIELD = "latitude";
        public final static String LONGITUDE_FIELD = "longitude";

        public JSONObject toJSON()
        {
            JSONObject result = new JSONObject();
            // A JSONException is only printed; the object is still returned with whatever fields
            // were put before the failure.
            try {
                result.put(LATITUDE_FIELD, mLatitude);
                result.put(LONGITUDE_FIELD, mLongitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return  result;
        }

        public boolean isGeoPointZero() {
            return 0 == mLatitude && 0 == mLongitude;
        }
    }

    /**
     * Builds the display text for one address. A non-empty poiName replaces street and house
     * entirely, with the pattern in parentheses when addPattern is set. Otherwise the street is
     * combined with the house number and, if requested, the pattern. For example, street "Lenina",
     * house "5" and pattern "p" give "Lenina (p), 5", or "Lenina, 5" without addPattern. With no
     * POI, an empty pattern and a null house number, the street name is returned unchanged.
     */
    public static String makeAddress(String streetName, String houseNumber, String poiName, String pattern, boolean addPattern, GeocoderType type)
    {
        if (!StringUtils.isEmpty(poiName))
        {
        	if(addPattern && !StringUtils.isEmpty(pattern))
                streetName = String.format("%1$s (%2$s)", poiName, pattern);
            else streetName = poiName;
        }
        else if (!StringUtils.isEmpty(pattern) || null != houseNumber)
        {
        	// This branch is reached with an empty pattern only when houseNumber is non-null, so
        	// it yields "street, house".
        	if (StringUtils.isEmpty(pattern))
        		streetName = String.format("%1$s, %2$s", streetName, houseNumber);
        	else if(StringUtils.isEmpty(houseNumber))
        	{
        		// With an empty house number, the pattern is appended only if requested; otherwise
        		// the street stays as it was.
        		if(addPattern && !StringUtils.isEmpty(pattern))
        			streetName = String.format("%1$s (%2$s)", streetName, pattern);
        	}
        	else if(addPattern && !StringUtils.isEmpty(pattern))
        		streetName = String.format("%1$s (%2$s), %3$s", streetName, pattern, houseNumber);
        	else streetName = String.format("%1$s, %2$s", streetName, houseNumber);
        }
        
        return streetName;
    }

    /**
     * Callback that hands a finished list of suggestions to the caller.
     */
    public interface SuggestItemListener<T extends SuggestItem> {
        void onResult(List<T> geoList);
    }

    /**
     * Sorts in place using compareSuggestItems with no typed-prefix tier: priority city first,
     * then address type, then case-insensitive text.
     */
    public static void sortGeoInfoList(List<SuggestItem> geoInfoList)
    {
        // Must run before sorting so compareSuggestItems finds the priority list initialised.
        checkClityList();
        Collections.sort(geoInfoList, new Comparator<SuggestItem>() {
            @Override
            public int compare(SuggestItem l, SuggestItem r) {
            	return compareSuggestItems(l, r, null);
            }
        });
    }

    /**
     * Sorts nearest first from geoPoint. Each comparison recomputes both great-circle distances.
     * Equal distances compare as 0, so the stable Collections.sort keeps their original order.
     * Every item needs a non-null geo point.
     */
    public static void sortByDistances(List<DbAndTMAddresses.AddressItem> addressItemList, CommonGeoPoint geoPoint) {
        final double latitude = geoPoint.getLatitude();
        final double longitude = geoPoint.getLongitude();
        Collections.sort(addressItemList, new Comparator<DbAndTMAddresses.AddressItem>() {
            @Override
            public int compare(DbAndTMAddresses.AddressItem l, DbAndTMAddresses.AddressItem r) {
                Double lDistance = getDistanceInKm(latitude, longitude, l.getGeoPoint().getLatitude(), l.getGeoPoint().getLongitude());
                Double rDistance = getDistanceInKm(latitude, longitude, r.getGeoPoint().getLatitude(), r.getGeoPoint().getLongitude());

                return lDistance - rDistance < 0 ? -1 : lDistance - rDistance > 0 ? 1 : 0;
            }
        });
    }

    /**
     * Same ordering as sortGeoInfoList, plus the tier that puts items whose text starts with
     * inputStreetToken ahead of those that don't.
     */
    public static void sortAdressItemList(Context context, List<DbAndTMAddresses.AddressItem> addressItemList, final String inputStreetToken) {
        checkClityList();
        Collections.sort(addressItemList, new Comparator<DbAndTMAddresses.AddressItem>() {
            @Override
            public int compare(DbAndTMAddresses.AddressItem l, DbAndTMAddresses.AddressItem r) {
                return compareSuggestItems(l, r, inputStreetToken);
            }
        });
    }

    /**
     * Orders in four tiers, each consulted only when the earlier ones tie: position in the
     * priority city list, then address type weight, then whether the text starts with
     * inputStreetToken (skipped when it is null), then upper-cased text. Only the sign matters to
     * Collections.sort; the magnitudes 10000, 1000 and 100 just show which tier decided.
     */
    private static int compareSuggestItems(SuggestItem l, SuggestItem r, String inputStreetToken) {
        if (mPriorityCityList.size() > 0)
        {
            int lIndex, rIndex;

            if(l.getCity() == null) lIndex = -1;
            else
                lIndex = mPriorityCityList.indexOf(l.getCity().toUpperCase());
            if(r.getCity() == null) rIndex = -1;
            else
                rIndex = mPriorityCityList.indexOf(r.getCity().toUpperCase());

            // Cities missing from the list, or null, map to MAX_VALUE so they sort after every
            // listed city. Example: with the list [MOSCOW, TVER], "Tver" gets 1 and a null city
            // gets MAX_VALUE, so the Tver item comes first.
            if(lIndex == -1) lIndex = Integer.MAX_VALUE;
            if(rIndex == -1) rIndex = Integer.MAX_VALUE;

            if(lIndex < rIndex) return -10000;
            else if(lIndex > rIndex) return 10000;
        }

        if (l.getType() != r.getType())
        {
            // Example: a House (weight 0) sorts before a POI (weight 2).
            int lWeight = getAddressTypeWeight(l.getType());
            int rWeight = getAddressTypeWeight(r.getType());

            if (lWeight < rWeight) return -1000;
            else if (lWeight > rWeight) return 1000;
        }

        if (inputStreetToken != null) {
            boolean lStart = false;
            boolean rStart = false;

            // A match must be at index 0, i.e. the token is a case-insensitive prefix of the
            // item's text; when both or neither match, this tier is a tie.
            if (l.toString().toUpperCase().indexOf(inputStreetToken.toUpperCase()) == 0) lStart = true;
            if (r.toString().toUpperCase().indexOf(inputStreetToken.toUpperCase()) == 0) rStart = true;

            if (lStart ^ rStart) {
                return lStart ? -100 : 100;
            }
        }

        Collator.getInstance(new Locale("ru", "RU"));

        // Final tie-break is String.compareTo on the upper-cased texts, which compares UTF-16 code
        // units.
        return l.toString().toUpperCase().compareTo(r.toString().toUpperCase());
    }

    /**
     * Lower weight sorts first: House 0, Street 1, POI 2. Any other constant gets -1 and so sorts
     * before House.
     */
    private static int getAddressTypeWeight(DbAndTMAddresses.AddressType item)
    {
        switch (item)
        {
            case House:
                return 0;
            case Street:
                return 1;
            case POI:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Builds the priority list only once, upper-casing each city so city names match regardless of
     * case. Later calls keep the cached list, so customization changes made after the first sort
     * are not seen.
     */
    private static void checkClityList()
    {
        if(mPriorityCityList == null)
        {
            mPriorityCityList = new ArrayList<String>();

            List<String> priorityCities = Customization.getPriorityCityList();
            for(String city : priorityCities)
                mPriorityCityList.add(city.toUpperCase());
        }
    }

    /**
     * Список геокодеров
     *
     */
    public static enum GeocoderType
    {
        /**не определен*/
        Unknown,
        /**Yandex*/
        Yandex,
        /**Локальная база*/
        LocalDB,
        /**ТМ*/
        TM,
        /**Yandex Справочник*/
        YandexSprav,
        /**2Гис.Карты*/
        DGisGeoSearch,
        /**2Гис.Справочник*/
        DGisCompanySearch,
        /**2Гис.Транспорт*/
        DGisTransportSearch;

        /**
         * Maps an ordinal back to its constant and returns null for numbers at or beyond the
         * constant count. The mapping follows declaration order, so inserting or reordering
         * constants changes what each integer maps to.
         */
        public static GeocoderType fromInt(int type)
        {
            return type < GeocoderType.values().length ? GeocoderType.values()[type] : null;
        }
    }

    public enum Direction {
        North,
        South,
        East,
        West
    }

    /**
     * Null-safe counterpart of isGeoPointZero: a null point or (0, 0) both count as empty.
     */
    public static boolean isEmpty(CommonGeoPoint geoPoint) {
        return geoPoint == null || (0 == geoPoint.getLatitude() && 0 == geoPoint.getLongitude());
    }


    /**
     * Joins the locality with the localized names of the known route types, e.g. "Центр" with
     * [bus, tram] gives "Центр, " followed by the bus and tram names separated by ", ".
     * Unrecognised types are dropped. If none remain, localityName is returned as it is; if the
     * locality is null or empty, only the route names are returned.
     */
    public static String stationDescriptionText(String localityName, ArrayList<String> routeTypes, Context context) {

        ArrayList<String> routeNames = new ArrayList<String>();
        for (String routeType : routeTypes) {
            String routeName = routeTypeNameForRouteType(routeType, context);
            if (routeName != null) {
                routeNames.add(routeName);
            }
        }

        String routeNamesJoined =  TextUtils.join(", ", routeNames);
        if (routeNamesJoined == null || routeNamesJoined.length() <= 0) {
            return localityName;
        }
        else if (localityName != null && localityName.length() > 0) {
            return String.format("%s, %s", localityName, routeNamesJoined);
        }
        else {
            return routeNamesJoined;
        }
    }

    /**
     * Case-insensitive lookup of one route type in a fixed chain of string resources. Any other
     * value gives null, which the caller uses to skip that type.
     */
    private static String routeTypeNameForRouteType(String routeType, Context context) {
        return routeType.equalsIgnoreCase("bus") ? context.getResources().getString(R.string.routeTypes_bus) :
                routeType.equalsIgnoreCase("trolleybus") ? context.getResources().getString(R.string.routeTypes_trolleybus) :
                        routeType.equalsIgnoreCase("tram") ? context.getResources().getString(R.string.routeTypes_tram) :
                                routeType.equalsIgnoreCase("shuttle_bus") ? context.getResources().getString(R.string.routeTypes_shuttle_bus) :
                                        routeType.equalsIgnoreCase("metro") ? context.getResources().getString(R.string.routeTypes_metro) :
                                                routeType.equalsIgnoreCase("suburban_train") ? context.getResources().getString(R.string.routeTypes_suburban_train) :
                                                        routeType.equalsIgnoreCase("funicular_railway") ? context.getResources().getString(R.string.routeTypes_funicular_railway) :
                                                                routeType.equalsIgnoreCase("monorail") ? context.getResources().getString(R.string.routeTypes_monorail) :
                                                                        routeType.equalsIgnoreCase("river_transport") ? context.getResources().getString(R.string.routeTypes_river_transport) :
                                                                                routeType.equalsIgnoreCase("cable_car") ? context.getResources().getString(R.string.routeTypes_cable_car) :
                                                                                        routeType.equalsIgnoreCase("light_rail") ? context.getResources().getString(R.string.routeTypes_light_rail) :
                                                                                                routeType.equalsIgnoreCase("premetro") ? context.getResources().getString(R.string.routeTypes_premetro) :
                                                                                                        routeType.equalsIgnoreCase("light_metro") ? context.getResources().getString(R.string.routeTypes_light_metro) :
                                                                                                                routeType.equalsIgnoreCase("aeroexpress") ? context.getResources().getString(R.string.routeTypes_aeroexpress) :
                                                                                                                        null;
    }

    /**
     * Decides whether each token can be paired with its own distinct string that starts with it;
     * the prefix check is case-sensitive. Both argument lists are sorted in place by length, so
     * callers see them reordered. Example: tokens [ле, пр] and strings [ленина, проспект]: ле
     * matches only ленина and that pair is removed, then пр matches only проспект, and the emptied
     * token list ends the loop with true.
     */
    public static boolean isAllTokensContainingByStartPositionInStringList
            (List<String> tokenList, List<String> stringList) {

        boolean result = true;

        // (1) поиск возможен, если кол-во элементов токен-листа не больше кол-ва элементов строкового листа

        if (!(tokenList.size() <= stringList.size())) {
            result = false;
        }

        if (result) {
            Comparator<String> comparator = new Comparator<String>() {
                @Override
                public int compare(String l, String r) {
                    int le = l.length();
                    int re = r.length();

                    return le < re ? -1 : le > re ? 1 : 0;
                }
            };

            // (2) сортируем токены в порядке возрастания длины
            Collections.sort(tokenList, comparator);

            // (3) сортируем строки в порядке возрастания длины (более короткие строки могут содержаться
            // внутри более длинных)
            Collections.sort(stringList, comparator);

            // создаем копии списков для внутреннего пользования
            List<String> tokenListRemaining = new ArrayList<String>(tokenList);
            List<String> stringListRemaining = new ArrayList<String>(stringList);

            // итерируем взаимное вычитание токенов и строк, начинающихся на эти токены
            while (result) {

                // Each pass removes at most one token; a pass that removes none ends the loop.
                // This also covers every remaining token matching several strings, which returns
                // true because no token was left unmatched.
                int countTokenList = tokenListRemaining.size();

                String stringErase = null;
                String tokenErase = null;
                // критерий завершения поиска с отрицательным результатом:
                // (4) в токен-листе остался хотя бы один токен, не имеющий соответствующей ему строки
                // в строк-листе
                for (String token : tokenListRemaining) {

                    // ищем среди строк-листа единственную, начинающуюся на данный токен
                    int counter = 0;
                    for (String string : stringListRemaining) {
                        if (string.startsWith(token)) {
                            // stringErase keeps the last match. It is used only when this token
                            // had exactly one match, because otherwise tokenErase stays null or a
                            // later token overwrites it.
                            stringErase = string;
                            counter++;
                        }
                    }

                    // A token with no remaining string that starts with it makes the whole answer
                    // false.
                    if (0 == counter) {
                        result = false;
                        break;
                    }

                    if (1 == counter) {
                        tokenErase = token;
                        break;
                        // если будет найдена одна строка, начинающаяся на данный токен,
                        // токен и строка удаляются
                    }
                }

                if (null != stringErase && null != tokenErase) {
                    tokenListRemaining.remove(tokenErase);
                    stringListRemaining.remove(stringErase);
                }

                // (5) за проход цикла список токенов не сократился - поиск завершается
                int count = tokenListRemaining.size();
                if (count == countTokenList) {
                    return result;
                }
            }
        }

        return result;
    }
}
