/*
 * Feeds a RecyclerView of crew cards and supplies a helper that fills crew card views with photos,
 * rating, status, info lines and arrival time. The adapter keeps a crew list, builds one
 * CrewInfoView per row and hands each view the adapter's disposable set, so clearing that set
 * disposes whatever photo subscriptions were added to it. Photo loads first fetch crew details on
 * an IO thread. Back on the main thread they show either a decoded base64 image through Glide or a
 * fallback icon. Two cache-signature keys tie Glide entries to a crew's id, phone or code, and an
 * empty crew list still yields one row, bound with a null crew.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.bumptech.glide.Glide;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import recycler.BaseRecyclerAdapter;
import crew.Crew;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import screen.ScreenUtils;
import settings.AppSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class CrewInfoAdapter extends BaseRecyclerAdapter<CrewInfoAdapter.CrewViewHolder> {
    /**
     * Replaced wholesale by setCrews, which keeps the caller's list object rather than a copy, so
     * caller and adapter share one list; only setCrews calls notifyDataSetChanged.
     */
    private List<Crew> crews = new ArrayList<>();
    /**
     * Measured height of the most recently created row view; zero until the first
     * onCreateViewHolder.
     */
    private int itemHeight;
    /**
     * Shared with every CrewInfoView through setDataSource; clearDisposables empties it, disposing
     * every subscription added to it so far.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private static final int imageWidth;
    private static final int imageHeight;

    static {
        // Read once at class load from the application instance, so that instance must exist
        // before this class is first used; getDimension yields pixels and the int cast drops the
        // fraction.
        Context context = TaxophoneApplication.instance();
        imageWidth = (int)context.getResources().getDimension(R.dimen.crew_info_image_width);
        imageHeight = (int)context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    /**
     * Holds only the context and the disposable set; its three async loaders each subscribe to
     * loadCrewDetails on an IO thread, apply the result on the main thread and add the
     * subscription to that set.
     */
    public static class CrewPhotoLoader {
        private final CompositeDisposable disposables;
        private final Context context;

        public CrewPhotoLoader(@NonNull CompositeDisposable disposables, @NonNull Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        @Nullable
        private Bitmap getCrewTypeBitmap(int crewTypeId) {
            CrewType availableCrewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
            if (availableCrewType == null) {
                availableCrewType = CrewTypeManager.getInstance().getDefaultCrewType();
            }

            if (availableCrewType != null) {
                return CrewType.loadIcon(availableCrewType.getIconId());
            }

            return null;
        }

        private BitmapImageViewTarget createCircleTarget(ImageView imageView) {
            // Replaces Glide's plain bitmap display with a circular drawable built from the same
            // bitmap, so the driver photo appears clipped to a circle.
            return new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            };
        }

        /**
         * A crew photo is shown only when the locally held crew has non-empty photo data and the
         * freshly loaded crew's photo is neither null nor the "No photo" marker; the image data
         * itself comes from the local crew. Otherwise the crew-type icon is shown with 7dp
         * padding.
         */
        private void loadPhotoOrPlaceholder(ProgressBar progressBar, Crew availableCrew, ImageView photo, Crew remoteCrew) throws Exception {
            progressBar.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(availableCrew.getCrewPhoto()) && remoteCrew.getCrewPhoto() != null && !remoteCrew.getCrewPhoto().equals("No photo")) {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadBase64Image(availableCrew.getCrewPhoto(), photo , availableCrew);
                setPhotoPadding(photo, false);
            } else {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final Bitmap scaledCrewTypeBitmap = getCrewTypeBitmap(availableCrew.getCrewTypeId());
                photo.setImageBitmap(scaledCrewTypeBitmap);
                setPhotoPadding(photo, true);
            }
        }

        /**
         * Same choice as loadPhotoOrPlaceholder, then completes onLoadComplete so a waiting
         * subscriber knows the view has its image or fallback, or that the Glide load has started.
         */
        private void loadPhotoWithCompletion(ProgressBar progressBar, Crew availableCrew, ImageView photo, PublishSubject<Void> onLoadComplete, Crew remoteCrew) throws Exception {
            progressBar.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(availableCrew.getCrewPhoto()) && remoteCrew.getCrewPhoto() != null && !remoteCrew.getCrewPhoto().equals("No photo")) {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadBase64Image(availableCrew.getCrewPhoto(), photo, availableCrew);
                setPhotoPadding(photo, false);
            } else {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final Bitmap scaledCrewTypeBitmap = getCrewTypeBitmap(availableCrew.getCrewTypeId());
                photo.setImageBitmap(scaledCrewTypeBitmap);
                setPhotoPadding(photo, true);
            }
            if (onLoadComplete != null) {
                onLoadComplete.onComplete();
            }
        }

        /**
         * The fresh crew's driver photo decides the path: empty or "No photo" gives the tinted
         * default driver icon, centred; anything else loads the local crew's base64 data as a
         * circle. onLoadComplete is completed after either path once the icon is set or the load
         * is requested.
         */
        private void applyUserPhoto(ImageView profilePhoto, Crew crewToUse, ProgressBar progressBar, PublishSubject<Void> onLoadComplete, Crew remoteCrew) throws Exception {
            if (!TextUtils.isEmpty(remoteCrew.getDriverPhoto())) {
                if (!remoteCrew.getDriverPhoto().equals("No photo")) {
                    profilePhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    loadPhotoFromBase64(profilePhoto, crewToUse.getDriverPhoto(), progressBar, crewToUse);
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
                    profilePhoto.setImageDrawable(
                            BitmapUtils.getTintedDrawable(
                                    Crew.getDriverIcon(),
                                    R.color.auth_view_user_profile_icon_color)
                    );
                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
                profilePhoto.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                                Crew.getDriverIcon(),
                                R.color.auth_view_user_profile_icon_color)
                );
            }
            if (onLoadComplete != null) {
                onLoadComplete.onComplete();
            }
        }

        /**
         * Icons get a 7dp inset on all sides, photos none; requestLayout makes the new padding
         * take effect.
         */
        private void setPhotoPadding(ImageView photo, boolean shouldPad) {
            if (photo != null) {
                int padding = shouldPad ? ScreenUtils.dpToPx(7) : 0;
                photo.setPadding(padding, padding, padding, padding);
                photo.requestLayout();
            }
        }

        /**
         * A rating of 4 or more shows the full star, anything lower the empty one; when the
         * setting hides ratings the view is removed from layout.
         */
        public void showRating(@Nullable Crew crew, @Nullable ImageView ratingImageView) {
            if (crew != null && ratingImageView != null) {
                final boolean showRatingStars = AppSettings.getInstance().isRatingShown();
                if (showRatingStars) {
                    ratingImageView.setVisibility(View.VISIBLE);

                    if (crew.getRating() >= 4) {
                        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_rating_full));
                    } else {
                        ratingImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_rating_empty));
                    }
                } else {
                    ratingImageView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Without a status the view is INVISIBLE, not GONE, so it keeps its space; the text colour
         * uses the same rating threshold of 4 as showRating.
         */
        public void bindStatus(@Nullable Crew crew, @Nullable TextView customStatusTextView) {
            if (crew != null && customStatusTextView != null) {
                if (crew.hasStatus()) {
                    customStatusTextView.setText(crew.getStatus());
                    customStatusTextView.setVisibility(View.VISIBLE);
                } else {
                    customStatusTextView.setText(null);
                    customStatusTextView.setVisibility(View.INVISIBLE);
                }
                int textColor;
                if (crew.getRating() >= 4) {
                    textColor = ContextCompat.getColor(context, R.color.accent);
                } else {
                    textColor = ContextCompat.getColor(context, R.color.secondary_text_color);
                }
                customStatusTextView.setTextColor(textColor);
            }
        }

        /**
         * Hours at or below zero force at least one minute, so a zero estimate never reads as
         * nothing. Example: 0h 0m gives "~" plus the minutes string with 1; 2h 5m gives "~" plus
         * the hours-and-minutes string with 2 and 5.
         */
        public String formatTime(Crew crew) {
            int hours = crew.getArrivalHours();
            int minutes = crew.getArrivalMinutes();
            if (hours <= 0) {
                minutes = Math.max(minutes, 1);
            }
            if (hours == 0) {
                return "~" + context.getString(R.string.time_minutes_abbr, minutes);
            }
            return "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }

        /**
         * Variant with no completion signal; the disposable still joins the shared set so clearing
         * it stops a pending detail fetch.
         */
        public void loadPhoto(Crew availableCrew, ImageView photo, ProgressBar progressBar) {
            Disposable disposable = AppSettings.getInstance().loadCrewDetails(availableCrew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(remoteCrew -> loadPhotoOrPlaceholder(progressBar, availableCrew, photo, remoteCrew));
            disposables.add(disposable);
        }

        /**
         * Completes onLoadComplete on both success and failure, so a caller waiting on it is
         * released either way.
         */
        public void loadPhotoWithCallback(Crew availableCrew, ImageView photo, ProgressBar progressBar, PublishSubject<Void> onLoadComplete) {
            Disposable disposable = AppSettings.getInstance().loadCrewDetails(availableCrew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            remoteCrew -> loadPhotoWithCompletion(progressBar, availableCrew, photo, onLoadComplete, remoteCrew),
                            error -> onLoadFailed(error, onLoadComplete)
                    );
            disposables.add(disposable);
        }

        /** A failed load is told and still completes the subject, so the placeholder goes. */
        private void onLoadFailed(Throwable error, PublishSubject<Void> onLoadComplete) {
            ErrorHandlers.getInstance().handle(error);
            if (onLoadComplete != null) {
                onLoadComplete.onComplete();
            }
        }

        /**
         * Same fetch-then-apply path as loadPhotoWithCallback, but for the round driver photo via
         * applyUserPhoto.
         */
        public void loadUserPhotoAsync(ImageView profilePhoto, Crew crew, ProgressBar progressBar, PublishSubject<Void> onLoadComplete) {
            Disposable disposable = AppSettings.getInstance().loadCrewDetails(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            remoteCrew -> applyUserPhoto(profilePhoto, crew, progressBar, onLoadComplete, remoteCrew),
                            error -> onLoadFailed(error, onLoadComplete)
                    );
            disposables.add(disposable);
        }

        /**
         * Shows the crew-type icon at once, without a detail fetch, with the same fallback and
         * padding as the no-photo case.
         */
        public void showCrewTypeIcon(@Nullable ImageView view, int crewTypeId) {
            if (view != null) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final Bitmap currentCrewTypeBitmap = getCrewTypeBitmap(crewTypeId);
                view.setImageBitmap(currentCrewTypeBitmap);

                setPhotoPadding(view, true);
            }
        }

        /**
         * Empties all three lines and removes them from layout; used for a null crew and for any
         * line count outside one to three.
         */
        public void clearTexts(TextView firstInfoLineTextView, TextView secondInfoLineTextView, TextView thirdInfoLineTextView) {
            firstInfoLineTextView.setText(null);
            secondInfoLineTextView.setText(null);
            thirdInfoLineTextView.setText(null);

            firstInfoLineTextView.setVisibility(View.GONE);
            secondInfoLineTextView.setVisibility(View.GONE);
            thirdInfoLineTextView.setVisibility(View.GONE);
        }

        /**
         * For one to three lines, shows exactly that many and hides the rest. A null array leaves
         * the three views as they were, while an array of zero or more than three lines clears all
         * of them.
         */
        public void bindLines(@Nullable Crew crew, TextView firstInfoLineTextView, TextView secondInfoLineTextView, TextView thirdInfoLineTextView) {
            if (crew == null) {
                clearTexts(firstInfoLineTextView, secondInfoLineTextView, thirdInfoLineTextView);
                return;
            }

            final String[] lines = crew.getInfoLines();
            if (lines != null) {
                switch (lines.length) {
                    case 1: {
                        firstInfoLineTextView.setText(lines[0]);
                        secondInfoLineTextView.setText(null);
                        thirdInfoLineTextView.setText(null);

                        firstInfoLineTextView.setVisibility(View.VISIBLE);
                        secondInfoLineTextView.setVisibility(View.GONE);
                        thirdInfoLineTextView.setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        firstInfoLineTextView.setText(lines[0]);
                        secondInfoLineTextView.setText(lines[1]);
                        thirdInfoLineTextView.setText(null);

                        firstInfoLineTextView.setVisibility(View.VISIBLE);
                        secondInfoLineTextView.setVisibility(View.VISIBLE);
                        thirdInfoLineTextView.setVisibility(View.GONE);
                        break;
                    }
                    case 3: {
                        firstInfoLineTextView.setText(lines[0]);
                        secondInfoLineTextView.setText(lines[1]);
                        thirdInfoLineTextView.setText(lines[2]);

                        firstInfoLineTextView.setVisibility(View.VISIBLE);
                        secondInfoLineTextView.setVisibility(View.VISIBLE);
                        thirdInfoLineTextView.setVisibility(View.VISIBLE);
                        break;
                    }
                    default: {
                        clearTexts(firstInfoLineTextView, secondInfoLineTextView, thirdInfoLineTextView);
                        break;
                    }
                }
            }
        }

        /**
         * Decodes the base64 string to bytes and lets Glide decode those at the fixed dimension
         * size, fitted and then rounded with a 15 px corner radius; the CrewIdKey signature keeps
         * cached results for different crews apart.
         */
        public void loadBase64Image(String base64Image, ImageView imageView, Crew crew) {
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(Base64.decode(base64Image, Base64.DEFAULT))
                    .override(imageWidth, imageHeight)
                    .signature(new CrewIdKey(crew))
                    .apply(new RequestOptions()
                            .transform(new MultiTransformation<>(new FitCenter(), new RoundedCorners(15))))
                    .into(imageView);
        }

        /**
         * Hides the progress bar at once, before Glide finishes; the default driver photo serves
         * as placeholder only when the view holds no drawable yet.
         */
        public void loadPhotoFromBase64(ImageView imageView, String base64Image, ProgressBar progressBar, Crew crew) {
            final Drawable placeholderDrawable = Crew.getDefaultDriverPhoto();

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (base64Image != null && !base64Image.equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                Glide.with(TaxophoneApplication.instance())
                        .asBitmap()
                        .load(Base64.decode(base64Image, Base64.DEFAULT))
                        .signature(new CrewKey(crew))
                        .centerCrop()
                        .placeholder(imageView.getDrawable() != null ? null : placeholderDrawable)
                        .into(createCircleTarget(imageView));
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(placeholderDrawable);
            }
        }
    }

    /**
     * Holder around one CrewInfoView; as an inner class it reaches the adapter's disposable set.
     */
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewInfoView;

        private CrewViewHolder(View itemView) {
            super(itemView);
            crewInfoView = (CrewInfoView)itemView;
            crewInfoView.setDataSource(disposables);
        }

        /**
         * A null crew marks the empty-list row; nothing is bound and Glide's memory cache is
         * cleared instead.
         */
        void bind(@Nullable Crew crew, int position) {
            if (crew != null) {
                crewInfoView.setAvailableCrew(crew);
                onItemViewBound(crewInfoView, position);
            } else {
                Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }
    }

    public CrewInfoAdapter(Context context) {
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public List<Crew> getCrews() {
        return crews;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        // With no crews getItemCount reports 1, so position 0 is bound with null instead of being
        // read from the empty list.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CrewInfoView itemView = new CrewInfoView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Measures with no constraints to learn the row's natural height, which getItemHeight then
        // reports.
        itemView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );
        itemHeight = itemView.getMeasuredHeight();
        final CrewViewHolder holder = new CrewViewHolder(itemView);
        // RecyclerView will not put this holder back into its pool for reuse by another position.
        holder.setIsRecyclable(false);
        return holder;
    }

    public void setCrews(List<Crew> items) {
        this.crews = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One row even when empty; onBindViewHolder turns it into the null-crew binding.
        return crews.isEmpty() ? 1 : crews.size();
    }

    // Image cache signature for the driver photo; random when the crew has no identifying data
    static class CrewKey implements Key {
        private final int hash;

        /**
         * Driver phone plus photo suffix is tried first, then crew code plus suffix; with neither,
         * a random UUID gives a key no other request shares, so that image always misses the
         * cache.
         */
        CrewKey(Crew crew) {
            String crewTelNumber;
            if (!TextUtils.isEmpty(crew.getDriverPhone())) {
                crewTelNumber = crew.getDriverPhone() + crew.getPhotoSuffix();
            } else {
                if (TextUtils.isEmpty(crew.getCrewCode())) {
                    crewTelNumber = UUID.randomUUID().toString();
                } else {
                    crewTelNumber = crew.getCrewCode() + crew.getPhotoSuffix();
                }
            }
            hash = crewTelNumber.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest digest) {
            // Writes the 4-byte hash at the start of a 32-byte buffer whose other 28 bytes stay
            // zero, so the disk key depends on the hash alone.
            digest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;

            // Equality is by string hash only, matching hashCode, so two source strings with the
            // same hashCode count as one key.
            if (o instanceof CrewKey) {
                CrewKey keyToCompare = (CrewKey)o;
                result = hash == keyToCompare.hash;
            }

            return result;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    // Image cache signature for the crew photo; random when the crew has no id
    static class CrewIdKey implements Key {
        private final int hash;

        /**
         * The crew id alone decides the key; an empty id gets a fresh UUID, so each such load
         * misses the cache.
         */
        CrewIdKey(Crew crew) {
            String crewId;
            if (TextUtils.isEmpty(crew.getCrewId())) {
                crewId = UUID.randomUUID().toString();
            } else {
                crewId = crew.getCrewId();
            }
            hash = crewId.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest digest) {
            // Same 32-byte layout as CrewKey: the hash first, zeros after.
            digest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof CrewIdKey) {
                CrewIdKey keyToCompare = (CrewIdKey)o;
                result = hash == keyToCompare.hash;
            }

            return result;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

}
