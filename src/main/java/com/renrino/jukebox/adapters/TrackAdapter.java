/*
 * Shows tracks in a RecyclerView as picture-and-title rows and can highlight the one now playing.
 * Three flags shape it: centerVertical, a public field, picks a third layout and turns on
 * highlighting; circular picks the round layout and, separately, whether the holder uses the
 * CircleImageView or the plain ImageView; fromSearch switches highlighting off. currentTrack holds
 * the position to highlight and is compared with each bound position. Taps on a whole row go to an
 * optional listener along with the position and track.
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
import com.renrino.jukebox.models.Track;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.HorizontalViewHolder> {

    private boolean circular;
    private ArrayList<Track> items;
    private IOnClickListener onClickListener;
    boolean fromSearch;
    /**
     * Read when holders are created, so it must be set before the list is first laid out for it to
     * affect the layout.
     */
    public boolean centerVertical;

    public int currentTrack;

    public TrackAdapter(ArrayList<Track> list) {
        items = list;
    }

    public TrackAdapter(boolean circular) {
        this.circular = circular;
        items = new ArrayList<>();
    }

    public TrackAdapter(boolean circular, IOnClickListener listener) {
        this.circular = circular;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    /**
     * currentTrack is a position in items, counted from 0, as it is compared with the bound
     * position.
     */
    public TrackAdapter(boolean circular, int currentTrack, IOnClickListener listener) {
        this.circular = circular;
        this.currentTrack = currentTrack;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    public TrackAdapter(boolean circular, boolean fromSearch, IOnClickListener listener) {
        this.circular = circular;
        this.fromSearch = fromSearch;
        items = new ArrayList<>();
        onClickListener = listener;
    }

    public TrackAdapter(boolean circular, ArrayList<Track> list) {
        this.circular = circular;
        items = list;
    }

    /**
     * Only stores the position; rows show the change once they are rebound, so the caller must
     * notify the adapter.
     */
    public void setCurrentTrack(int track) {
        currentTrack = track;
    }

    public void setOnClickListener(IOnClickListener listener) {
        onClickListener = listener;
    }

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

        View view = null;

        // centerVertical wins over circular for the layout, yet the holder still chooses its
        // picture field from circular, so with both set the third layout must hold a
        // CircleImageView as list_avatar.
        if (centerVertical)
            view = inflater.inflate(R.layout.horizontal_recyle_item2, parent, false);
        else if (circular)
            view = inflater.inflate(R.layout.horizontal_recyle_item, parent, false);
        else
            view = inflater.inflate(R.layout.horizontal_recyle_item1, parent, false);

        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Track track = items.get(position);
        // Both states are set explicitly because recycled views keep their old selected state;
        // with currentTrack 2, row 2 is selected and row 0, reused from a previously selected row,
        // is cleared. When highlighting is off, nothing is touched.
        if (centerVertical && !fromSearch) {
            if (position == currentTrack)
                holder.itemView.setSelected(true);
            else
                holder.itemView.setSelected(false);
        }
        if (circular) {
            // A bitmap takes precedence over the resource id.
            if (track.bitmap == null) {
                holder.image.setImageResource(track.resID);
            } else {
                holder.image.setImageBitmap(track.bitmap);
            }
        } else {
            if (track.bitmap == null) {
                holder.image1.setImageResource(track.resID);
            } else {
                holder.image1.setImageBitmap(track.bitmap);
            }
        }
        holder.textView.setText(track.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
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
        // Returns the live list, so edits made through it change the adapter's contents.
        return items;
    }

    public class HorizontalViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        CircleImageView image;
        ImageView image1;
        TextView textView;

        public HorizontalViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Only the field matching circular is looked up; the other stays null.
            if (circular)
                image = itemView.findViewById(R.id.list_avatar);
            else
                image1 = itemView.findViewById(R.id.list_avatar);
            textView = itemView.findViewById(R.id.list_title);
        }
    }

    public interface IOnClickListener {
        void onClick(View view, int pos, Track track);
    }

}
