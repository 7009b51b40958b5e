/*
 * Suggests companies through ApiWrapper's 2GIS company search. It sends the base class's input
 * string, from which city words have been removed. The callback result goes into a PublishSubject
 * that emits one list and then completes, and the base class applies its city filtering to that
 * list.
 */
package ru.zenrenix.tmtaxicaller.geocoding.geocoders;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TwoGisCompanyGeocoder extends GeoCoder
{
    public static final String GEOCODER_TYPE = "TWO_GIS_COMPANY";

    public TwoGisCompanyGeocoder(Context context)
    {
        super(context);
    }

    @Override
    protected Observable<List<SuggestItem>> getSuggestedItems()
    {
        // A PublishSubject passes on only events that come after subscription. The list therefore
        // reaches the subscriber only if the callback fires after the Observable returned by
        // geoCode is subscribed.
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.geocodeWith2GisCompanySearch(mContext, mInputString, new GeoUtils.SuggestItemListener<SuggestItem>()
        {

            @Override
            public void onResult(List<SuggestItem> geoInfoList)
            {
                if (geoInfoList != null)
                {
                    subject.onNext(geoInfoList);
                }
                else
                {
                    // A null result becomes an empty list, so the base class's filter always gets
                    // a list.
                    subject.onNext(new ArrayList<SuggestItem>());
                }
                // Completing after the single onNext ends the stream, so each geoCode call yields
                // at most one list.
                subject.onCompleted();
            }
        });
        return subject;
    }

    @Override
    protected String getType()
    {
        return GEOCODER_TYPE;
    }

}
