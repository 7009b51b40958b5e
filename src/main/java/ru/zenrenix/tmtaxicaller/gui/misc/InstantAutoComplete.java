package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * Clearable field that shows its suggestions as soon as it gets focus, with any text, and can
 * show errors in a chosen colour.
 */
public class InstantAutoComplete extends ClearableAutoCompleteTextView {
    /**
     * 0, which is transparent, counts as no colour, and errors keep the default look.
     */
    private int mErrorColor;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colour of the error texts set after this call.
     */
    public void setErrorColor(int color) {
        mErrorColor = color;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // A null error clears the error and is passed on unchanged.
        if (error != null && mErrorColor != 0) {
            SpannableString coloured = new SpannableString(error);
            coloured.setSpan(new ForegroundColorSpan(mErrorColor), 0, coloured.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            error = coloured;
        }
        super.setError(error, icon);
    }

    @Override
    public boolean enoughToFilter() {
        // Filters at any text length, even empty, so focus alone can bring up the list.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only with an adapter to filter and while the window is visible.
        if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
            // Runs the filter on the current text first, with 0 because no key caused it.
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
