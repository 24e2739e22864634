/*
 * Plain holder for a playlist's name, with no behavior of its own.
 */
package com.renrino.jukebox.models;

public class PlayList {
    public String name;
}
