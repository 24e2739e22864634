/*
 * Shows a track list in a RecyclerView in which each row has an icon, a title and a play button.
 * Only the play button reports taps to the optional listener, along with the position and track.
 * Every row uses the same track item layout, whatever the circular flag. The list is replaced
 * through add(), emptied through clear() and exposed through getItems().
 */
package com.renrino.jukebox.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.R;
import com.renrino.jukebox.models.Track;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class CustomTrackAdapter extends RecyclerView.Adapter<CustomTrackAdapter.HorizontalViewHolder> {

    private boolean circular;
    private ArrayList<Track> items;
    private IOnClickListener onClickListener;
    boolean fromSearch;
    public int currentTrack;

    /**
     * Holds the caller's list, not a copy, and sets no listener, so play taps do nothing.
     */
    public CustomTrackAdapter(ArrayList<Track> list) {
        items = list;
    }

    public CustomTrackAdapter(boolean circular) {
        this.circular = circular;
        items = new ArrayList<>();
    }

    public CustomTrackAdapter(boolean circular, IOnClickListener listener) {
        this.circular = circular;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    /**
     * Only stores the index; no rebinding happens here.
     */
    public void setCurrentTrack(int track) {
        currentTrack = track;
    }

    /**
     * The list is cleared first, so the argument must be a different list from the one held; the
     * caller must notify the RecyclerView.
     */
    public void add(ArrayList<Track> list) {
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
        View view = inflater.inflate(R.layout.track_recyle_item, parent, false);
        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Track track = items.get(position);
        // A bitmap takes precedence; without one, the resource id is shown.
        if (track.bitmap == null) {
            holder.image1.setImageResource(track.resID);
        } else {
            holder.image1.setImageBitmap(track.bitmap);
        }
        holder.textView.setText(track.name);
        // Only the play button gets a click handler; tapping the rest of the row does nothing
        // here.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v, position, track);
                }
            }
        });
    }

    public void loadImage(String url, ImageView imageView, int placeholder) {
        // Ion shows the given placeholder while the url loads; the completion callback is empty.
        Ion.with(imageView)
                .placeholder(placeholder)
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

    public ArrayList<Track> getItems() {
        // Returns the live list, so changes made through it change what the adapter shows.
        return items;
    }

    public class HorizontalViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView image1;
        TextView textView;
        ImageButton play;

        public HorizontalViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // The item layout must contain these three ids.
            image1 = itemView.findViewById(R.id.list_item_track_icon);
            textView = itemView.findViewById(R.id.list_title);
            play = itemView.findViewById(R.id.play);
        }
    }

    public interface IOnClickListener {
        void onClick(View view, int pos, Track track);
    }

}
