/*
 * Downloads a bitmap with Ion on a background thread and hands it to a listener when done. The
 * constructor starts the task itself, so callers don't call execute.
 */
package com.renrino.jukebox.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renrino.jukebox.App;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

public class HttpImageTask extends AsyncTask<Void, Void, Bitmap> {

    String imageUrl;
    ImageListener imageListener;

    public HttpImageTask(String imageUrl, ImageListener imageListener) {
        this.imageUrl = imageUrl;
        this.imageListener = imageListener;
        // Hands itself to TaskHelper at construction, so the fields above must already be set.
        TaskHelper.execute(this);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The listener is also called with null when loading failed.
        if (imageListener != null) {
            imageListener.onLoaded(bitmap);
        }
    }

    private Bitmap loadBitmap() {
        Future<Bitmap> bitmapFuture = Ion.with(App.getInstance()).load(imageUrl).asBitmap();
        try {
            // get blocks this worker thread until Ion finishes; any failure is printed and yields
            // null.
            return bitmapFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface ImageListener {
        void onLoaded(Bitmap bitmap);
    }

}
