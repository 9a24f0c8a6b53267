/*
 * Shows a list of Settings entries as cards with a name, a logo loaded through Glide and a border
 * that reflects whether the entry is selected. setItems stores the list and calls refresh. Each
 * bind sets the name and border, shows the progress bar in place of the logo, and starts a Glide
 * load whose listener swaps the bar back for the logo when the load succeeds or fails. The
 * application context and the icon size are set once per adapter in an instance initializer and
 * shared by every holder.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import settings.Settings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public class VtmAdapter extends BaseRecyclerAdapter<VtmAdapter.VtmViewHolder>
{

	private final Context context;

	private List<Settings> items = new ArrayList<>();

	private final int iconSize;

	public void setItems(List<Settings> items)
	{
		this.items = items;
		refresh();
	}

	{
		// The instance initializer runs before any constructor body, so context and iconSize are
		// ready before any holder binds; the application context ties Glide requests to the
		// application rather than to an activity.
		Resources resources = TaxophoneApplication.instance().getResources();
		iconSize = (int) resources.getDimension(R.dimen.company_icon_sie);
		context = TaxophoneApplication.instance();
	}

	@Override
	public int getItemCount()
	{
		if (items != null)
		{
			return items.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(final VtmViewHolder holder, final int position)
	{
		holder.bind(items.get(position), position);
	}

	@Override
	public VtmViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.list_item_vtm, parent, false);
		return new VtmViewHolder(view);
	}

	class VtmViewHolder extends RecyclerView.ViewHolder
	{

		private final ViewGroup root;

		private final EllipsizedTextView name;

		private final ImageView logo;

		private final ProgressBar loadingBar;

		VtmViewHolder(View view)
		{
			super(view);
			root = view.findViewById(R.id.item_vtm_view);
			name = view.findViewById(R.id.item_vtm_name);
			// Names longer than three lines are cut to three.
			name.setMaxLines(3);
			logo = view.findViewById(R.id.item_vtm_logo);
			loadingBar = view.findViewById(R.id.vtm_icon_load_wait_bar);
		}

		/**
		 * Both callbacks return false, so Glide still puts the loaded image or the error drawable
		 * into the target itself; the listener only swaps the progress bar for the logo.
		 */
		private RequestListener<Drawable> glideListener()
		{
			return new RequestListener<Drawable>()
			{
				@Override
				public boolean onLoadFailed(GlideException e,
				                            Object model,
				                            Target<Drawable> target,
				                            boolean isFirstResource)
				{
					loadingBar.setVisibility(View.GONE);
					logo.setVisibility(View.VISIBLE);
					// On failure the launcher icon is also set directly on the logo.
					logo.setImageResource(R.drawable.ic_launcher);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource,
				                               Object model,
				                               Target<Drawable> target,
				                               DataSource dataSource,
				                               boolean isFirstResource)
				{
					loadingBar.setVisibility(View.GONE);
					logo.setVisibility(View.VISIBLE);
					return false;
				}
			};
		}

		private void loadIcon(Settings item)
		{
			RequestBuilder<Drawable> requestBuilder;
			// A null or empty URL loads the bundled launcher drawable instead of a remote image,
			// while a URL load falls back to that icon on error; both skip the disk cache and
			// scale to an iconSize square with centerInside.
			if (item.getLogoUrl() == null || item.getLogoUrl().isEmpty())
			{
				requestBuilder = Glide.with(context)
				                      .load(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
				                      .override(iconSize, iconSize)
				                      .listener(glideListener())
				                      .diskCacheStrategy(DiskCacheStrategy.NONE)
				                      .centerInside();
			}
			else
			{
				requestBuilder = Glide.with(context)
				                      .load(item.getLogoUrl())
				                      .override(iconSize, iconSize)
				                      .listener(glideListener())
				                      .diskCacheStrategy(DiskCacheStrategy.NONE)
				                      .centerInside()
				                      .error(R.drawable.ic_launcher);
			}

			// into on a recycled view cancels that view's earlier Glide request, so a slow load
			// for a previous item does not land on the new one.
			requestBuilder.transition(DrawableTransitionOptions.withCrossFade(250)).into(logo);
		}

		private void applySelectionBackground(Settings item)
		{
			// The background is set in both branches because holders are recycled.
			if (item.isSelected())
			{
				root.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
			}
			else
			{
				root.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
			}
		}

		void bind(Settings item, int position)
		{
			name.setText(item.getName());

			applySelectionBackground(item);

			// The bar shows and the logo hides before the load starts; INVISIBLE keeps the logo's
			// space so the card does not resize when the logo appears.
			loadingBar.setVisibility(View.VISIBLE);
			logo.setVisibility(View.INVISIBLE);
			loadIcon(item);

			// Called once the text and border are set, without waiting for the icon load to
			// finish.
			onItemViewBound(root, position);
		}
	}
}
