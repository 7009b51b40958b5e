package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.ZenreNixGeoCoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.YandexGeoCoder;

public class ZenreNixThenYandexTransformer extends GeoCodingTransformer {

    /**
     * ZenreNix is tried first. Yandex is queried only when ZenreNix returns nothing or null.
     */
    public ZenreNixThenYandexTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new ZenreNixGeoCoder(context));
        mGeoCoderList.add(new YandexGeoCoder(context));
        // Overrides the parallel default of the base class.
        mParallelGeocoding = false;
    }
}
