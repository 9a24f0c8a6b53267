package items;

import android.content.Context;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A row of an account's balance in the payment options: its owner, the amount, and a button that
 * tops it up.
 */
public class BalanceItemView extends PaymentItemView {

    public BalanceItemView(Context context) {
        super(context);
        m_action.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_add, R.color.accent_darken));
    }

    public void setSubTitle(String subtitle) {
        show(m_subtitle, subtitle);
    }

    /**
     * A null amount leaves the row without one.
     */
    public void setAmount(String amount) {
        m_value.setText(amount);
    }

    public void setProgress(boolean inProgress) {
        m_progress.setVisibility(inProgress ? VISIBLE : GONE);
    }

    public void setAddFundsClickListener(View.OnClickListener listener) {
        m_action.setVisibility(VISIBLE);
        m_action.setOnClickListener(listener);
    }
}
