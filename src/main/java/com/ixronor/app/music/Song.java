package com.ixronor.app.music;

/** One track of the music source. duration is in seconds; playUrl and lyric are filled by the player engine. */
public class Song {
    public String id = "";
    public String name = "";
    public String artist = "";
    public String album = "";
    public String coverUrl = "";
    public String playUrl = "";
    public String lyric = "";
    public int duration;

    public Song() {}
}
