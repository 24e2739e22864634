/*
 * Loads an image from a URL into an ImageView through Glide, showing a resource placeholder until
 * the image arrives.
 */
package com.renrino.jukebox.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renrino.jukebox.App;

public class GlideLoader {

    public static void loadImage(final ImageView imageView, final String url, final int resId) {

        // The application context ties the request to the app rather than to a screen's lifecycle.
        // DATA caches the downloaded source bytes on disk rather than resized results.
        Glide.with(App.getInstance()).load(url)
                .placeholder(resId)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(new RequestListener<Drawable>() {
                    // Returning false in both callbacks leaves Glide's normal handling in place,
                    // so the target still receives the image or the failure result.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

}
