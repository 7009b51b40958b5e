/*
 * Suggests addresses from the on-device database. The base class's tokens are split into
 * street-and-city tokens and one house token, and the database is searched for streets and points
 * of interest. When a house token is present, only streets are kept and expanded into those of
 * their houses whose names start with it. The result is emitted at once as a single-value
 * Observable. An IOException gives an empty or partial list instead of an error.
 */
package ru.zenrenix.tmtaxicaller.geocoding.geocoders;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

import rx.Observable;

public class LocalGeoCoder extends GeoCoder
{
    public static final String GEOCODER_TYPE = "LOCAL";

    public LocalGeoCoder(Context context)
    {
        super(context);
    }

    @Override
    protected Observable<List<SuggestItem>> getSuggestedItems()
    {
        InputTokenizer.SplitResult splitResult = mInputTokenizer.splitToStreetWithCityAndHouseTokens(mTokens);
        List<String> streetWithCityTokens = splitResult.getStreetAndCityTokens();
        String houseToken = splitResult.getHouseToken();

        List<SuggestItem> suggestItems = new ArrayList<SuggestItem>();

        try
        {
            List<DbAndTMAddresses.AddressItem> localItems = internalGetStreetsAndPOIs(streetWithCityTokens);
            // The house token must not be null. An empty token means no house was typed, so
            // streets and points of interest are returned as found.
            if (houseToken.isEmpty())
            {
                suggestItems.addAll(localItems);
            }
            else
            {
                for (DbAndTMAddresses.AddressItem localItem : localItems)
                {
                    // Items other than streets are dropped once a house is typed, since house
                    // lookup takes a Street.
                    if (localItem.getType() == DbAndTMAddresses.AddressType.Street)
                    {
                        suggestItems.addAll(internalGetHousesWithHeuristic((DbAndTMAddresses.Street) localItem, houseToken));
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The error is logged and swallowed, so subscribers get whatever was collected before
            // the failure.
            Log.e("DB_ERROR", "couldn't get addresses with heurisitc");
        }

        return Observable.just(suggestItems);
    }

    /**
     * Loads all houses of the street and keeps those whose name starts with the token, ignoring
     * case. For example, token "12" keeps "12", "12A" and "120" but not "2".
     */
    protected List<DbAndTMAddresses.AddressItem> internalGetHousesWithHeuristic(DbAndTMAddresses.Street itemStreet, String houseToken) throws IOException
    {
        List<DbAndTMAddresses.AddressItem> items = new ArrayList<DbAndTMAddresses.AddressItem>();
        List<DbAndTMAddresses.AddressItem> houses = LocalDb.instance(mContext).getHouses(itemStreet);

        for (DbAndTMAddresses.AddressItem house : houses)
        {
            if (StringUtils.startsWithIgnoreCase(house.getName(), houseToken))
            {
                items.add(house);
            }
        }

        return items;
    }

    /**
     * Passes mMaxObjectsCount, which the base constructor takes from the customization, as the
     * limit for the database search.
     */
    protected List<DbAndTMAddresses.AddressItem> internalGetStreetsAndPOIs(List<String> streetWithCityTokens) throws IOException
    {
        return LocalDb
                .instance(mContext)
                .getStreetsAndPOIsWithHeuristic(mContext, streetWithCityTokens, mMaxObjectsCount);
    }

    @Override
    protected String getType()
    {
        return GEOCODER_TYPE;
    }
}
