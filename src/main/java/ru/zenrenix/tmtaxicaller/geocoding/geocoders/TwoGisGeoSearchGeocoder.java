/*
 * Suggests geographic objects through ApiWrapper's 2GIS geo search, using the input string after
 * the base class has removed city words. The listener's single result is pushed into a
 * PublishSubject and followed by completion, and the base class's city filter then processes it.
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

public class TwoGisGeoSearchGeocoder extends GeoCoder
{
    public static final String GEOCODER_TYPE = "TWO_GIS_GEO";

    public TwoGisGeoSearchGeocoder(Context context)
    {
        super(context);
    }

    @Override
    protected Observable<List<SuggestItem>> getSuggestedItems()
    {
        // As a PublishSubject, it drops a result delivered before anyone subscribes, so
        // subscription must come before the callback fires.
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.geocodeWith2GisGeoSearch(mContext, mInputString, new GeoUtils.SuggestItemListener<SuggestItem>()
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
                    // A null result is turned into an empty list, so downstream code never sees
                    // null.
                    subject.onNext(new ArrayList<SuggestItem>());
                }
                // Completes after one value, so each call produces one list at most.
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
