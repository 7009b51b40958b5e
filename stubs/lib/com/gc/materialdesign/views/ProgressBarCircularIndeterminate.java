// Stands in for com.gc.materialdesign.views.ProgressBarCircularIndeterminate (MaterialDesignLibrary,
// not served): a spinning circular progress indicator.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A circular progress bar that always runs indeterminate.
 */
public class ProgressBarCircularIndeterminate extends ProgressBar {
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
