/*
 * Declares how images are fetched by URL at a requested width and height. A result can arrive in
 * two ways: as a reference passed to a LoadCallback, or placed directly into an ImageView with an
 * ImageListener told afterwards. Subclasses also read and store an ImageSize for each source
 * string.
 */
package io.dcloud.animation;

import android.widget.ImageView;

import com.facebook.common.references.CloseableReference;

import java.util.Map;

public abstract class ImageLoader {
    public abstract void loadBitmap(String url, int width, int height, ImageLoader.LoadCallback callback, boolean useInternalLoader);

    public abstract void loadInto(String url, ImageView imageView, int width, int height, ImageLoader.ImageListener callback);

    public abstract ImageLoader.ImageSize getImageSize(String src);

    public abstract void setImageSize(String src, ImageLoader.ImageSize size);

    public interface ImageListener {
        void onLoaded(String id, ImageView m, boolean cached, Map<String, ? extends Object> options);
    }

    public interface LoadCallback {
        void onSuccess(CloseableReference<?> reference);

        void onFail(Object error);

        void onCancel();
    }

    /**
     * Immutable width and height pair; the fields are public final, so the getters and direct
     * field reads always agree.
     */
    public static final class ImageSize {
        public final int width;
        public final int height;

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
