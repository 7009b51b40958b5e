package ru.zenrenix.tmtaxicaller.geocoding;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * Mutable holder for a single SuggestItem. It is null until set and has no other state or checks.
 */
public class GeocodingStreetData
{
    private SuggestItem mSuggestItem = null;

    public SuggestItem getSuggestItem()
    {
        return mSuggestItem;
    }

    public void setSuggestItem(SuggestItem suggestItem)
    {
        mSuggestItem = suggestItem;
    }
}
