/*
 * Base for address-suggestion sources. It prepares the user's text, lets a subclass fetch
 * candidates and filters the results by city. geoCode tokenizes the input, removes every token
 * similar to a known city name (remembering that city) and rebuilds mInputString from the
 * remaining tokens. Only then does it call getSuggestedItems, which subclasses build from
 * mInputString and mTokens. The emitted list is mapped through a city filter chosen by the
 * customization flag and by whether a city was removed. removedCity and the input fields are
 * instance state shared by these steps and by the map callback.
 */
package ru.zenrenix.tmtaxicaller.geocoding.geocoders;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.functions.Func1;

public abstract class GeoCoder
{
    protected Context mContext;

    protected String mInputString;
    protected List<String> mTokens;
    protected InputTokenizer mInputTokenizer;
    /**
     * The default of 50 is replaced in the constructor by the customization value.
     */
    protected int mMaxObjectsCount = 50;
    private String mCurrentCity;
    /**
     * City name found in the last input, or null. removeCityFromInput sets it, and the result
     * filter reads and clears it.
     */
    private String removedCity;

    public GeoCoder(Context context)
    {
        mContext = context;
        mInputTokenizer = new InputTokenizer();
        mInputTokenizer.setStreetPrefixes(getStreetPrefixes());
        mMaxObjectsCount = Customization.getMaxSearchedItemsCount();
        mCurrentCity = new SettingsProvider(mContext).getSelectedCity();
    }

    /**
     * splitInput and removeCityFromInput must run before getSuggestedItems, because subclasses
     * read the fields they set.
     */
    public Observable<List<SuggestItem>> geoCode(String input)
    {
        splitInput(input);
        removeCityFromInput();
        return getSuggestedItems().map(new Func1<List<SuggestItem>, List<SuggestItem>>()
        {
            @Override
            public List<SuggestItem> call(List<SuggestItem> suggestedItems)
            {
                // With the filter on and no city typed, only items in the selected city are kept.
                // With the filter off and a city typed, only items in that city are kept. The
                // other two cases return the list unchanged; e.g. the filter on together with a
                // typed city name filters nothing.
                if (isFilterEnabled() && removedCity == null)
                {
                    suggestedItems = filterSuggestedItems(mCurrentCity, suggestedItems);
                }
                else if (!isFilterEnabled() && removedCity != null)
                {
                    suggestedItems = filterSuggestedItems(removedCity, suggestedItems);
                }
                return suggestedItems;
            }
        });
    }

    private void splitInput(String input)
    {
        mInputString = input;
        mTokens = new ArrayList<String>();
        mTokens.addAll(mInputTokenizer.tokenize(input));
    }

    /**
     * Compares every token with every known city name and removes each similar token. If several
     * match, removedCity ends as the last match in city-name order.
     */
    private void removeCityFromInput()
    {
        removedCity = null;
        for (String cityName : ServiceListProvider.instance().getCityNames())
        {
            Iterator<String> iterator = mTokens.iterator();
            while (iterator.hasNext())
            {
                String token = iterator.next();
                if (StringUtils.checkStringsSimilarity(token, cityName))
                {
                    iterator.remove();
                    removedCity = cityName;
                }
            }
        }
        // Subclasses therefore query without the city words. Tokens are rejoined with single
        // spaces whatever the original spacing was.
        mInputString = TextUtils.join(" ", mTokens);
    }

    /**
     * Removes items in place, so the given list must be mutable. An empty filteringCity keeps
     * every item.
     */
    private List<SuggestItem> filterSuggestedItems(String filteringCity, List<SuggestItem> suggestedItems)
    {
        Iterator<SuggestItem> iterator = suggestedItems.iterator();
        while (iterator.hasNext())
        {
            SuggestItem suggestItem = iterator.next();
            String city = formatCity(suggestItem);
            if (!StringUtils.equalsIgnoreCase(city, filteringCity) && !StringUtils.isEmpty(filteringCity))
            {
                iterator.remove();
            }
        }
        // removedCity is null after either filtering branch has run.
        removedCity = null;
        return suggestedItems;
    }

    /**
     * A null city is treated as empty, so an item without a city is removed whenever the filtering
     * city is non-empty.
     */
    private String formatCity(SuggestItem suggestItem)
    {
        String city = suggestItem.getCity();
        if (city == null)
        {
            city = "";
        }
        // Only the three 2GIS geocoder types get the trimming below, and other types compare the
        // raw city. The regex is greedy and strips through the last such space; a name without one
        // is left unchanged.
        if (!getType().equals(TwoGisGeoSearchGeocoder.GEOCODER_TYPE) &&
                !getType().equals(TwoGisCompanyGeocoder.GEOCODER_TYPE) &&
                !getType().equals(TwoGisTransportGeocoder.GEOCODER_TYPE))
        {
            return city;
        }
        // 2GIS city names: keep only the part after the last non-breaking space
        return city.replaceAll(".*\\u00A0", "");
    }

    /**
     * Words from the ignoredWords resource become the tokenizer's street prefixes, and duplicates
     * collapse in the set.
     */
    private Set<String> getStreetPrefixes()
    {
        String[] ignoredWords = mContext.getResources().getStringArray(R.array.ignoredWords);
        return new HashSet<String>(Arrays.asList(ignoredWords));
    }

    /**
     * Implementations read mInputString and mTokens, which hold the input with city tokens already
     * removed.
     */
    protected abstract Observable<List<SuggestItem>> getSuggestedItems();

    protected abstract String getType();

    private boolean isFilterEnabled()
    {
        return Customization.filterAddressesBySelectedCity();
    }
}
