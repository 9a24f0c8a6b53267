package items;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A row of the payment options that opens more: the bonuses or the promo codes, with what is
 * used of them and an arrow.
 */
public class LinkItemView extends PaymentItemView {

    public LinkItemView(Context context) {
        super(context);
    }

    public void setSubtitle(int subtitle) {
        show(m_subtitle, getResources().getString(subtitle));
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        m_subtitle.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setIconPadding(int paddingId) {
        int padding = getResources().getDimensionPixelSize(paddingId);
        m_icon.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        m_check.setImageDrawable(icon);
    }

    public void setClickListener(Runnable listener) {
        setOnClickListener(v -> listener.run());
    }

    /**
     * A null value leaves the row without one.
     */
    public void setValue(String value) {
        m_value.setText(value);
    }

    public void setValueProgress(boolean inProgress) {
        m_progress.setVisibility(inProgress ? VISIBLE : GONE);
    }
}
