/*
 * Wraps a bundled SQLite database of cities, streets, houses and points of interest, and answers
 * text and location searches against it. checkLoad copies the raw resource into the app's files
 * directory and then builds the single shared instance. That instance's helper opens the copy, and
 * its constructor caches every city name. Text searches run a LIKE query on the longest word of
 * the input and turn each cursor row into an address item through an AddressItemCreation callback.
 * The results are then sorted, filtered by tokens or cities, and cut to a maximum size, while
 * getNearest instead queries a latitude/longitude box and orders the results by distance.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Only one instance is kept, in mInstance. The private constructor is reached through instance, so
 * all callers share one helper and one city set.
 */
public class LocalDb {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "addresses.db";
    private static final String GET_CITIES_QUERY = "select " +
            "  * from " +
            " cities";
    /**
     * Columns come back as street_name (0), id (1) and city_name (2), and the Street factories
     * below read them by these indices, so reordering the select list breaks them. The single ?
     * takes an upper-cased %word% pattern that is matched against upper_name.
     */
    private static final String GET_STREETS_QUERY_MANY =
            "select "
                    + "  streets.name as street_name, "
                    + "  streets.id, "
                    + "  cities.name as city_name "
                    + "from "
                    + "  streets, "
                    + "  cities "
                    + "where "
                    + "  streets.upper_name like ? "
                    + "  and streets.city_id=cities.id order by "
                    + "  street_name";
    /**
     * Columns are poi_name (0), latitude (1), longitude (2) and city_name (3), read by index in
     * the POI factories. The ? is bound the same way as in the street query.
     */
    private static final String GET_POI_QUERY_MANY =
            "select "
                    + "  poi.name as poi_name, "
                    + "  poi.latitude, "
                    + "  poi.longitude, "
                    + "  cities.name as city_name "
                    + "from "
                    + "  poi, "
                    + "  cities "
                    + "where "
                    + "  poi.upper_name like ? "
                    + "  and poi.city_id=cities.id order by "
                    + "  poi_name";

    /**
     * The %d is filled with the street id through String.format before the query runs.
     */
    private static final String GET_HOUSES_QUERY =
            "select "
                    + "  houses.name, "
                    + "  houses.latitude, "
                    + "  houses.longitude "
                    + "from "
                    + "  houses, "
                    + "  streets "
                    + "where "
                    + "  houses.street_id=streets.id "
                    + "  and streets.id=%d";
    /**
     * Adds a prefix filter on the house name. The %d still takes the street id, and the ? is bound
     * to the lower-cased token followed by %, as built in getHousesWithHeuristic.
     */
    private static final String GET_HOUSES_QUERY_WITH_HEURISTIC =
            "select "
                    + "  houses.name, "
                    + "  houses.latitude, "
                    + "  houses.longitude "
                    + "from "
                    + "  houses, "
                    + "  streets "
                    + "where "
                    + "  houses.street_id=streets.id "
                    + "  and streets.id=%d "
                    + "and lower(houses.name) like ? COLLATE NOCASE";

    /**
     * The four positional slots are, in order, the minimum and maximum latitude, then the minimum
     * and maximum longitude of the search box. getNearest formats them with Locale.ENGLISH so that
     * %f writes a decimal point rather than a locale comma. Column indices 0 to 5 match the
     * factory in getNearest.
     */
    private static final String GET_NEAREST_ADDRESSES_MANY =
            "select "
                    + "  streets.name as street_name, "
                    + "  streets.id as street_id, "
                    + "  houses.name as house_name, "
                    + "  houses.latitude, "
                    + "  houses.longitude, "
                    + "  cities.name as city_name "
                    + "from "
                    + "  houses, "
                    + "  streets, "
                    + "  cities "
                    + "where "
                    + "  houses.street_id=streets.id "
                    + "  and streets.city_id=cities.id "
                    + "  and houses.latitude between %1$f and %2$f "
                    + "  and houses.longitude between %3$f and %4$f";
    /**
     * Uses the same box slots as GET_NEAREST_ADDRESSES_MANY. Columns are name (0), latitude (1),
     * longitude (2) and city_name (3).
     */
    private static final String GET_NEAREST_POI_MANY =
            "select "
                    + "  poi.name as po_name, "
                    + "  poi.latitude, "
                    + "  poi.longitude, "
                    + "  cities.name as city_name "
                    + "from "
                    + "  poi, "
                    + "  cities "
                    + "where "
                    + "  poi.city_id=cities.id "
                    + "  and poi.latitude between %1$f and %2$f "
                    + "  and poi.longitude between %3$f and %4$f";
    /**
     * Created lazily by instance and reused afterwards; checkLoad is the call that creates it at
     * load time.
     */
    private static LocalDb mInstance;
    private SqliteHelper mSqlite;
    /**
     * City names are read once in the constructor. getStreetsAndPOIsWithHeuristic tests tokens
     * against this set to decide which ones name a city.
     */
    private Set<String> mCities;

    /**
     * Builds the instance on the first call; later calls ignore the context passed in.
     * Construction expects the database file to be in place already, which checkLoad arranges by
     * copying first.
     */
    public static LocalDb instance(Context context) throws IOException {
        if (mInstance == null) {
            mInstance = new LocalDb(context);
        }
        return mInstance;
    }

    /**
     * Overwrites the file at getFullDbName with the bundled raw resource each time it is called,
     * so any earlier copy is replaced.
     */
    private static void copyDatabase(Context context) throws IOException {
        // Open your local db as the input stream
        InputStream myInput = context.getResources().openRawResource(R.raw.addresses);

        // Path to the database file in the app's files directory
        String outFileName = getFullDbName(context);

        // Open the target file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop. Each pass writes only the
        // length bytes actually read, not the whole 1024-byte buffer.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }


    /**
     * Builds the helper on the full file path; because SqliteHelper's onCreate and onUpgrade do
     * nothing, all tables come from the copied file. The city set is loaded right away, so the
     * file must already hold a cities table.
     */
    private LocalDb(Context context) throws IOException {
        mSqlite = new SqliteHelper(context, getFullDbName(context), null, DATABASE_VERSION);
        mCities = getCities();
    }

    /**
     * Reads every row of cities and keeps the second column as the name, so with select * this
     * relies on the table's column order. The HashSet drops duplicate names.
     */
    private Set<String> getCities() {
        Cursor cityCursor = mSqlite.getReadableDatabase().rawQuery(GET_CITIES_QUERY, null);
        Set<String> cities = new HashSet<String>();
        cityCursor.moveToFirst();
        while (!cityCursor.isAfterLast()) {
            String cityName = cityCursor.getString(1);
            cities.add(cityName);
            cityCursor.moveToNext();
        }

        return cities;
    }

    /**
     * Joins the files directory and DATABASE_NAME with a slash. Both the copy and the helper use
     * this path, so they point at the same file.
     */
    private static String getFullDbName(Context context) {
        return String.format("%1$s/%2$s", context.getFilesDir(), DATABASE_NAME);
    }

    /**
     * Does nothing unless Customization.GeoCoding.useLocal() is true. The copy must come before
     * instance, because the constructor opens the file and reads cities from it. An IOException
     * from either step is printed and swallowed. If the copy fails, instance is not reached.
     */
    public static void checkLoad(Context context) {
        if (Customization.GeoCoding.useLocal()) {
            try {
                copyDatabase(context);
                instance(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a fully built query without bind arguments and converts each row with the callback, in
     * cursor order. On an empty cursor isAfterLast is already true, so the loop body never runs
     * and an empty list comes back.
     */
    private List<DbAndTMAddresses.AddressItem> getObjects(String query, AddressItemCreation addressItemCreation) {
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<DbAndTMAddresses.AddressItem>();
        Cursor cursor = mSqlite.getReadableDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DbAndTMAddresses.AddressItem addressItem = addressItemCreation.create(cursor);
            result.add(addressItem);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Works like the overload above, but passes args to rawQuery to fill the ? placeholders in
     * order.
     */
    private List<DbAndTMAddresses.AddressItem> getObjects(String query, String[] args, AddressItemCreation addressItemCreation) {
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<DbAndTMAddresses.AddressItem>();
        Cursor cursor = mSqlite.getReadableDatabase().rawQuery(query, args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DbAndTMAddresses.AddressItem addressItem = addressItemCreation.create(cursor);
            result.add(addressItem);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Splits the input on non-word characters and searches with only one word, wrapped as %WORD%
     * and upper-cased to match upper_name. Example: "lenina 12" splits into ["lenina", "12"],
     * sorting puts "lenina" first, and the bound pattern is "%LENINA%". Input made only of
     * separators splits to an empty array and returns an empty list. An empty string splits to one
     * empty word, giving the pattern "%%", which matches every row with a non-null name.
     */
    private List<DbAndTMAddresses.AddressItem> getObjectsByLike(String chars, String query, AddressItemCreation addressItemCreation) {
        List<DbAndTMAddresses.AddressItem> result = new ArrayList<DbAndTMAddresses.AddressItem>();
        String[] words = chars.split("\\W");
        if (words.length > 0) {
            if (words.length > 1) {
                sortByLength(words);
            }
            // Search by the longest word only
            String[] args = {"%" + words[0].toUpperCase() + "%"};
            Cursor cursor = mSqlite.getReadableDatabase().rawQuery(query, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DbAndTMAddresses.AddressItem addressItem = addressItemCreation.create(cursor);
                result.add(addressItem);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Street matches come first and POIs follow, each already ordered by name in SQL, so trimming
     * from the end drops POIs before streets. Example: with maxCount 5, 4 streets and 3 POIs, the
     * result keeps all 4 streets and the first POI.
     */
    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIs(Context context, String chars, int maxCount) {
        final List<DbAndTMAddresses.AddressItem> streets = getObjectsByLike(chars, GET_STREETS_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.Street(cursor.getInt(1), cursor.getString(0), cursor.getString(2), "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });


        final List<DbAndTMAddresses.AddressItem> pois = getObjectsByLike(chars, GET_POI_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.POI(cursor.getString(0), cursor.getString(3), cursor.getDouble(1), cursor.getDouble(2), false, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
        streets.addAll(pois);
        while (streets.size() > maxCount) {
            streets.remove(streets.size() - 1);
        }
        return streets;
    }


    /**
     * Builds its list the same way as getStreetsAndPOIs, with streets before POIs, cut from the
     * end down to maxCount.
     */
    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIsInCities(Context context, String chars, List<String> cities, int maxCount) {
        final List<DbAndTMAddresses.AddressItem> streets = getObjectsByLike(chars, GET_STREETS_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.Street(cursor.getInt(1), cursor.getString(0), cursor.getString(2), "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });


        final List<DbAndTMAddresses.AddressItem> pois = getObjectsByLike(chars, GET_POI_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.POI(cursor.getString(0), cursor.getString(3), cursor.getDouble(1), cursor.getDouble(2), false, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
        streets.addAll(pois);
        while (streets.size() > maxCount) {
            streets.remove(streets.size() - 1);
        }
        return streets;
    }

    public List<DbAndTMAddresses.AddressItem> getStreetsWithHeuristic(Context context, List<String> tokens, int maxCount) {
        // Joins the tokens with spaces only so that getObjectsByLike can pick the longest one for
        // the SQL LIKE; the remaining tokens are checked in Java below.
        List<DbAndTMAddresses.AddressItem> streets = getObjectsByLike(StringUtils.joinWith(tokens, " "), GET_STREETS_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.Street(cursor.getInt(1), cursor.getString(0), cursor.getString(2), "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });


        // Sorting uses the first token, or null when tokens is empty. It happens before the
        // filter, so the rows that are kept stay in sorted order.
        GeoUtils.sortAdressItemList(context, streets, tokens.size() > 0 ? tokens.get(0) : null);
        Iterator<DbAndTMAddresses.AddressItem> iterator = streets.iterator();
        while (iterator.hasNext()) {
            DbAndTMAddresses.AddressItem street = iterator.next();
            // A row survives only if its toString contains every token, ignoring case. One missing
            // token removes it, and the break stops the item from being removed twice through the
            // iterator.
            for (String token : tokens) {
                if (!StringUtils.containsWithIgnoreCase(street.toString(), token)) {
                    iterator.remove();
                    break;
                }
            }
        }
        // Truncation follows the token filter, so matching rows further down fill the maxCount.
        while (streets.size() > maxCount) {
            streets.remove(streets.size() - 1);
        }
        return streets;
    }

    //Very similar to StreetsWithHeuristic
    public List<DbAndTMAddresses.AddressItem> getPOIsWithHeuristic(Context context, List<String> tokens, int maxCount) {
        // Follows the same pipeline as getStreetsWithHeuristic over the POI query: a LIKE on the
        // longest token, a sort by the first token, a filter keeping rows that contain all tokens,
        // then a cut to maxCount.
        List<DbAndTMAddresses.AddressItem> pois = getObjectsByLike(StringUtils.joinWith(tokens, " "), GET_POI_QUERY_MANY, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.POI(cursor.getString(0), cursor.getString(3), cursor.getDouble(1), cursor.getDouble(2), false, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });


        GeoUtils.sortAdressItemList(context, pois, tokens.size() > 0 ? tokens.get(0) : null);
        Iterator<DbAndTMAddresses.AddressItem> iterator = pois.iterator();
        while (iterator.hasNext()) {
            DbAndTMAddresses.AddressItem poi = iterator.next();
            for (String token : tokens) {
                if (!StringUtils.containsWithIgnoreCase(poi.toString(), token)) {
                    iterator.remove();
                    break;
                }
            }
        }
        while (pois.size() > maxCount) {
            pois.remove(pois.size() - 1);
        }
        return pois;
    }

    /**
     * Tokens that pass StringUtils.checkContainingByTanimoto against the cached city names are set
     * aside as city tokens, and only the other tokens drive the street and POI searches. Each
     * search is capped at maxCount on its own, so the combined list can hold up to twice maxCount
     * items, with streets before POIs.
     */
    public List<DbAndTMAddresses.AddressItem> getStreetsAndPOIsWithHeuristic(Context context, List<String> tokens, int maxCount) {
        List<String> tokensWithoutCity = new ArrayList<String>();
        Set<String> cityTokens = new HashSet<String>();
        for (String token : tokens) {
            if (StringUtils.checkContainingByTanimoto(token, mCities)) {
                cityTokens.add(token);
            } else {
                tokensWithoutCity.add(token);
            }
        }
        List<DbAndTMAddresses.AddressItem> streetsAndPOIs = getStreetsWithHeuristic(context, tokensWithoutCity, maxCount);
        List<DbAndTMAddresses.AddressItem> POIs = getPOIsWithHeuristic(context, tokensWithoutCity, maxCount);
        streetsAndPOIs.addAll(POIs);
        // City filtering runs only when some token was taken as a city; otherwise every street and
        // POI found is returned.
        if (cityTokens.size() != 0) {
            streetsAndPOIs = filterWithCities(streetsAndPOIs, cityTokens);
        }
        return streetsAndPOIs;
    }

    /**
     * Keeps an item when it has no city, or when its city passes checkContainingByTanimoto against
     * the city tokens. Input order is preserved.
     */
    private List<DbAndTMAddresses.AddressItem> filterWithCities(List<DbAndTMAddresses.AddressItem> addressItems, Set<String> cityTokens) {
        List<DbAndTMAddresses.AddressItem> resultList = new ArrayList<DbAndTMAddresses.AddressItem>();
        for (DbAndTMAddresses.AddressItem item : addressItems) {
            if (StringUtils.isEmpty(item.getCity()) || StringUtils.checkContainingByTanimoto(item.getCity(), cityTokens)) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * Returns true only if every word occurs in name, ignoring case, either at the start or right
     * after a character accepted by isSpecialChar. Example: for name "Kalenina" and word "len",
     * the match at 2 follows 'a' and the next search from 3 finds nothing, so the result is false.
     * In "Ul. Lenina" the match follows a space and counts. An empty words array gives true.
     */
    private boolean wordStarts(String name, String[] words) {
        for (String word : words) {
            int charPos = name.toUpperCase().indexOf(word.toUpperCase());
            if (charPos < 0) {
                return false;
            }
            boolean found = false;
            if (charPos > 0) {
                while (charPos > 0) {
                    char prevChar = name.charAt(charPos - 1);
                    if (isSpecialChar(prevChar)) {
                        found = true;
                        break;
                    } else {
                        // Resumes the search one past the rejected match. A -1 from indexOf ends
                        // the loop with found still false.
                        charPos = name.toUpperCase().indexOf(word.toUpperCase(), charPos + 1);
                    }
                }
            } else {
                found = true;
            }
            if (!found) {
                return false;
            }

        }

        return true;
    }

    /**
     * The separators are a space, several punctuation marks, both slashes, brackets and the numero
     * sign.
     */
    private boolean isSpecialChar(char aChar) {
        return " ,.!?-+/\\()№".indexOf(aChar) >= 0;
    }

    /**
     * Orders words longest first. Arrays.sort on objects is stable, so equal-length words keep
     * their input order and the earlier one becomes words[0].
     */
    private void sortByLength(String[] words) {
        Arrays.sort(words, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.length() - lhs.length();
            }
        });
    }

    /**
     * Lists every house of the street by its id. Each House gets the given street and its city,
     * because the query returns only the name and coordinates.
     */
    public List<DbAndTMAddresses.AddressItem> getHouses(final DbAndTMAddresses.Street street) {
        return getObjects(String.format(GET_HOUSES_QUERY, street.getId()), new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.House(cursor.getString(0), street, street.getCity(), cursor.getDouble(1), cursor.getDouble(2), false, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
    }

    /**
     * The bound pattern is the lower-cased token with a trailing %, so it matches names that start
     * with the token. Example: token "12" gives "12%", which matches "12", "12a" and "120".
     */
    public List<DbAndTMAddresses.AddressItem> getHousesWithHeuristic(final DbAndTMAddresses.Street street, String houseToken) {
        return getObjects(String.format(GET_HOUSES_QUERY_WITH_HEURISTIC, street.getId()), new String[]{String.format("%s%%", houseToken.toLowerCase())}, new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.House(cursor.getString(0), street, street.getCity(), cursor.getDouble(1), cursor.getDouble(2), false, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
    }

    /**
     * Turns the radius into a bounding box via GeoUtils.getOffsets and queries houses and POIs
     * inside it. Taking min and max keeps the bounds ordered whatever sign the offsets have. Items
     * found here are built with true, where the text searches pass false.
     */
    public List<DbAndTMAddresses.AddressItem> getNearest(final double latitude, final double longitude, double distanceInMeters, int maxCount) {
        Map<GeoUtils.Direction, Double> offsets = GeoUtils.getOffsets(latitude, longitude, distanceInMeters);
        double latTop = offsets.get(GeoUtils.Direction.North);
        double latBottom = offsets.get(GeoUtils.Direction.South);
        double lonLeft = offsets.get(GeoUtils.Direction.West);
        double lonRight = offsets.get(GeoUtils.Direction.East);
        List<DbAndTMAddresses.AddressItem> result = getObjects(String.format(Locale.ENGLISH, GET_NEAREST_ADDRESSES_MANY, Math.min(latTop, latBottom), Math.max(latTop, latBottom), Math.min(lonLeft, lonRight), Math.max(lonLeft, lonRight)), new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                String city = cursor.getString(5);
                // The Street is rebuilt from the same row, so no separate street lookup is needed.
                DbAndTMAddresses.Street street = new DbAndTMAddresses.Street(cursor.getInt(1), cursor.getString(0), city, "local_db", GeoUtils.GeocoderType.LocalDB);
                return new DbAndTMAddresses.House(cursor.getString(2), street, city, cursor.getDouble(3), cursor.getDouble(4), true, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
        List<DbAndTMAddresses.AddressItem> poi = getObjects(String.format(Locale.ENGLISH, GET_NEAREST_POI_MANY, Math.min(latTop, latBottom), Math.max(latTop, latBottom), Math.min(lonLeft, lonRight), Math.max(lonLeft, lonRight)), new AddressItemCreation() {
            @Override
            public DbAndTMAddresses.AddressItem create(Cursor cursor) {
                return new DbAndTMAddresses.POI(cursor.getString(0), cursor.getString(3), cursor.getDouble(1), cursor.getDouble(2), true, "local_db", GeoUtils.GeocoderType.LocalDB);
            }
        });
        result.addAll(poi);
        // Closest items first
        Collections.sort(result, new Comparator<DbAndTMAddresses.AddressItem>() {
            @Override
            public int compare(DbAndTMAddresses.AddressItem lhs, DbAndTMAddresses.AddressItem rhs) {
                // Distances are recomputed on every comparison. The comparator returns -1, 0 or 1
                // from the sign of the difference rather than casting a fractional double to int.
                Double lDistance = GeoUtils.getDistanceInKm(latitude, longitude, lhs.getLatitude(), lhs.getLongitude());
                Double rDistance = GeoUtils.getDistanceInKm(latitude, longitude, rhs.getLatitude(), rhs.getLongitude());
                return lDistance - rDistance < 0 ? -1 : (lDistance - rDistance > 0 ? 1 : 0);
            }
        });
        // Because this runs after the sort, trimming from the end keeps the maxCount closest
        // items.
        while (result.size() > maxCount) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * onCreate and onUpgrade are empty, so the helper only opens the existing file and never
     * builds or migrates tables.
     */
    private class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Maps the cursor's current row to one item. The callers advance the cursor, so
     * implementations only read columns.
     */
    private interface AddressItemCreation {
        DbAndTMAddresses.AddressItem create(Cursor cursor);
    }
}
