/*
 * Gives each row a gap on both sides and one below it, and the first row one above too, so each
 * gap between rows is a single vertical step.
 */
package ru.zenrenix.taxophone.view.adapters.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space between a list's rows and at its sides.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int m_vertical;
    private final int m_horizontal;

    public SpacingDecoration(int vertical, int horizontal) {
        m_vertical = vertical;
        m_horizontal = horizontal;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        // With vertical 8 the first row gets 8 above and 8 below, each later row 8 below only.
        outRect.set(m_horizontal, parent.getChildAdapterPosition(view) == 0 ? m_vertical : 0, m_horizontal, m_vertical);
    }
}
