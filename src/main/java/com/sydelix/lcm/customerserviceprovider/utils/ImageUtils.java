package com.sydelix.lcm.customerserviceprovider.utils;

import android.graphics.Bitmap;

/**
 * Thumbnail sizes of chat images.
 */
public class ImageUtils {

    public static class ImageSize {
        public int width;
        public int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** {width, height} of the bitmap, null when it has no size. */
    public static int[] decodeBound(Bitmap bitmap) {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * The image's size scaled, keeping its shape, so that its longer side is at most maxSize and
     * its shorter side at least minSize (the longer one is then cut to maxSize).
     */
    public static ImageSize getThumbnailDisplaySize(int width, int height, int maxSize, int minSize) {
        if (width <= 0 || height <= 0) {
            return new ImageSize(minSize, minSize);
        }
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        if (Math.min(width, height) * scale < minSize) {
            scale = (float) minSize / Math.min(width, height);
        }
        int w = Math.min(maxSize, Math.round(width * scale));
        int h = Math.min(maxSize, Math.round(height * scale));
        return new ImageSize(w, h);
    }
}
