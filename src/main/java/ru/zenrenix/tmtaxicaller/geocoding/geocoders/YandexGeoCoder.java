/*
 * Wraps the Yandex proxy geocoding call from ApiWrapper as a GeoCoder. getSuggestedItems sends
 * mInputString with mContext and turns the callback into a subject that emits a single list and
 * then completes. getType reports the YA tag.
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

public class YandexGeoCoder extends GeoCoder {

    public static final String GEOCODER_TYPE = "YA";

    public YandexGeoCoder(Context context) {
        super(context);
    }

    @Override
    protected Observable<List<SuggestItem>> getSuggestedItems() {

        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();

        ApiWrapper.geoCodeWithYandexProxyMethod(mContext, mInputString, new GeoUtils.SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {

                // Null is replaced by an empty list, so GeoCodingTransformer, which copies each
                // list it merges or sorts, is never handed null from here.
                if(geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    subject.onNext(new ArrayList<SuggestItem>());
                }
                subject.onCompleted();
            }
        });

        return subject;

    }

    @Override
    protected String getType() {
        return GEOCODER_TYPE;
    }
}
