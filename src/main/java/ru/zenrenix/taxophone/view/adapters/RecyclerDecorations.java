package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps between a list's items.
 */
public class RecyclerDecorations {

    /**
     * A gap at the sides of each item, and one below it (above the first, too).
     */
    public static class SpaceDecoration extends RecyclerView.ItemDecoration {
        private final int m_side;
        private final int m_between;

        public SpaceDecoration(int side, int between) {
            m_side = side;
            m_between = between;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(m_side, parent.getChildAdapterPosition(view) == 0 ? m_between : 0, m_side, m_between);
        }
    }
}
