package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for a requirement chosen from a list, or a date; the list's adapter binds it.
 */
public class ListRequirementView extends BaseView {

    public ListRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_list, this, true);
    }

    @Override
    protected void refresh() {
    }
}
