/*
 * Lists artists in a RecyclerView as a picture and name, and passes taps to an optional listener
 * along with the position and artist. Pictures come from each artist's imageUrl through
 * GlideLoader, with resID handed along as the resource image. The circular flag picks both the
 * item layout and whether the holder's picture field is the CircleImageView or the plain
 * ImageView, and binding reads the same flag. Contents are replaced with add() or emptied with
 * clear().
 */
package com.renrino.jukebox.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.R;
import com.renrino.jukebox.models.Artist;
import com.renrino.jukebox.util.GlideLoader;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.HorizontalViewHolder> {

    private boolean circular;
    private ArrayList<Artist> items;
    private IOnClickListener onClickListener;

    /**
     * Holds the caller's list itself and leaves circular false, so the second layout and image1
     * are used.
     */
    public ArtistAdapter(ArrayList<Artist> list) {
        items = list;
    }

    public ArtistAdapter(boolean circular) {
        this.circular = circular;
        items = new ArrayList<>();
    }

    public ArtistAdapter(boolean circular, IOnClickListener listener) {
        this.circular = circular;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    public ArtistAdapter(boolean circular, ArrayList<Artist> list) {
        this.circular = circular;
        items = list;
    }

    public void setOnClickListener(IOnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * clear() runs first, so the argument must not be the adapter's own list; the RecyclerView is
     * not notified here.
     */
    public void add(ArrayList<Artist> list) {
        clear();
        items.addAll(list);
    }

    public void clear() {
        items.clear();
    }

    @NonNull
    @Override
    public HorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = null;
        // Both layouts must hold list_avatar and list_title; the circular one must hold a
        // CircleImageView, because the holder assigns list_avatar to that type when circular is
        // true.
        if (circular) {
            view = inflater.inflate(R.layout.horizontal_recyle_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.horizontal_recyle_item1, parent, false);
        }

        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Artist artist = items.get(position);
        if (circular) {
            // Passes the holder field that matches circular, since the other one is null.
            loadImage(holder.image, artist.imageUrl, artist.resID);
        } else {
            loadImage(holder.image1, artist.imageUrl, artist.resID);
        }
        holder.textView.setText(artist.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v, position, artist);
                }
            }
        });
    }

    private void loadImage(ImageView image1, String url, int resourceId) {
        // Argument order here is view, url, resource; the public overload below takes the url
        // first, so the two are told apart by their parameter types.
        GlideLoader.loadImage(image1, url, resourceId);
    }

    private void loadImage22(ImageView image1, String url, int resourceId) {
        Picasso picasso = new Picasso.Builder(image1.getContext()).listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                e.printStackTrace();
                if (e instanceof SSLHandshakeException) {
                    String u = url.replace("https://", "http://");
                    loadImage22(image1, u, resourceId);
                }
            }
        }).build();
        picasso.load(url)
                .placeholder(resourceId)
                .resize(250, 250)
                .into(image1);
    }

    private void loadImage1(ImageView image1, String url, int resourceId) {
        // Uses Picasso's shared instance, showing resourceId until the download arrives and
        // scaling the result to 250 by 250 pixels.
        Picasso.get()
                .load(url)
                .placeholder(resourceId)
                .resize(250, 250)
                .into(image1);
    }

    public void loadImage(String url, ImageView imageView, int placeholder) {
        // Ion puts ic_default in the view while the url loads; the completion callback is empty.
        Ion.with(imageView)
                .placeholder(R.drawable.ic_default)
                .load(url)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HorizontalViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        CircleImageView image;
        ImageView image1;
        TextView textView;

        public HorizontalViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Only the field matching circular is set.
            if (circular)
                image = itemView.findViewById(R.id.list_avatar);
            else
                image1 = itemView.findViewById(R.id.list_avatar);
            textView = itemView.findViewById(R.id.list_title);
        }
    }

    public interface IOnClickListener {
        void onClick(View view, int pos, Artist artist);
    }

}
