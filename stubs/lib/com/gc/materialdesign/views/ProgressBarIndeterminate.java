// Stands in for com.gc.materialdesign.views.ProgressBarIndeterminate (MaterialDesignLibrary, not
// served): a thin horizontal indeterminate progress line.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that always runs indeterminate.
 */
public class ProgressBarIndeterminate extends ProgressBar {
    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
