/*
 * Runs three 2GIS geocoders (geo search, company and transport) in parallel for each input. Their
 * lists are joined in that order and then sorted, and a result appears only after all three have
 * answered.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.geocoding.geocoders.TwoGisCompanyGeocoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.TwoGisGeoSearchGeocoder;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.TwoGisTransportGeocoder;

public class TwoGisGeocodingTransformer extends GeoCodingTransformer {

    public TwoGisGeocodingTransformer(Context context) {
        super(context);
        mGeoCoderList.add(new TwoGisGeoSearchGeocoder(context));
        mGeoCoderList.add(new TwoGisCompanyGeocoder(context));
        mGeoCoderList.add(new TwoGisTransportGeocoder(context));
    }
}
