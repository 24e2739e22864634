/*
 * Checks how Track builds a stream URL from the stored email, and how parse1 and parse3 read
 * tracks from JSON.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;

import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.util.UserHelper;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Track's stream URL and how a track is read from a reply.
 */
public class TrackTest extends AppTestBase {

    @Test
    public void streamUrlEncodesTheEmailAndNameButKeepsQuestionMarks() {
        UserHelper.setEmail("a+b@example.com");
        // The email and name are form-encoded: '+' becomes %2B, '@' becomes %40, '&' becomes %26
        // and a space becomes '+', but '?' is kept. An empty last argument falls back to
        // HttpConfig.STREAM_BASE_URL, and a non-empty one replaces it.
        assertEquals(HttpConfig.STREAM_BASE_URL + "streaming/server/a%2Bb%40example.com/123/SESSION/7/Rock+%26+Roll?.mp3",
                Track.getEncodedUrl("123", "SESSION", "Rock & Roll?", "7", ""));
        assertEquals("https://other.example/streaming/server/a%2Bb%40example.com/1/S/2/x.mp3",
                Track.getEncodedUrl("1", "S", "x", "2", "https://other.example/"));
    }

    @Test
    public void titlesLoseMp3AndTheImageComesFromTheAlbumOrTheBandLogo() throws Exception {
        Track onAlbum = Track.parse1(new JSONObject(
                "{\"id\":\"5\",\"title\":\"Fieldnotes.mp3\",\"albumid\":\"2\",\"bandid\":\"1\",\"image\":\"get-album-coverart.jsp?id=2\"}"), null, 7);
        // String ids are read as ints, and the title loses its .mp3 ending.
        assertEquals(5, onAlbum.id);
        assertEquals(2, onAlbum.albumId);
        assertEquals("Fieldnotes", onAlbum.name);
        assertEquals("get-album-coverart.jsp?id=2", onAlbum.imageUrl);

        Track single = Track.parse1(new JSONObject(
                "{\"id\":\"13\",\"name\":\"mp3 Reel.mp3.mp3\",\"albumid\":\"0\",\"bandid\":\"4\"}"), null, 7);
        assertEquals(0, single.albumId);
        // Only one trailing .mp3 is removed and the leading mp3 stays; name is read when there is
        // no title.
        assertEquals("mp3 Reel.mp3", single.name);
        // With albumid 0 and no image, the address is built from the band id, and resID is the
        // default drawable.
        assertEquals("http://www.jukebox-site.example/getJukeboxImage3.jsp?id=4", single.imageUrl);
        assertEquals(R.drawable.ic_default, single.resID);

        // A cover track's image address is complete as it stands.
        Track cover = Track.parse3(new JSONObject("{\"id\":\"2\",\"name\":\"River Stones\"}"), null, 6);
        assertEquals("River Stones", cover.name);
        // The cover bitmap loads in the background, so the test waits for it.
        waitFor("the cover", () -> cover.bitmap != null);
    }
}
