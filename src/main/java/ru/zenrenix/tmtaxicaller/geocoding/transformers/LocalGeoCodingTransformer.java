/*
 * Configures GeoCodingTransformer with a single LocalGeoCoder, so each input's suggestions come
 * only from it and are then sorted.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.LocalGeoCoder;

public class LocalGeoCodingTransformer extends GeoCodingTransformer {

    public LocalGeoCodingTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new LocalGeoCoder(context));
    }
}
