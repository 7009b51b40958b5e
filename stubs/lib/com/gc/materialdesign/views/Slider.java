// Stands in for com.gc.materialdesign.views.Slider (MaterialDesignLibrary, not served): an integer
// slider with min, max and value and a value-changed listener. Built on SeekBar, whose
// setMin/getMin/setMax/getMax it uses as they are.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose listener hears every value change: drags by the user and every setValue call.
 */
public class Slider extends SeekBar {
    /**
     * Told the new value after each drag step and after each setValue.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener mListener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    notifyValueChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Moves the thumb (clamped to min..max) and reports the value even when it did not change.
     */
    public void setValue(int value) {
        setProgress(value);
        notifyValueChanged();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private void notifyValueChanged() {
        if (mListener != null) {
            mListener.onValueChanged(getProgress());
        }
    }
}
