/*
 * Lists feedback photos as text-only rows from list_item_selected_file. setPhotos stores the list
 * the caller passes, or a new empty list for null, and getPhotos returns that same list object.
 * Each bind builds a label from the photo's number and colors it by whether the photo is
 * available.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;

public class SelectedFilesAdapter extends BaseRecyclerAdapter<SelectedFilesAdapter.SelectedFileViewHolder>
{

	/**
	 * Starts empty, and setPhotos turns null into an empty list, so these setters never leave it
	 * null.
	 */
	private List<Feedback.Photos> photos = new ArrayList<>();

	public List<Feedback.Photos> getPhotos()
	{
		return photos;
	}

	/**
	 * The argument is the photo's own number, not its adapter position, so the label follows
	 * getNumber rather than list order; it fills the image_viewer_file_stub format string.
	 */
	private String formatFileName(int position)
	{
		return String.format(TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub),
		                     position);
	}

	public void setPhotos(List<Feedback.Photos> photos)
	{
		if (photos == null)
		{
			this.photos = new ArrayList<>();
		}
		else
		{
			this.photos = photos;
		}
	}

	@Override
	public int getItemCount()
	{
		if (photos != null)
		{
			return photos.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public SelectedFilesAdapter.SelectedFileViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.list_item_selected_file, parent, false);
		return new SelectedFileViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final SelectedFilesAdapter.SelectedFileViewHolder holder, final int position)
	{
		holder.bind(formatFileName(photos.get(position).getNumber()),
		            photos.get(position).isAvailable(),
		            position);
	}

	class SelectedFileViewHolder extends RecyclerView.ViewHolder
	{

		private final ViewGroup root;
		private final TextView title;
		private final ImageView image;

		public SelectedFileViewHolder(View view)
		{
			super(view);
			root = view.findViewById(R.id.root_view);
			title = view.findViewById(R.id.order_statistics_remove_photo_title);
			image = view.findViewById(R.id.order_statistics_remove_photo_img);
		}

		void bind(String value, boolean isAvailable, int position)
		{
			// An empty label leaves the row as it was and skips onItemViewBound.
			if (value != null && !value.isEmpty())
			{
				title.setText(value);
				// The image view is hidden on every bound row, so only the title is shown.
				image.setVisibility(View.GONE);

				onItemViewBound(root, position);

				Context context = TaxophoneApplication.instance();
				// Available and unavailable photos differ only in title color.
				if (isAvailable)
				{
					title.setTextColor(ContextCompat.getColor(context, R.color.add_photo_color_selector));
				}
				else
				{
					title.setTextColor(ContextCompat.getColor(context, R.color.order_history_header_text_color));
				}
			}
		}
	}
}
