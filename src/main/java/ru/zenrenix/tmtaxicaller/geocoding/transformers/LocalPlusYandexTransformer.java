/*
 * Configures GeoCodingTransformer with LocalGeoCoder, then YandexGeoCoder, in the default parallel
 * mode. Both are queried for each input and their lists are joined, local first, before sorting.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.LocalGeoCoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.YandexGeoCoder;

public class LocalPlusYandexTransformer extends GeoCodingTransformer {

    public LocalPlusYandexTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new LocalGeoCoder(context));
        mGeoCoderList.add(new YandexGeoCoder(context));
    }
}
