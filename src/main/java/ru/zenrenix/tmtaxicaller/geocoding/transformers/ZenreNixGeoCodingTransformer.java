package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.ZenreNixGeoCoder;

public class ZenreNixGeoCodingTransformer extends GeoCodingTransformer {

    /**
     * A single ZenreNix geocoder, so its results are only sorted.
     */
    public ZenreNixGeoCodingTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new ZenreNixGeoCoder(context));
    }
}
