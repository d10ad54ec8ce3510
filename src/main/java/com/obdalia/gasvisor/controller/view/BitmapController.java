/*
 * Loads station, brand and profile images into image views with Glide, passing every load through
 * a CircleTransformation. getCircleBitmap does the round cut itself, reusing a pooled bitmap when
 * one is available, and getCircleBitmapResource wraps a bitmap as a Glide resource tied to a pool.
 */
package com.obdalia.gasvisor.controller.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.obdalia.gasvisor.R;

import java.io.File;

/**
 * Loads brand, service and profile images into views with Glide, cut to a circle.
 */
public class BitmapController {

    /**
     * imageName is a name on the image server, e.g. "shell.png".
     */
    public static void displayStationBitmap(Context context, String imageName, ImageView imageView) {
        // A null name passes null to Glide instead of a URL ending in "null".
        Glide.with(context)
                .load(imageName != null ? context.getString(R.string.image_url) + imageName : null)
                .bitmapTransform(new CircleTransformation(context))
                .into(imageView);
    }

    /**
     * photo is a full URL, or a local path for a photo not uploaded yet.
     */
    public static void loadProfileBitmap(Context context, String photo, ImageView imageView) {
        Glide.with(context)
                .load(photo)
                .bitmapTransform(new CircleTransformation(context))
                .into(imageView);
    }

    /**
     * Loads a local file; a null path is passed to Glide as null.
     */
    public static void displayBitmapFromFile(Context context, String path, ImageView imageView) {
        Glide.with(context)
                .load(path != null ? new File(path) : null)
                .bitmapTransform(new CircleTransformation(context))
                .into(imageView);
    }

    /**
     * Centre-cropped circle of the source; pool may be null. A null source gives null.
     */
    public static Bitmap getCircleBitmap(Bitmap source, BitmapPool pool) {
        if (source == null) {
            return null;
        }
        // The side of the largest centred square, e.g. a 200x300 source gives 200.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = pool != null ? pool.get(size, size, Bitmap.Config.ARGB_8888) : null;
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } else {
            // A pooled bitmap may still hold old pixels, and the corners outside the circle must
            // stay transparent.
            result.eraseColor(0);
        }

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its middle square lines up with the result, e.g. 200x300 gives a
        // translation of (0, -50).
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        // For size 200 the circle has radius 100 and centre (100, 100), touching every edge.
        float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        return result;
    }

    public static Resource<Bitmap> getCircleBitmapResource(BitmapPool pool, Bitmap bitmap) {
        return BitmapResource.obtain(bitmap, pool);
    }
}
