/*
 * Adds a bottom gap after each RecyclerView item and, optionally, a right gap. A margin of zero
 * leaves that side of the offset as it was.
 */
package com.renrino.jukebox.widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TrackListItemDecorator extends RecyclerView.ItemDecoration {

    private int margin;
    private int marginRight;

    public TrackListItemDecorator(int margin) {
        this.margin = margin;
    }

    public TrackListItemDecorator(int margin, int marginRight) {
        this.margin = margin;
        this.marginRight = marginRight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With the one-argument constructor, marginRight stays 0, so only the bottom is set. For
        // example, new TrackListItemDecorator(8, 4) gives right 4 and bottom 8.
        if (marginRight != 0) {
            outRect.right = marginRight;
        }
        if (margin != 0) {
            outRect.bottom = margin;
        }
    }
}
