package images;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import api.ApiClient;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The addresses of the guide's and the discounts' images as the server gives them, and copies of
 * the images in files on the device, made after each load for the next time they are shown.
 */
public class ImageUrlCache {
    private final File m_dir = new File(TaxophoneApplication.instance().getCacheDir(), "images");
    private volatile List<String> m_guideUrls = Collections.emptyList();
    private volatile String m_guideBackgroundUrl;
    private volatile String m_discountPageUrl;
    private volatile String m_discountBackgroundUrl;

    public static ImageUrlCache getInstance() {
        return SessionCache.getInstance().get(ImageUrlCache.class, ImageUrlCache::new);
    }

    /**
     * Loads the addresses, then copies the images not yet on the device into files.
     */
    public Completable load() {
        return ApiClient.request(() -> ApiClient.getInstance().getImages()).doOnSuccess(data -> {
            m_guideUrls = Arrays.asList(new Gson().fromJson(data.get("guides"), String[].class));
            m_guideBackgroundUrl = data.get("guide_background").getAsString();
            m_discountPageUrl = data.get("discount_page").getAsString();
            m_discountBackgroundUrl = data.get("discount_background").getAsString();
            Completable.fromAction(this::cacheFiles).subscribeOn(Schedulers.io())
                    .subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
        }).ignoreElement();
    }

    private void cacheFiles() throws IOException {
        List<String> urls = new ArrayList<>(m_guideUrls);
        urls.addAll(Arrays.asList(m_guideBackgroundUrl, m_discountPageUrl, m_discountBackgroundUrl));
        m_dir.mkdirs();
        for (String url : urls) {
            String key = getCacheKey(resolveUrl(url));
            if (contains(key)) {
                continue;
            }
            Response<ResponseBody> response = ApiClient.getInstance().download(resolveUrl(url));
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            File part = new File(m_dir, key + ".part");
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), new File(m_dir, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The guide's pages.
     */
    public List<String> getUrls() {
        return m_guideUrls;
    }

    public String getGuidePageUrl(int index) {
        return m_guideUrls.get(index);
    }

    public String getGuideBackgroundUrl() {
        return m_guideBackgroundUrl;
    }

    public String getDiscountPageUrl() {
        return m_discountPageUrl;
    }

    public String getDiscountBackgroundUrl() {
        return m_discountBackgroundUrl;
    }

    /**
     * The address as an absolute one; a relative one is taken from the server's address.
     */
    public String resolveUrl(String url) {
        return HttpUrl.get(ApiClient.getBaseUrl()).resolve(url).toString();
    }

    /**
     * The name of the image's file on the device.
     */
    public String getCacheKey(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public boolean contains(String key) {
        return new File(m_dir, key).exists();
    }

    /**
     * The file's address (a file: URI).
     */
    public String getFilePath(String key) {
        return Uri.fromFile(new File(m_dir, key)).toString();
    }
}
