/*
 * Adds a clear button as the right compound drawable. Focus changes, and text changes while
 * focused, decide whether the button shows; onTouchEvent treats a touch over it as a clear. The
 * GotFocusListener hears each time the field gains focus.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import ru.zenrenix.tmtaxicaller.R;

/**
 * AutoCompleteTextView with a clear button at its end, shown while it is focused and holds text.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    private final Drawable mClearButton;
    private GotFocusListener mGotFocusListener;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearButton = ContextCompat.getDrawable(context, R.drawable.clear);
        // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws with whatever bounds the drawable already has.
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
    }

    public void setGotFocusListener(GotFocusListener listener) {
        mGotFocusListener = listener;
    }

    /**
     * Shows the clear button if there is text, hides it otherwise.
     */
    public void showClearButton() {
        setClearButtonVisible(getText().length() > 0);
    }

    private void setClearButtonVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearButton : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showClearButton();
            if (mGotFocusListener != null) mGotFocusListener.onGotFocus();
        } else {
            setClearButtonVisible(false);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The TextView constructor sets text before mClearButton exists.
        if (mClearButton != null && isFocused()) showClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Comparing the right drawable with mClearButton tests whether the button is shown. The
        // hit area is the icon's width inside the right padding: with a width of 400, right
        // padding of 10 and a 48px icon, any x from 342 on counts. Every event in that area is
        // consumed, but only the finger lifting clears the text.
        if (getCompoundDrawables()[2] == mClearButton
                && event.getX() >= getWidth() - getPaddingRight() - mClearButton.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface GotFocusListener {
        void onGotFocus();
    }
}
