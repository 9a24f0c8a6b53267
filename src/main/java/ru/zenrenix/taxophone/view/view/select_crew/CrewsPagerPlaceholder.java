/*
 * Inflates a fixed placeholder layout for the crew pager into itself at construction; it keeps no
 * state, so refresh has nothing to update.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewsPagerPlaceholder extends BaseView {

    public CrewsPagerPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated views become children of this view directly.
        inflater.inflate(R.layout.layout_crew_pager_placeholder, this, true);
    }

    @Override
    protected void refresh() {
    }
}
