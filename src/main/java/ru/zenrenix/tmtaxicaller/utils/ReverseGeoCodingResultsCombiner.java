/*
 * Waits for two reverse-geocoding result lists and passes a single list to the listener once both
 * adders have been called. If one list is null, the other is passed through unsorted. If both are
 * present, they are concatenated and ordered by GeoUtils.sortGeoInfoList.
 */
package ru.zenrenix.tmtaxicaller.utils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class ReverseGeoCodingResultsCombiner {
    private static final int COMBINE_STAGES = 2;

    private List<SuggestItem> mAddressItems1;
    private List<SuggestItem> mAddressItems2;
    private int mAdded = 0;
    private FinishCombineListener mListener;

    public ReverseGeoCodingResultsCombiner(FinishCombineListener listener) {
        mListener = listener;
    }

    public void addAddressItems1(List<SuggestItem> addressItems) {
        mAddressItems1 = addressItems;
        checkForFinish();
    }

    public void addAddressItems2(List<SuggestItem> addressItems) {
        mAddressItems2 = addressItems;
        checkForFinish();
    }

    private void checkForFinish() {
        mAdded++;
        // Counts calls, not distinct lists: two calls to the same adder also reach the threshold,
        // and if both lists are null the listener receives null.
        if (mAdded >= COMBINE_STAGES) {
            if (mAddressItems1 == null) {
                mListener.onResult(mAddressItems2);
            }
            else if (mAddressItems2 == null) {
                mListener.onResult(mAddressItems1);
            }
            else {
                ArrayList<SuggestItem> combined = new ArrayList<SuggestItem>();
                combined.addAll(mAddressItems1);
                combined.addAll(mAddressItems2);
                GeoUtils.sortGeoInfoList(combined);
                mListener.onResult(combined);
            }
        }
    }

    public interface FinishCombineListener {
        void onResult(List<SuggestItem> items);
    }
}
