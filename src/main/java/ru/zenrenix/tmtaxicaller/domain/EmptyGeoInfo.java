/*
 * A GeoInfo that carries only a geo point, with every other constructor value null or false. It
 * reads as the address-not-found string and reports the source type "unrecognized".
 * Address.setGeoPoint creates one when no suggest item exists yet.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public class EmptyGeoInfo extends ApiWrapper.GeoInfo implements SuggestItem {

    public EmptyGeoInfo(Context context, GeoUtils.CommonGeoPoint geoPoint) {
        super(context, null, null, null, null, null, geoPoint, false, GeoUtils.GeocoderType.Unknown);
    }

    @Override
    public String toString() {
        return mContext.getString(R.string.addressNotFoundString);
    }

    @Override
    public String sourceType() {
        return "unrecognized";
    }

}
