package items;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A row of the payment options: an icon, a title with a subtitle and a comment below, a value, a
 * progress, an action and a check mark; each kind of row shows its own part of them.
 */
public class PaymentItemView extends FrameLayout {
    protected final ImageView m_icon;
    protected final TextView m_title;
    protected final TextView m_subtitle;
    protected final TextView m_comment;
    protected final TextView m_value;
    protected final ProgressBar m_progress;
    protected final ImageView m_action;
    protected final ImageView m_check;

    public PaymentItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_payment_item_view, this, true);
        m_icon = findViewById(R.id.payment_item_icon);
        m_title = findViewById(R.id.payment_item_title);
        m_subtitle = findViewById(R.id.payment_item_subtitle);
        m_comment = findViewById(R.id.payment_item_comment);
        m_value = findViewById(R.id.payment_item_value);
        m_progress = findViewById(R.id.payment_item_progress);
        m_action = findViewById(R.id.payment_item_action);
        m_check = findViewById(R.id.payment_item_check);
    }

    public void setTitle(int title) {
        m_title.setText(title);
    }

    public void setTitle(String title) {
        m_title.setText(title);
    }

    /**
     * A chosen row's title is bold and dark.
     */
    public void setActiveTitle(boolean active) {
        m_title.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        m_title.setTextColor(ContextCompat.getColor(getContext(), active ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    /**
     * A null comment hides it.
     */
    public void setComment(String comment) {
        show(m_comment, comment);
    }

    public void setIcon(Drawable icon) {
        m_icon.setImageDrawable(icon);
    }

    public void setCheckIcon(Drawable icon) {
        m_check.setImageDrawable(icon);
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    protected static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
