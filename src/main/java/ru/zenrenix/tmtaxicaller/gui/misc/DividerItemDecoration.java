/*
 * Adds a 1px gap below each item and paints the theme's list divider into it. getItemOffsets
 * reserves the space, and onDraw fills it for the children currently laid out.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px line of the theme's list divider under every row of a vertical RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int DIVIDER_HEIGHT_PX = 1;

    private final Drawable mDivider;

    public DividerItemDecoration(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = attributes.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read from it.
        attributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, DIVIDER_HEIGHT_PX);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A theme without a list divider leaves only the 1px gap.
        if (mDivider == null) {
            return;
        }

        int left = parent.getPaddingLeft();
        // The line spans the list's width minus its side padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin: a child with bottom 120 and margin
            // 8 gets a line from 128 to 129.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + DIVIDER_HEIGHT_PX);
            mDivider.draw(c);
        }
    }
}
