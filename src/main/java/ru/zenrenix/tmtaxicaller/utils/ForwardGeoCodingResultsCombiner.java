/*
 * Collects two forward-geocoding results that may arrive in either order, a list of address items
 * and one single item, and reports one nearest suggestion to the listener. Each add call stores
 * its input and counts one stage. Once two stages are counted, the choice is made and onResult
 * fires, and any later add call fires it again.
 */
package ru.zenrenix.tmtaxicaller.utils;

import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class ForwardGeoCodingResultsCombiner {
    private static final int COMBINE_STAGES = 2;

    private int mAdded = 0;
    private FinishCombineListener mNearestListener;

    private GeoUtils.CommonGeoPoint mTarget;
    private List<DbAndTMAddresses.AddressItem> mAddressItems;
    private SuggestItem mSingleItem;

    public ForwardGeoCodingResultsCombiner(GeoUtils.CommonGeoPoint target, FinishCombineListener listener) {
        mNearestListener = listener;
        mTarget = target;
    }

    public void addAddressItems(List<DbAndTMAddresses.AddressItem> addressItems) {
        mAddressItems = addressItems;
        mAdded++;
        checkForFinish();

    }

    public void addSingleItem(SuggestItem singleItem) {
        mSingleItem = singleItem;
        mAdded++;
        checkForFinish();

    }

    /**
     * addAddressItems must have been called, because the list is read without a null check. With a
     * non-empty list the first item wins, unless the single item is a GeoInfo at maximal precision
     * and strictly closer to the target. For example, 0.4 km against 0.9 km picks the single item,
     * while equal distances keep the list item.
     */
    private void checkForFinish() {
        if (mAdded >= COMBINE_STAGES) {
            SuggestItem nearestItem = null;
            if (mAddressItems.size() == 0) {
                nearestItem = mSingleItem;
            } else {
                nearestItem = mAddressItems.get(0);
                boolean singleItemPriority = false;
                if (mSingleItem instanceof ApiWrapper.GeoInfo) {
                    if (((ApiWrapper.GeoInfo) mSingleItem).isMaximalPrecision()) {
                        singleItemPriority = true;
                    }
                }
                if (singleItemPriority && GeoUtils.getDistanceInKm(mTarget, mSingleItem.getGeoPoint()) < GeoUtils.getDistanceInKm(mTarget, nearestItem.getGeoPoint())) {
                    nearestItem = mSingleItem;
                }
            }
            // Null is reported when the list is empty and the single item is null, so the
            // listener still learns that nothing was found.
            mNearestListener.onResult(nearestItem);
        }
    }

    public interface FinishCombineListener {
        public void onResult(SuggestItem item);
    }
}
