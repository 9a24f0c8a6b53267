package items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A row of a way to pay in the payment options: a saved card with its delete button, cash, QR,
 * Google Pay, or the row that adds a card.
 */
public class CardItemView extends PaymentItemView {

    public CardItemView(Context context) {
        super(context);
        m_action.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_card_remove_pressed));
    }

    /**
     * A wide icon takes twice the width, such as a payment system's mark; a bordered one sits on
     * a frame.
     */
    public void setCardIcon(Drawable icon, boolean wide, boolean bordered) {
        m_icon.setImageDrawable(icon);
        m_icon.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.medium_icon_size) * (wide ? 2 : 1);
        m_icon.setBackgroundResource(bordered ? R.drawable.rounded_corners_background_unselected : 0);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        m_action.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRemoveCardClickListener(View.OnClickListener listener) {
        m_action.setOnClickListener(listener);
    }

    public void setCardProgress(boolean inProgress) {
        m_progress.setVisibility(inProgress ? VISIBLE : GONE);
    }

    /**
     * The add-card row reads as a link.
     */
    public void applyAddCardStyle() {
        m_title.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_darken));
    }
}
