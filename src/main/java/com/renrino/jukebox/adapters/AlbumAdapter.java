/*
 * Shows albums in a RecyclerView as an image plus title, and reports taps to an optional listener
 * along with the position and album. The circular flag, fixed at construction, decides whether
 * each holder looks up its picture as a CircleImageView or a plain ImageView, and onBindViewHolder
 * reads the same flag to pick which of those two fields to fill. A layout id passed to the
 * four-argument constructor replaces the default item layout. Contents are replaced wholesale
 * through add() or emptied through clear().
 */
package com.renrino.jukebox.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.R;
import com.renrino.jukebox.models.Album;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.HorizontalViewHolder> {

    private boolean circular;
    /**
     * -1 means no custom layout was given, and the default item layout is used.
     */
    private int layout = -1;
    private ArrayList<Album> items;
    private IOnAlbumClickListener onClickListener;

    /**
     * Keeps the caller's list itself, not a copy, and leaves circular false, so holders use the
     * plain ImageView.
     */
    public AlbumAdapter(ArrayList<Album> list) {
        items = list;
    }

    public AlbumAdapter(boolean circular) {
        this.circular = circular;
        items = new ArrayList<>();
    }

    public AlbumAdapter(boolean circular, IOnAlbumClickListener listener) {
        this.circular = circular;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    public AlbumAdapter(int layout, boolean circular, IOnAlbumClickListener listener) {
        this.layout = layout;
        this.circular = circular;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    public AlbumAdapter(boolean circular, ArrayList<Album> list) {
        this.circular = circular;
        items = list;
    }

    public void setOnClickListener(IOnAlbumClickListener listener) {
        onClickListener = listener;
    }

    /**
     * Replaces the contents; the argument must be a different list from the one held, since that
     * one is cleared first. Nothing here notifies the RecyclerView, so the caller must.
     */
    public void add(ArrayList<Album> list) {
        items.clear();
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
        if(layout == -1) {
            if (circular) {
                view = inflater.inflate(R.layout.vertical_recyle_item, parent, false);
            } else {
                view = inflater.inflate(R.layout.vertical_recyle_item, parent, false);
            }
        } else {
            // The custom layout must contain list_avatar, of the type that matches circular, plus
            // list_title, because the holder looks up both.
            view = inflater.inflate(layout, parent, false);
        }

        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Album album = items.get(position);
        if (circular) {
            // A bitmap, when present, wins over the resource id; otherwise resID is drawn.
            if (album.bitmap == null) {
                holder.image.setImageResource(album.resID);
            } else {
                holder.image.setImageBitmap(album.bitmap);
            }
        } else {
            if (album.bitmap == null) {
                holder.image1.setImageResource(album.resID);
            } else {
                holder.image1.setImageBitmap(album.bitmap);
            }
        }
        holder.textView.setText(album.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener is set.
                if (onClickListener != null)
                    onClickListener.onClick(v, position, album);
            }
        });
    }

    public void loadImage(String url, ImageView imageView, int placeholder) {
        // Ion shows ic_default while the url loads; the completion callback does nothing with the
        // result or the error.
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
            // Only one of image and image1 is set; the other stays null.
            if (circular)
                image = itemView.findViewById(R.id.list_avatar);
            else
                image1 = itemView.findViewById(R.id.list_avatar);
            textView = itemView.findViewById(R.id.list_title);
        }
    }

    public interface IOnAlbumClickListener {
        void onClick(View view, int pos, Album album);
    }

}
