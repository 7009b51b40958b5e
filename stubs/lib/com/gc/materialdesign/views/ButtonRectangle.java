// Stands in for com.gc.materialdesign.views.ButtonRectangle (MaterialDesignLibrary, not served):
// a flat rectangular text button; the app uses setText(String), click listeners and visibility.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A rectangular text button, inflated from layouts; text and clicks are the plain Button ones.
 */
public class ButtonRectangle extends Button {
    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
