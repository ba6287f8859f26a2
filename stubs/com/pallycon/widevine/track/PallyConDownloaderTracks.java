package com.pallycon.widevine.track;

import java.util.ArrayList;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): the tracks of a content,
 * by kind.
 */
public class PallyConDownloaderTracks {
    private final ArrayList<VideoTrackInfo> video = new ArrayList<>();
    private final ArrayList<AudioTrackInfo> audio = new ArrayList<>();
    private final ArrayList<TextTrackInfo> text = new ArrayList<>();

    public ArrayList<VideoTrackInfo> getVideo() { return video; }

    public ArrayList<AudioTrackInfo> getAudio() { return audio; }

    public ArrayList<TextTrackInfo> getText() { return text; }
}
