// Stands in for com.gc.materialdesign.views.ButtonFloat (MaterialDesignLibrary, not served):
// a round floating icon button; the app uses setEnabled, visibility and android:onClick.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A floating icon button, inflated from layouts; the icon is the android:src drawable.
 */
public class ButtonFloat extends ImageButton {
    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
