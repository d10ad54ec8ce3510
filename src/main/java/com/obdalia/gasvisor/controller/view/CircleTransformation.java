/*
 * Glide transformation that makes a loaded bitmap circular. It hands the bitmap and Glide's shared
 * bitmap pool to BitmapController, then wraps the result as a Resource for Glide to cache. The
 * requested output width and height are ignored.
 */
package com.obdalia.gasvisor.controller.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * <div class="ru">
 *
 * Класс, отвечающий за трансформацию загружаемой из сети картинки. Используем, когда надо сделать изображение круглым
 *
 * </div>
 */
public class CircleTransformation implements Transformation<Bitmap> {

    private BitmapPool bitmapPool;

    /**
     * Takes the bitmap pool of the app-wide Glide instance for the given context.
     */
    public CircleTransformation(Context context) {
        this(Glide.get(context).getBitmapPool());
    }

    public CircleTransformation(BitmapPool pool) {
        this.bitmapPool = pool;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap bitmap = resource.get();
        Bitmap toTransform = BitmapController.getCircleBitmap(bitmap, bitmapPool);

        return BitmapController.getCircleBitmapResource(bitmapPool, toTransform);
    }

    @Override
    public String getId() {
        // Glide puts this id in its cache key, so all instances share one cached result per
        // source. It needs changing if the output ever differs.
        return "CircleTransformation";
    }
}
