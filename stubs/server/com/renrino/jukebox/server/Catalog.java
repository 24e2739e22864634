package com.renrino.jukebox.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The stand-in server's catalog of artists, albums and tracks, read once from a '|'-separated
 * text file (format in the header of stubs/catalog.txt), plus the XML shapes the app parses.
 * Immutable after load, so it is safe to share between request threads.
 */
final class Catalog {

    static final class Artist {
        final long id;
        final String name, image, state, genre, city;
        final boolean check1two;

        Artist(String[] f) {
            id = Long.parseLong(f[1]);
            name = f[2];
            image = f[3];
            state = f[4];
            genre = f[5];
            city = f[6];
            check1two = Boolean.parseBoolean(f[7]);
        }
    }

    static final class Album {
        final long id, bandId;
        final String title;

        Album(String[] f) {
            id = Long.parseLong(f[1]);
            title = f[2];
            bandId = Long.parseLong(f[3]);
        }
    }

    static final class Track {
        final long id, albumId, bandId;
        final String title;
        final int seconds;

        Track(String[] f) {
            id = Long.parseLong(f[1]);
            title = f[2];
            albumId = Long.parseLong(f[3]);
            bandId = Long.parseLong(f[4]);
            seconds = Integer.parseInt(f[5]);
        }
    }

    final Map<Long, Artist> artists = new LinkedHashMap<>(); // file order = oldest first
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Track> tracks = new LinkedHashMap<>();

    static Catalog load(Path file) throws IOException {
        Catalog c = new Catalog();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            String[] f = line.split("\\|", -1);
            try {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (f[0].equals("artist") && f.length == 8) {
                    c.artists.put(Long.parseLong(f[1]), new Artist(f));
                } else if (f[0].equals("album") && f.length == 4 && c.artists.containsKey(Long.parseLong(f[3]))) {
                    c.albums.put(Long.parseLong(f[1]), new Album(f));
                } else if (f[0].equals("track") && f.length == 6 && c.fits(new Track(f))) {
                    c.tracks.put(Long.parseLong(f[1]), new Track(f));
                } else {
                    throw new IllegalArgumentException("bad record (wrong field count, or band/album not defined above)");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + (i + 1) + ": " + e.getMessage() + ": " + line, e);
            }
        }
        return c;
    }

    /** A track needs a known band, and album id 0 or a known album of that same band. */
    private boolean fits(Track t) {
        Album a = albums.get(t.albumId);
        return artists.containsKey(t.bandId) && (t.albumId == 0 || (a != null && a.bandId == t.bandId));
    }

    /** With check1twoOnly, only bands flagged check1two (and their albums and tracks) are visible. */
    boolean visible(long bandId, boolean check1twoOnly) {
        Artist a = artists.get(bandId);
        return a != null && (!check1twoOnly || a.check1two);
    }

    // ---- queries; every list keeps file order; bandId/albumId < 0 and term == null mean "any" ----

    List<Artist> artists(boolean c12, String term) {
        return artists.values().stream().filter(a -> visible(a.id, c12) && matches(a.name, term))
                .collect(Collectors.toList());
    }

    List<Album> albums(boolean c12, long bandId, String term) {
        return albums.values().stream().filter(a -> visible(a.bandId, c12)
                && (bandId < 0 || a.bandId == bandId) && matches(a.title, term)).collect(Collectors.toList());
    }

    List<Track> tracks(boolean c12, long bandId, long albumId, String term) {
        return tracks.values().stream().filter(t -> visible(t.bandId, c12) && (bandId < 0 || t.bandId == bandId)
                && (albumId < 0 || t.albumId == albumId) && matches(t.title, term)).collect(Collectors.toList());
    }

    /** Case-insensitive substring; null means "no filter", a blank search term matches nothing. */
    private static boolean matches(String text, String term) {
        if (term == null) {
            return true;
        }
        String t = term.trim().toLowerCase(Locale.ROOT);
        return !t.isEmpty() && text.toLowerCase(Locale.ROOT).contains(t);
    }

    static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    // ---- XML shapes read by the app's parsers (XmlToJson, then org.json) ----

    /** root="bands", item="band" (recently added: full=true) or root="artists", item="artist". */
    static String artistsXml(String root, String item, List<Artist> list, boolean full) {
        StringBuilder sb = new StringBuilder();
        for (Artist a : list) {
            sb.append(full ? element(item, "id", a.id, "name", a.name, "image", a.image, "state", a.state,
                    "genre", a.genre, "city", a.city) : element(item, "id", a.id, "name", a.name));
        }
        return wrap(root, sb);
    }

    static String albumsXml(List<Album> list) {
        StringBuilder sb = new StringBuilder();
        for (Album a : list) {
            sb.append(element("album", "id", a.id, "title", a.title));
        }
        return wrap("albums", sb);
    }

    /** image is relative to the REST base: the album cover, or the band image for album id 0. */
    static String tracksXml(List<Track> list) {
        StringBuilder sb = new StringBuilder();
        for (Track t : list) {
            String image = t.albumId > 0 ? "get-album-coverart.jsp?id=" + t.albumId : "get-band-image.jsp?id=" + t.bandId;
            sb.append(element("track", "id", t.id, "title", t.title, "albumid", t.albumId, "bandid", t.bandId, "image", image));
        }
        return wrap("tracks", sb);
    }

    /** The root element around the items, or the empty root ({@code <root/>}) when there are none. */
    static String wrap(String root, CharSequence items) {
        return items.length() == 0 ? "<" + root + "/>" : "<" + root + ">" + items + "</" + root + ">";
    }

    /** {@code element("album", "id", 3, "title", "X")} gives {@code <album><id>3</id><title>X</title></album>}. */
    static String element(String name, Object... childNamesAndValues) {
        StringBuilder sb = new StringBuilder("<" + name + ">");
        for (int i = 0; i < childNamesAndValues.length; i += 2) {
            Object child = childNamesAndValues[i];
            sb.append('<').append(child).append('>').append(escape(String.valueOf(childNamesAndValues[i + 1])))
                    .append("</").append(child).append('>');
        }
        return sb.append("</").append(name).append('>').toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
