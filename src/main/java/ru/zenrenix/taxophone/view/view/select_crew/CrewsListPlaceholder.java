/*
 * Inflates a fixed skeleton layout for the crew list into itself at construction. It holds no
 * data, so refresh has nothing to do.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewsListPlaceholder extends BaseView {

    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        // attachToRoot true places the layout's views directly under this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);
    }

    @Override
    protected void refresh() {

    }
}
