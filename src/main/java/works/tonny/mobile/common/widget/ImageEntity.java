package works.tonny.mobile.common.widget;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * One page of an image pager: the image path, its title, the data of the intent a click opens, and
 * the bitmap once it is loaded.
 */
public class ImageEntity {
    private final String path;
    private final String title;
    private final Map<String, String> intentData;
    private Bitmap bitmap;
    /**
     * Kept apart from bitmap, so a page can be marked loaded while its bitmap is null.
     */
    private boolean loaded;

    /**
     * The category and action of the click intent are accepted for the callers' sake; the pagers
     * open their page from the intent data's "url".
     */
    public ImageEntity(String path, String title, String intentCategory, String intentAction, Map<String, String> intentData) {
        this.path = path;
        this.title = title;
        // The map is kept as given, not copied; later changes by the caller show through
        // getIntentData().
        this.intentData = intentData;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getIntentData() {
        return intentData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
