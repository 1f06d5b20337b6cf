/*
 * Adds a divider strip under contact rows in a RecyclerView. getItemOffsets reserves mHeight
 * pixels below each row that hasDivider accepts, and onDraw paints the drawable into that gap, so
 * the two always agree through the same test. The footer flag is state set from outside through
 * setFooterVisible, and both the layout and draw passes read it.
 */
package com.android.emergency.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.emergency.R;

/**
 * Dividers under the edit list's contact rows, inset from the start by the given dimension; the
 * last contact gets one only when the add footer follows it and dividerAboveFooter is set.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final int mHeight;
    private final int mInset;
    private final boolean mDividerAboveFooter;
    /**
     * Not final. When true, the adapter's last item is the footer and is left out of the contact
     * count.
     */
    private boolean mFooterVisible;

    public ListDividerDecoration(Context context, boolean dividerAboveFooter, int insetDimen) {
        mDivider = context.getDrawable(R.drawable.list_divider_contacts);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.preference_divider_height);
        mInset = context.getResources().getDimensionPixelSize(insetDimen);
        mDividerAboveFooter = dividerAboveFooter;
    }

    public void setFooterVisible(boolean footerVisible) {
        mFooterVisible = footerVisible;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // Example: 4 items with the footer shown gives 3 contacts at positions 0 to 2. Without the
        // footer, all 4 count.
        int contacts = parent.getAdapter().getItemCount() - (mFooterVisible ? 1 : 0);
        // NO_POSITION covers views that are not bound to an adapter item. Positions at or past the
        // contact count are the footer.
        if (position == RecyclerView.NO_POSITION || position >= contacts) {
            return false;
        }
        // Every contact except the last gets a divider. The last one (position 2 in the example)
        // gets one only when the footer is shown and dividerAboveFooter was passed in.
        return position < contacts - 1 || (mFooterVisible && mDividerAboveFooter);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // Only the bottom edge is offset, which leaves room for the strip that onDraw paints.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mHeight : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The inset sits on the start side: the left edge in LTR and the right edge in RTL. The
        // other edge follows the parent's padding.
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int left = parent.getPaddingLeft() + (rtl ? 0 : mInset);
        int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? mInset : 0);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // Adding translationY keeps the divider with its row while the row is moved by
                // animation.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                mDivider.setBounds(left, top, right, top + mHeight);
                mDivider.draw(canvas);
            }
        }
    }
}
