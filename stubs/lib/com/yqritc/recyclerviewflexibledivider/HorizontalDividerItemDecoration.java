// Stands in for com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
// (RecyclerView-FlexibleDivider, not served): a 1px line under the rows of a vertical list.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px grey divider below each row; below the last row only when asked to.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Every divider here is a fixed 1px line in one set colour, and the Builder ignores its
     * Context. The library instead, by default, draws the theme's android.R.attr.listDivider
     * drawable at that drawable's own height.
     */
    private static final int DIVIDER_HEIGHT_PX = 1;
    private static final int DIVIDER_COLOR = 0x1F000000;

    private final Paint mPaint = new Paint();
    private final boolean mShowLastDivider;

    private HorizontalDividerItemDecoration(boolean showLastDivider) {
        mShowLastDivider = showLastDivider;
        mPaint.setColor(DIVIDER_COLOR);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent, state) ? DIVIDER_HEIGHT_PX : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent, state)) {
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
                        + Math.round(child.getTranslationY());
                c.drawRect(left, top, right, top + DIVIDER_HEIGHT_PX, mPaint);
            }
        }
    }

    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        return position != RecyclerView.NO_POSITION
                && (mShowLastDivider || position < state.getItemCount() - 1);
    }

    /**
     * Builds the decoration; by default the last row has no divider.
     */
    public static class Builder {
        private boolean mShowLastDivider;

        public Builder(Context context) {
        }

        public Builder showLastDivider() {
            mShowLastDivider = true;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(mShowLastDivider);
        }
    }
}
