/*
 * Downloads a brand image for the given key with Glide on a background thread. On the UI thread it
 * then draws the image as a circle into the view's item_icon, hides item_action, renders the whole
 * view to a drawable and saves it through FileManager under the same key. The image URL is the
 * app's image_url string followed by the file name BrandService returns for the key.
 */
package com.obdalia.gasvisor.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.db.service.BrandService;
import com.obdalia.gasvisor.manager.FileManager;

import java.util.concurrent.ExecutionException;

public class StoreBitmapTask extends AsyncTask<Void, Bitmap, Bitmap> {
    private View view;
    private Context context;
    private String key;

    public StoreBitmapTask(Context context, View view, String key) {
        this.view = view;
        this.context = context;
        this.key = key;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;

        try {
            // get() blocks this background thread until the 100×100 bitmap is ready. If it is
            // interrupted or the load fails, the error is printed and null is returned.
            bitmap = Glide.with(context)
                    .load(context.getString(R.string.image_url) + new BrandService(context).getImage(key))
                    .asBitmap()
                    .into(100, 100)
                    .get();
        } catch (InterruptedException | ExecutionException ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A null bitmap leaves the view unchanged and saves nothing.
        if (bitmap != null) {
            ImageView brandIcon = (ImageView) view.findViewById(R.id.item_icon);

            brandIcon.setImageBitmap(BitmapController.getCircleBitmap(bitmap, null));

            ImageView actionIcon = (ImageView) view.findViewById(R.id.item_action);
            if (actionIcon.getVisibility() == View.VISIBLE) {
                actionIcon.setVisibility(View.GONE);
            }

            // The view is rendered after the icon changes, so the saved image shows the new brand
            // icon with the action icon hidden.
            FileManager.saveBitmap(context, MapController.createDrawableFromView(context, view), key);
        }
    }
}
