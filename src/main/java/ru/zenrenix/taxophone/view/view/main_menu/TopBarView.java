/*
 * A configurable top bar with back button, title, subtitle, driver photo and action icon. Setters
 * only store values in fields; refresh applies them all to the child views at once, and does
 * nothing until isViewReady is true, so callers set state and then refresh. The background type
 * picks colours and the back-button style, and under WHITE the back style comes from the separate
 * back background type. A height type, when set, overrides both the measured height and the
 * container height. The click listener serves both the back image and an ACTION_DOWN on the bar,
 * the latter only while closing by touch is enabled.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import style.BackgroundType;
import topbar.TopBarHeightType;

public class TopBarView extends BaseView
{
    /**
     * Dropped by updateActionButton when no action drawable is set.
     */
    private OnActionClickListener m_actionListener;
    private ConstraintLayout m_container;
    private View m_background;
    private ImageView m_backImage;
    private TextView m_titleText;
    private TextView m_subtitleText;
    private ImageView m_driverPhoto;
    private ImageView m_actionView;

    /**
     * The back image shows only when visible is true and enabled is false; see refresh.
     */
    private boolean m_isBackVisible;
    private boolean m_isBackEnabled;
    private int m_titleGravity;
    private boolean m_shouldShowTitle;
    private Drawable m_actionDrawable;
    private String m_title;
    private String m_subtitle;
    private BackgroundType m_backColor;
    private BackgroundType m_backgroundType;
    /**
     * Null leaves the height to the layout; non-null makes onMeasure and refresh force the target
     * height.
     */
    private TopBarHeightType m_topBarHeightType;
    private Drawable m_driverPhotoDrawable;
    /**
     * Gates only the whole-bar touch path; the back image click ignores it.
     */
    private boolean m_closeByDragDown = true;

    public TopBarView(Context context, AttributeSet set)
    {
        super(context, set);
        m_titleGravity = Gravity.CENTER;
        // The layout is inflated without attaching, added, and only then searched, since
        // findViewById looks among this view's children.
        inflateLayout();
    }

    private void inflateLayout()
    {
        final View content = LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, false);
        addView(content);
        findViews();
        // Initial arrow; refresh may replace it with a style-specific icon.
        setBackIcon();
    }

    private void setBackIcon()
    {
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar);
        m_backImage.setImageDrawable(drawable);
    }

    // Touching anywhere on the bar also triggers the click listener
    private void bindRootTouchListener(final View.OnClickListener onClickListener)
    {
        // Replaces any touch listener set earlier on the bar.
        setOnTouchListener((view, motionEvent) -> handleTouch(onClickListener, view, motionEvent));
    }

    private void findViews()
    {
        m_container = findViewById(R.id.top_bar_view_root_container);
        m_backImage = findViewById(R.id.top_bar_back_button_image_view);
        m_titleText = findViewById(R.id.top_bar_title_text_view);
        m_subtitleText = findViewById(R.id.top_bar_subtitle_text_view);
        m_background = findViewById(R.id.top_bar_background_view);

        m_driverPhoto = findViewById(R.id.driver_photo);
        m_actionView = findViewById(R.id.action);
    }

    private boolean handleTouch(View.OnClickListener onClickListener, View view, MotionEvent motionEvent)
    {
        // Only the down event triggers, so one press calls the listener once; move and up are
        // ignored.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (m_closeByDragDown && onClickListener != null)
            {
                onClickListener.onClick(view);
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void onActionClicked(View view)
    {
        if (m_actionListener != null)
        {
            m_actionListener.onActionClick();
        }
    }

    /**
     * Stored only; shown on the next refresh.
     */
    public void setActionButton(Drawable drawable, OnActionClickListener actionClickListener)
    {
        m_actionDrawable = drawable;
        m_actionListener = actionClickListener;
    }

    private void updateActionButton()
    {
        // With no drawable the listener is also cleared, so a later setActionButton must pass both
        // again. INVISIBLE keeps the icon's space in the layout.
        if (m_actionDrawable != null)
        {
            m_actionView.setImageDrawable(m_actionDrawable);
            m_actionView.setOnClickListener(this::onActionClicked);
        }
        else
        {
            m_actionView.setImageDrawable(null);
            m_actionView.setOnClickListener(null);
            m_actionListener = null;
        }

        m_actionView.setVisibility(m_actionDrawable != null
                ? VISIBLE
                : INVISIBLE);
    }

    public void setBackButtonState(boolean isBackVisible, boolean isBackEnabled)
    {
        m_isBackVisible = isBackVisible;
        m_isBackEnabled = isBackEnabled;
    }

    public void setTitles(String title, String subtitle)
    {
        m_title = title;
        m_subtitle = subtitle;
    }

    public interface OnActionClickListener
    {
        void onActionClick();
    }

    public ImageView getActionImageView()
    {
        return m_actionView;
    }

    public View getBackButton()
    {
        return m_backImage;
    }

    /**
     * Both callers here check for null first, since switching on a null enum throws
     * NullPointerException. The pixel dimension is truncated, so 56.7 px gives 56; other types
     * give 0.
     */
    public int getTopBarTargetHeight()
    {
        switch (m_topBarHeightType)
        {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
        }
        return 0;
    }

    public void applyTitleSingleLine()
    {
        // Uniform auto-size shrinks text to fit one line; end ellipsis covers text that still
        // overflows.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_titleText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        m_titleText.setMaxLines(1);
        m_titleText.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void applyLargeTitleStyle()
    {
        m_titleText.setMaxLines(1);
        m_titleText.setEllipsize(TextUtils.TruncateAt.END);
        m_titleText.setTypeface(null, Typeface.BOLD);
        float textSize = getResources().getDimension(R.dimen.large_text_size);
        // getDimension already returns pixels, so the size is set in PX; the default unit (sp)
        // would scale it twice.
        m_titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (m_topBarHeightType != null)
        {
            // Keeps the width super measured and replaces the height with the target one.
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    /**
     * Read only by updateBackButtonStyle, which runs only for the WHITE background type.
     */
    public void setBackBackgroundType(BackgroundType backColor)
    {
        m_backColor = backColor;
    }

    public void setBackgroundType(BackgroundType backgroundType)
    {
        m_backgroundType = backgroundType;
    }

    public void setClickListener(View.OnClickListener clickListener)
    {
        m_backImage.setOnClickListener(clickListener);
        // The same listener serves the back image click and a touch anywhere on the bar.
        bindRootTouchListener(clickListener);
    }

    public void setCloseByTouching(boolean shouldClose)
    {
        m_closeByDragDown = shouldClose;
    }

    public void setDriverPhoto(Drawable drawable)
    {
        m_driverPhotoDrawable = drawable;
    }

    public void setShouldShowTitle(boolean shouldShow)
    {
        m_shouldShowTitle = shouldShow;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public void setTitleGravity(int gravity)
    {
        m_titleGravity = gravity;
    }

    public void setTopBarHeightType(TopBarHeightType topBarHeightType)
    {
        m_topBarHeightType = topBarHeightType;
    }

    // Title sits above the subtitle
    private void applySubtitleConstraints()
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(m_container);
        // Linking title bottom to subtitle top and subtitle top to title bottom chains the two
        // vertically.
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        constraintSet.applyTo(m_container);
        m_container.requestLayout();
    }

    // Title is centered vertically in the container
    private void applyCenteredTitleConstraints()
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(m_container);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        constraintSet.applyTo(m_container);
        m_container.requestLayout();
    }

    private void applyRoundBackButtonStyle()
    {
        // Padding goes on the right edge only.
        final int padding = (int) getResources().getDimension(R.dimen.micro_margin);
        m_backImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        m_backImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        m_backImage.setPadding(0, 0, padding, 0);
    }

    private void updateDriverPhoto()
    {
        m_driverPhoto.setImageDrawable(m_driverPhotoDrawable);
        m_driverPhoto.setVisibility(m_driverPhotoDrawable != null
                ? VISIBLE
                : INVISIBLE);
    }

    /**
     * Null back type gives the dark round button with a white arrow at medium size; WHITE gives a
     * shadowed button with a big arrow; CLEAR removes the background, uses a different icon and
     * drops padding.
     */
    private void updateBackButtonStyle()
    {
        if (m_backColor == null)
        {
            m_backImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            m_backImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.white));

            final int size = (int) getResources().getDimension(R.dimen.medium_icon_size);
            // The existing params are changed in place and set back so the new size takes effect.
            final ViewGroup.LayoutParams params = m_backImage.getLayoutParams();
            params.height = size;
            params.width = size;
            m_backImage.setLayoutParams(params);
            m_backImage.requestLayout();

            final int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            m_backImage.setPadding(0, 0, padding, 0);
        }
        else
        {
            switch (m_backColor)
            {
                case WHITE:
                    m_backImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
                    m_backImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));

                    {
                        final int size = (int) getResources().getDimension(R.dimen.big_icon_size);
                        final ViewGroup.LayoutParams params = m_backImage.getLayoutParams();
                        params.height = size;
                        params.width = size;
                        m_backImage.setLayoutParams(params);
                        m_backImage.requestLayout();
                    }

                    {
                        final int padding = (int) getResources().getDimension(R.dimen.micro_margin);
                        m_backImage.setPadding(0, 0, padding, 0);
                    }
                    break;

                case CLEAR:
                    m_backImage.setBackground(null);
                    m_backImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_card_remove_pressed, R.color.order_history_text_color));

                    {
                        final int size = (int) getResources().getDimension(R.dimen.big_icon_size);
                        final ViewGroup.LayoutParams params = m_backImage.getLayoutParams();
                        params.height = size;
                        params.width = size;
                        m_backImage.setLayoutParams(params);
                        m_backImage.requestLayout();
                    }

                    m_backImage.setPadding(0, 0, 0, 0);
                    m_backImage.requestLayout();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void refresh()
    {
        if (!isViewReady())
        {
            return;
        }

        // Visible true and enabled false gives VISIBLE; visible true and enabled true gives GONE.
        m_backImage.setVisibility(m_isBackVisible && !m_isBackEnabled
                ? VISIBLE
                : GONE);

        m_titleText.setVisibility(m_shouldShowTitle
                ? VISIBLE
                : GONE);

        // Null or empty subtitle is GONE, so it takes no space.
        m_subtitleText.setVisibility(m_subtitle == null || m_subtitle.isEmpty()
                ? GONE
                : VISIBLE);

        m_titleText.setText(m_title);
        m_subtitleText.setText(m_subtitle);
        m_titleText.setGravity(m_titleGravity);

        // A null type leaves the background, text colours and back-button style as they were.
        if (m_backgroundType != null)
        {
            switch (m_backgroundType)
            {
                case WHITE:
                    m_background.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, getContext().getTheme()));
                    m_titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    m_subtitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    // Only WHITE consults the back background type; the other types always use the
                    // round style.
                    updateBackButtonStyle();
                    break;

                case ACCENT:
                    m_background.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    m_titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    m_subtitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    applyRoundBackButtonStyle();
                    break;

                case SECONDARY_ACCENT:
                    m_background.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    m_titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    m_subtitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyRoundBackButtonStyle();
                    break;

                case DARK_TRANSPARENT:
                    m_background.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    m_titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    m_subtitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyRoundBackButtonStyle();
                    break;

                default:
                    break;
            }
        }

        if (m_topBarHeightType != null && m_container != null)
        {
            // Sets the container height on its existing params, then asks this bar to lay out
            // again.
            m_container.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        // Follows the same null-or-empty rule as the subtitle's visibility, so the title centres
        // whenever the subtitle is hidden.
        if (m_subtitle == null || m_subtitle.isEmpty())
        {
            applyCenteredTitleConstraints();
        }
        else
        {
            applySubtitleConstraints();
        }

        updateDriverPhoto();
        updateActionButton();
    }
}
