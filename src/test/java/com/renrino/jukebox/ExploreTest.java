package com.renrino.jukebox;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.service.MusicPlaybackService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ExploreTest extends AppTestBase {
    @Test
    public void play() {
        DashboardActivity a = startLoggedIn("p@x.com");
        RecyclerView albums = a.findViewById(R.id.artist_list1);
        System.out.println("albums " + albums.getWidth() + "x" + albums.getHeight());
        row(albums, 0).performClick();
        RecyclerView tracks = a.findViewById(R.id.track_list1);
        View r = row(tracks, 1);
        r.findViewById(R.id.play).performClick();
        idle();
        waitFor("ready", () -> MusicPlaybackService.mPlayer != null && MusicPlaybackService.mPlayer.getDuration() > 0);
        System.out.println("url " + service.currentPlayingTrack.name + " dur " + MusicPlaybackService.mPlayer.getDuration());
        TextView title = a.findViewById(R.id.songTitle);
        TextView next = a.findViewById(R.id.bottom_next_indicator);
        TextView t2 = a.findViewById(R.id.time2);
        System.out.println("title " + title.getText() + " next " + next.getText() + " time2 " + t2.getText() + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
