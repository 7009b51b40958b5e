/*
 * Builds two local-database points of interest and checks that GeoUtils.sortByDistances reorders a
 * list in place so the item nearest the given point comes first.
 */
package ru.zenrenix.tmtaxicaller.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;

/** Address lists sorted by their distance from a point. */
public class GeoUtilsTest
{
    private static DbAndTMAddresses.AddressItem poi(String name, double lat, double lon)
    {
        // Only the name and coordinates differ between items; the city, flag and geocoder source
        // are fixed.
        return new DbAndTMAddresses.POI(name, "Moscow", lat, lon, false, "local_db", GeoUtils.GeocoderType.LocalDB);
    }

    @Test
    public void addressAtThePointSortsFirst()
    {
        // Red Square starts first, so the test passes only if the sort actually moves Bolshoi
        // Theatre ahead.
        List<DbAndTMAddresses.AddressItem> items = new ArrayList<>(Arrays.asList(
                poi("Red Square", 55.7539, 37.6208), poi("Bolshoi Theatre", 55.7602, 37.6186)));
        // The point is exactly Bolshoi Theatre's coordinates, so its distance is zero.
        GeoUtils.sortByDistances(items, new GeoUtils.CommonGeoPoint(55.7602, 37.6186));
        assertEquals("Bolshoi Theatre", items.get(0).getName());
    }
}
