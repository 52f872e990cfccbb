/*
 * Defines the abstract image loading contract: a cache of known image sizes keyed by URL, loading
 * a bitmap for a target size with results sent to an ImageCallback, and loading straight into an
 * ImageView with results sent to an ImageViewCallback. ImageSize is an immutable width and height
 * pair, stored by putCachedSize and read back by getCachedSize.
 */
package io.dcloud.transition;

import android.widget.ImageView;

import com.facebook.common.references.CloseableReference;

import java.util.Map;

public abstract class ImageLoader {
    public abstract ImageSize getCachedSize(String url);

    public abstract void loadBitmap(String url, int width, int height, ImageCallback imageCallback);

    public abstract void loadImage(String url, ImageView imageView, int width, int height, ImageViewCallback imageViewCallback);

    public abstract void putCachedSize(String url, ImageSize imageSize);

    public interface ImageCallback {
        void onCancel();

        void onFail(Object error);

        /**
         * Receives the loaded image wrapped in a CloseableReference; the other two methods report
         * cancellation or an error object instead.
         */
        void onSuccess(CloseableReference<?> closeableReference);
    }

    public interface ImageViewCallback {
        void onImageReady(String url, ImageView imageView, boolean success, Map<String, ? extends Object> info);
    }

    public static final class ImageSize {
        public final int width;
        public final int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }
    }
}
