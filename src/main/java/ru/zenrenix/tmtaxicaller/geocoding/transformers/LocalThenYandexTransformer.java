/*
 * Uses the same two geocoders as LocalPlusYandexTransformer, but in sequence: Yandex is queried
 * only when LocalGeoCoder returns an empty or null list for the input.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.LocalGeoCoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.YandexGeoCoder;

public class LocalThenYandexTransformer extends GeoCodingTransformer {

    public LocalThenYandexTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new LocalGeoCoder(context));
        mGeoCoderList.add(new YandexGeoCoder(context));
        mParallelGeocoding = false;
    }
}
