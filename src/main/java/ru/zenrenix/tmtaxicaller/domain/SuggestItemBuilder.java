/*
 * Rebuilds suggestions from JSON by reading the stored type ordinal and passing the object to the
 * parser for that kind. It also widens typed lists into plain SuggestItem lists.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;

public class SuggestItemBuilder
{

    public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json)
    {
        try
        {
            // A missing or non-integer type field raises JSONException, which is printed and turns
            // into a null result.
            SuggestItem.SuggestItemType suggestItemType = SuggestItem.SuggestItemType.fromInt(json.getInt(SuggestItem.SUGGEST_ITEM_TYPE_FIELD));
            switch (suggestItemType)
            {
                case ADDRESS_ITEM_TYPE:
                    return DbAndTMAddresses.AddressItem.getAddressItemFromJSON(json);
                case GEO_INFO_TYPE:
                    return ApiWrapper.GeoInfo.getGeoInfoFromJSON(context, json);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A List<T> cannot be passed where a List<SuggestItem> is expected, so the items are copied
     * into a new list; the items themselves are shared and the input list stays unchanged.
     */
    public static <T extends SuggestItem> List<SuggestItem> toSuggestItemList(List<T> addressItems)
    {
        List<SuggestItem> returnList = new ArrayList<SuggestItem>();

        for (T addressItem : addressItems)
        {
            returnList.add(addressItem);
        }

        return returnList;
    }
}
