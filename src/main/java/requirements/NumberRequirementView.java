package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for a requirement of the number type; the list's adapter binds it.
 */
public class NumberRequirementView extends BaseView {

    public NumberRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_number, this, true);
    }

    @Override
    protected void refresh() {
    }
}
