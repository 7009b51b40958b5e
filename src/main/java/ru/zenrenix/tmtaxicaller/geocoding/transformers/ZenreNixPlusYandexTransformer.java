package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.ZenreNixGeoCoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.YandexGeoCoder;

public class ZenreNixPlusYandexTransformer extends GeoCodingTransformer {

    /**
     * Queries ZenreNix and Yandex together and merges both lists, ZenreNix first, before
     * sorting.
     */
    public ZenreNixPlusYandexTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new ZenreNixGeoCoder(context));
        mGeoCoderList.add(new YandexGeoCoder(context));
    }
}
