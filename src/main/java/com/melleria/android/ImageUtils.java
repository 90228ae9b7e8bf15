package com.melleria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melleria.Convert;

public class ImageUtils {
    /**
     * Decodes the image so that it fits maxWidth x maxHeight with its aspect kept. A large image
     * is sampled down by powers of two while decoding, then scaled to fit.
     */
    public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /**
     * Home-screen cells to pixels by the widget sizing rule: 70 x cells - 30 dp.
     */
    public static int getWidgetSizeInPixel(int widgetSize, Context context) {
        return (int) Convert.toPixels(context.getResources(), 70 * widgetSize - 30);
    }
}
