/*
 * Adds a fixed gap below every item of a RecyclerView by setting each item's bottom offset.
 */
package com.belbevel.android.payment.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Keeps space pixels below each item of a grid. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Left, top and right are left as passed in; only the bottom gets the gap.
        outRect.bottom = space;
    }
}
