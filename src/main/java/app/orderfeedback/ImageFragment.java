/*
 * Shows one full-screen image page, a content image over a background image, loaded with Glide.
 * onCreate picks both URLs from ImageUrlCache by the image type argument and, for guides, the page
 * index. onViewCreated binds the views and calls loadImages. loadImage then either loads the
 * already cached local file for the URL's cache key, or fetches the remote URL with the local file
 * path as a thumbnail request. Request listeners hide the shared progress bar when a load succeeds
 * or fails.
 */
package app.orderfeedback;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import images.ImageUrlCache;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import base.BaseFragment;

import screen.ScreenUtils;

import ru.zenrenix.taxophone.R;

public class ImageFragment extends BaseFragment {

    /**
     * Bundle keys for the arguments that newInstance writes and onCreate reads.
     */
    private static final String IMAGE_FRAGMENT_ARGS_PAGE = "IMAGE_FRAGMENT_ARGS_PAGE";
    private static final String IMAGE_FRAGMENT_ARGS_TYPE = "IMAGE_FRAGMENT_ARGS_TYPE";

    public static final String IMAGE_TYPE_GUIDES = "IMAGE_TYPE_GUIDES";
    public static final String IMAGE_TYPE_DISCOUNTS = "IMAGE_TYPE_DISCOUNTS";

    private int pageIndex;
    private String imageType;
    private ImageView contentView;
    private ImageView backgroundView;
    private ProgressBar progressBar;
    private String pageImageUrl;
    private String backgroundImageUrl;
    /**
     * Both dimensions come from the same ScreenUtils.getSize() value, read once when the class is
     * initialized, so every load is resized to that square size.
     */
    private static final int overrideWidth = ScreenUtils.getSize();
    private static final int overrideHeight = ScreenUtils.getSize();

    /**
     * The type argument is fixed to IMAGE_TYPE_GUIDES here, so fragments built by this factory
     * resolve guide URLs for the given page.
     */
    public static ImageFragment newInstance(int pageIndex) {
        ImageFragment imageGuidesFragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_FRAGMENT_ARGS_PAGE, pageIndex);
        args.putString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        imageGuidesFragment.setArguments(args);
        return imageGuidesFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing page key yields page 0, and a missing type key yields IMAGE_TYPE_GUIDES.
            pageIndex = getArguments().getInt(IMAGE_FRAGMENT_ARGS_PAGE, 0);
            imageType = getArguments().getString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        }

        // Any type string other than IMAGE_TYPE_DISCOUNTS falls through to the guide branch. Only
        // guide pages use pageIndex; the discount page has one URL.
        switch (imageType) {
            case IMAGE_TYPE_DISCOUNTS:
                pageImageUrl = ImageUrlCache.getInstance().getDiscountPageUrl();
                backgroundImageUrl = ImageUrlCache.getInstance().getDiscountBackgroundUrl();
                break;
            case IMAGE_TYPE_GUIDES:
            default:
                pageImageUrl = ImageUrlCache.getInstance().getGuidePageUrl(pageIndex);
                backgroundImageUrl = ImageUrlCache.getInstance().getGuideBackgroundUrl();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundView = view.findViewById(R.id.image_background);
        contentView = view.findViewById(R.id.image_content);
        progressBar = view.findViewById(R.id.download_progress);

        loadImages();
    }

    private void loadImages() {
        // A null or empty URL skips that load. The progress bar is hidden only from Glide
        // listeners, so with no content load it keeps its layout state.
        if (!TextUtils.isEmpty(pageImageUrl)) {
            // Only the content image passes true. In the cached branch, only its result hides the
            // progress bar; the background load leaves it alone.
            loadImage(pageImageUrl, contentView, true);
        }
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            loadImage(backgroundImageUrl, backgroundView, false);
        }
    }

    private void loadImage(String imageUrl, ImageView targetView, boolean isMainImage) {
        ImageUrlCache cache = ImageUrlCache.getInstance();
        Context context = getContext();

        // A detached fragment has no context, which the placeholder colour lookup needs, so
        // nothing is loaded.
        if (context == null) {
            return;
        }

        // This key is built from the URL after resolveUrl, as in buildImageUri.
        String cacheKey = cache.getCacheKey(cache.resolveUrl(imageUrl));
        // Both branches skip Glide's memory cache and use a black placeholder. The cached branch
        // also turns off Glide's disk cache for the local file, while the remote branch keeps
        // DATA, the fetched source bytes, on disk.
        if (cache.contains(cacheKey)) {
            // Cached file on disk - load it directly
            Glide.with(this).load(Uri.parse(cache.getFilePath(cacheKey))).listener(createListener(isMainImage)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black))).skipMemoryCache(true).override(overrideWidth, overrideHeight).into(targetView);
        } else {
            // Remote image with the locally cached copy as thumbnail
            Glide.with(this).load(imageUrl).thumbnail(Glide.with(this).load(buildImageUri(imageUrl)).diskCacheStrategy(DiskCacheStrategy.NONE).listener(createFallbackListener())).diskCacheStrategy(DiskCacheStrategy.DATA).listener(createFallbackListener()).placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black))).skipMemoryCache(true).override(overrideWidth, overrideHeight).into(targetView);
        }
    }

    /**
     * Both callbacks do the same thing: when the flag is true, the bar is hidden on success and on
     * failure. Returning false lets Glide go on and set the drawable or its error handling on the
     * target itself.
     */
    private RequestListener<Drawable> createListener(boolean hideProgressOnSuccess) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (hideProgressOnSuccess) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (hideProgressOnSuccess) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * Used for both the thumbnail request and the remote request, so whichever of the two finishes
     * first, or fails first, hides the progress bar, for the background image as well.
     */
    private RequestListener<Drawable> createFallbackListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    /**
     * Resolves the URL and looks up the file path under its cache key, the same path that
     * loadImage checks with contains. The thumbnail therefore points where a cached copy of this
     * URL would be stored.
     */
    private Uri buildImageUri(String imageUrl) {
        String validUrl = ImageUrlCache.getInstance().resolveUrl(imageUrl);
        ImageUrlCache cache = ImageUrlCache.getInstance();
        return Uri.parse(cache.getFilePath(cache.getCacheKey(validUrl)));
    }
}
