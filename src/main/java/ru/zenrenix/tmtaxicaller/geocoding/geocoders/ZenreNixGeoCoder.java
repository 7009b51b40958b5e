/*
 * Suggests streets, points of interest or houses from the TM server through ApiWrapper. It reads
 * the last chosen suggestion from AddressObservableFactory's shared street data. If that
 * suggestion has a street, the call is a house search: typed tokens that appear in neither the
 * street's address nor its city give the house, and the server is asked for that street's houses
 * in that city. Otherwise the input string is sent as a street and point-of-interest search.
 * Either callback emits one list into a PublishSubject and completes it.
 */
package ru.zenrenix.tmtaxicaller.geocoding.geocoders;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.geocoding.AddressObservableFactory;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ZenreNixGeoCoder extends GeoCoder
{
    public static final String GEOCODER_TYPE = "TM";

    public ZenreNixGeoCoder(Context context)
    {
        super(context);
    }

    @Override
    protected Observable<List<SuggestItem>> getSuggestedItems()
    {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        // Shared state set elsewhere, and its value at call time decides the search mode.
        SuggestItem lastSuggestItem = AddressObservableFactory.mGeocodingStreetData.getSuggestItem();
        InputTokenizer inputTokenizer = new InputTokenizer();
        String house = "";
        String city = "";
        // House search needs a chosen suggestion with a non-empty street, so getStreet must not
        // return null here.
        boolean houseSearch = (lastSuggestItem != null && lastSuggestItem.getStreet().length() != 0);
        // Upper-cased so these tokens compare exactly with the upper-cased street and city tokens
        // below.
        String findText = mInputString.toUpperCase();
        List<String> tokens = inputTokenizer.tokenize(findText);
        String longestToken = null;
        if (tokens.size() != 0)
        {
            for (String token : tokens)
            {
                if (longestToken == null || longestToken.length() < token.length())
                {
                    longestToken = token;
                }
            }
        }
        if (houseSearch)
        {
            // In house search the chosen suggestion's city must not be null, because it is
            // upper-cased here.
            String lastStreet = lastSuggestItem.getAddressWithCity(false);
            String lastCity = lastSuggestItem.getCity();
            lastStreet = lastStreet.toUpperCase();
            lastCity = lastCity.toUpperCase();

            List<String> streetTokens = inputTokenizer.tokenize(lastStreet);
            List<String> cityTokens = inputTokenizer.tokenize(lastCity);
            List<String> houseTokenArray = new ArrayList<String>();

            // tokens that belong neither to the chosen street nor to its city are house candidates
            for(String token : tokens)
            {
                boolean tokenIsHouse = true;

                for(String streetToken : streetTokens)
                {
                    if (token.equals(streetToken))
                    {
                        tokenIsHouse = false;
                        break;
                    }
                }

                if (tokenIsHouse)
                {
                    for (String cityToken : cityTokens)
                    {
                        if (token.equals(cityToken))
                        {
                            tokenIsHouse = false;
                            break;
                        }
                    }
                }

                if (tokenIsHouse)
                {
                    houseTokenArray.add(token);
                }
            }

            // Only the first leftover token becomes the house. For example, tokens ["MAIN", "12",
            // "3"] with street tokens ["MAIN"] give house "12". With no leftover token the house
            // stays empty.
            if (houseTokenArray.size() > 0)
            {
                house = houseTokenArray.get(0);
            }
            // The city is sent in its original case, not the upper-cased copy used for matching.
            city = lastSuggestItem.getCity();
        }

        // In house search this is the chosen street. In every other case it falls back to the
        // input string.
        String findStreet;
        if (lastSuggestItem != null)
        {
            findStreet = lastSuggestItem.getStreet();
        }
        else
        {
            findStreet = null;
        }

        if (findStreet == null || findStreet.length() == 0)
        {
            findStreet = mInputString;
        }

        // Final copy so the anonymous callback can use the house token.
        final String houseFinal = house;
        if (houseSearch)
        {
            ApiWrapper.getHousesFromTM(mContext, findStreet, houseFinal, city, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>()
            {
                @Override
                public void onResult(List<DbAndTMAddresses.AddressItem> tmItems)
                {
                    List<SuggestItem> suggestItems = new ArrayList<SuggestItem>();
                    if (tmItems != null)
                    {
                        for (DbAndTMAddresses.AddressItem tmItem : tmItems)
                        {
                            // Server houses are kept only when their name starts with the house
                            // token, ignoring case.
                            if (StringUtils.startsWithIgnoreCase(tmItem.getName(), houseFinal))
                            {
                                suggestItems.add(tmItem);
                            }
                        }
                        // A null server result emits an empty list as well, so the subscriber
                        // receives one list before completion either way.
                        subject.onNext(suggestItems);
                    }
                    else
                    {
                        subject.onNext(suggestItems);
                    }
                    subject.onCompleted();
                }
            });
        }
        else
        {
            // Sends the input string, with city words removed by the base class, and passes every
            // returned item on without local filtering.
            ApiWrapper.getStreetsAndPOIFromTM(mContext, findStreet, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>()
            {
                @Override
                public void onResult(List<DbAndTMAddresses.AddressItem> tmItems)
                {
                    List<SuggestItem> suggestItems = new ArrayList<SuggestItem>();
                    if (tmItems != null)
                    {
                        suggestItems.addAll(tmItems);
                        subject.onNext(suggestItems);
                    }
                    else
                    {
                        // A null server result becomes an empty list, so exactly one list is
                        // emitted before completion.
                        subject.onNext(suggestItems);
                    }
                    subject.onCompleted();
                }
            });
        }
        return subject;
    }

    @Override
    protected String getType()
    {
        return GEOCODER_TYPE;
    }

}
