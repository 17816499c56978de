/*
 * Shrinks the bitmap to 40% per side, then blurs its ARGB pixels with a box blur and builds a new
 * ARGB_8888 bitmap from the result. blur owns two buffers and passes them back and forth to
 * blurRows. Because blurRows writes its output transposed, the second call gets the buffers
 * swapped and the width and height swapped. That second call blurs the columns and puts the data
 * back in row-major order.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred copy of a bitmap: scales it down and box-blurs its pixels twice. Each pass
 * blurs the rows and writes them transposed, so two passes cover rows and columns.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 4;

    public static Bitmap blur(Context context, Bitmap image) {
        // Math.max keeps each side at least one pixel: a width of 1 gives 0.4, which rounds to 0
        // and is then raised to 1.
        int w = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int h = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap small = Bitmap.createScaledBitmap(image, w, h, true);
        int[] pixels = new int[w * h];
        int[] turned = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < 2; i++) {
            blurRows(pixels, turned, w, h);
            // After this call, pixels is back in row-major w×h layout, which createBitmap below
            // expects.
            blurRows(turned, pixels, h, w);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void blurRows(int[] in, int[] out, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                int from = Math.max(0, x - BLUR_RADIUS), to = Math.min(w - 1, x + BLUR_RADIUS);
                for (int k = from; k <= to; k++) {
                    // Colours are weighted by alpha, so transparent neighbours do not darken the
                    // average; the >>> shift reads alpha as 0 to 255 without sign extension.
                    int c = in[y * w + k], ca = c >>> 24;
                    a += ca;
                    r += ((c >> 16) & 0xff) * ca;
                    g += ((c >> 8) & 0xff) * ca;
                    b += (c & 0xff) * ca;
                }
                // Alpha is the plain mean over the window, while RGB are divided by the summed
                // alpha; a fully transparent window gives 0. At the edges the window shrinks, so
                // x=0 with radius 4 averages 5 pixels. The index x*h+y stores the result at the
                // transposed position.
                out[x * h + y] = a == 0 ? 0 : (a / (to - from + 1)) << 24 | (r / a) << 16 | (g / a) << 8 | (b / a);
            }
        }
    }
}
