/*
 * Configures GeoCodingTransformer with only YandexGeoCoder, so each input is answered by that
 * geocoder's sorted list.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.YandexGeoCoder;

public class YandexGeoCodingTransformer extends GeoCodingTransformer {

    public YandexGeoCodingTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new YandexGeoCoder(context));
    }
}
