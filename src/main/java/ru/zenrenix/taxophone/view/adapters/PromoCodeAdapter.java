/*
 * Lists promo codes as cards built from list_item_promocode, highlighting the card whose code
 * matches the active code, or the default code when no active code is set. setPromoCodes supplies
 * the list. Each bind fills the holder's views from one PromoCode and then fades the row in if its
 * position is further down than any row animated so far. The holder reads the Preferences
 * singleton on every bind, so the highlight and the referral bonus reflect those values at bind
 * time. lastAnimatedPosition is the only state shared across binds.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import preferences.Preferences;

import promocodes.PromoCode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class PromoCodeAdapter extends BaseRecyclerAdapter<PromoCodeAdapter.PromoCodeViewHolder>
{

	List<PromoCode> promoCodes = null;

	/**
	 * Highest position that has been faded in so far; -1 means none, so position 0 animates on its
	 * first bind.
	 */
	private int lastAnimatedPosition = -1;

	public void setPromoCodes(List<PromoCode> promoCodes)
	{
		this.promoCodes = promoCodes;
	}

	@Override
	public int getItemCount()
	{
		if (promoCodes != null)
		{
			return promoCodes.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public PromoCodeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.list_item_promocode, parent, false);
		return new PromoCodeViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PromoCodeViewHolder holder, final int position)
	{
		// A null or empty list binds nothing and starts no animation.
		if (promoCodes != null && !promoCodes.isEmpty())
		{
			holder.bind(promoCodes.get(position), position);
			animateItem(holder.itemView, position);
		}
	}

	// Fades in items only the first time they appear while scrolling down
	private void animateItem(View target, int position)
	{
		// Example: after rows 0 to 4 fade in, the mark is 4; rebinding row 2 while scrolling back
		// shows it at once, while row 5 fades in and moves the mark to 5.
		if (position > lastAnimatedPosition)
		{
			// Alpha is reset to 0 first so the fade starts from fully transparent even on a
			// recycled view.
			target.setAlpha(0f);
			target.animate()
			      .alpha(1f)
			      .setInterpolator(new AccelerateInterpolator())
			      .setDuration(350)
			      .start();
			lastAnimatedPosition = position;
		}
	}

	public class PromoCodeViewHolder extends RecyclerView.ViewHolder
	{

		private final ViewGroup root;

		private final View background;

		private final TextView promoCode;

		private final TextView promoCodePlaceholder;

		private final ImageView icon;

		private final TextView value;

		private final TextView valueLabel;

		private final TextView until;

		private final TextView counter;

		public PromoCodeViewHolder(View view)
		{
			super(view);
			root = view.findViewById(R.id.root_view);
			background = view.findViewById(R.id.promo_code_background);
			promoCode = view.findViewById(R.id.promo_code);
			promoCodePlaceholder = view.findViewById(R.id.promo_code_placeholder);
			icon = view.findViewById(R.id.promo_code_icon);
			value = view.findViewById(R.id.promo_value);
			valueLabel = view.findViewById(R.id.promo_value_label);
			until = view.findViewById(R.id.promo_until);
			counter = view.findViewById(R.id.promo_counter);
		}

		void bind(PromoCode promoCodeEntity, int position)
		{
			if (promoCodeEntity != null)
			{
				// A null or empty active code falls back to the default code for the highlight
				// check at the end of bind.
				String selectedCode = Preferences.getInstance().getActivePromoCode();
				if (selectedCode == null || selectedCode.isEmpty())
				{
					selectedCode = Preferences.getInstance().getDefaultPromoCode();
				}

				onItemViewBound(root, position);

				icon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code,
				                                                                        R.color.accent));

				// A nonempty value other than "0" is shown as is; otherwise codes whose type is
				// not "referral" hide the value, and referral codes show the stored referral
				// bonus.
				if (promoCodeEntity.getValue() != null && !promoCodeEntity.getValue().isEmpty() &&
					!promoCodeEntity.getValue().equals("0"))
				{
					value.setText(promoCodeEntity.getValue());
					value.setVisibility(View.VISIBLE);
					valueLabel.setVisibility(View.VISIBLE);
				}
				else if (!promoCodeEntity.getType().equals("referral"))
				{
					// INVISIBLE rather than GONE keeps the space of the value and its label, so
					// the card layout does not shift.
					value.setText(null);
					value.setVisibility(View.INVISIBLE);
					valueLabel.setVisibility(View.INVISIBLE);
				}
				else
				{
					// The bonus is cast to int, which drops the fraction, so 150.9 is shown as
					// 150.
					double referralBonus = Preferences.getInstance().getReferralBonus();
					value.setText(String.valueOf((int)referralBonus));
					value.setVisibility(View.VISIBLE);
					valueLabel.setVisibility(View.VISIBLE);
				}

				// With an expiry date the code and date get their own fields; without one the code
				// moves to the placeholder field and the code and date fields collapse with GONE.
				if (!TextUtils.isEmpty(promoCodeEntity.getValidUntil()))
				{
					promoCode.setText(promoCodeEntity.getCode());
					until.setText(promoCodeEntity.getValidUntil());
					promoCode.setVisibility(View.VISIBLE);
					until.setVisibility(View.VISIBLE);
					// Each branch sets or clears every view it touches because holders are
					// recycled and would otherwise keep text from an earlier card.
					promoCodePlaceholder.setText(null);
					promoCodePlaceholder.setVisibility(View.GONE);
				}
				else
				{
					promoCodePlaceholder.setText(promoCodeEntity.getCode());
					promoCodePlaceholder.setVisibility(View.VISIBLE);
					promoCode.setText(null);
					until.setText(null);
					promoCode.setVisibility(View.GONE);
					until.setVisibility(View.GONE);
				}

				// A counter of 0 or less hides the counter text but keeps its space.
				if (promoCodeEntity.getCounter() > 0)
				{
					counter.setText(promoCodeEntity.getCounterText());
					counter.setVisibility(View.VISIBLE);
				}
				else
				{
					counter.setText(null);
					counter.setVisibility(View.INVISIBLE);
				}

				valueLabel.setText(R.string.promocode_value_lable);

				// The comparison ignores case, so "abc" and "ABC" count as the same code.
				if (selectedCode.equalsIgnoreCase(promoCodeEntity.getCode()))
				{
					background.setBackgroundResource(R.drawable.code_rounded_corners_background);
				}
				else
				{
					background.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
				}
			}
		}
	}
}
