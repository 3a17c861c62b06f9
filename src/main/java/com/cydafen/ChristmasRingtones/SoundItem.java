/*
 * Holds the display and playback state of one sound entry: picture resource and size, title, link,
 * list row, progress, and flags for playback and a like animation. All fields are public, so
 * callers change them directly.
 */
package com.cydafen.ChristmasRingtones;

import java.util.ArrayList;
import java.util.List;

import model.ProgressValue;

public class SoundItem {
    public int lastPage;
    public int pictureHeight;
    public int pictureRes;
    public String title;
    public String wikiLink;
    public int row;
    public boolean playing;
    public ProgressValue progress;
    public long stoppedAt;
    public int meterSoundId;
    public int pictureWidth;
    public boolean likeAnimating;

    /**
     * Raw lists, each instance getting its own empty one; their element types are not fixed here.
     */
    public List pendingDownloads = new ArrayList();
    public List savedPages = new ArrayList();
    public List ringtoneWindowPages = new ArrayList();

    /**
     * playing and likeAnimating always start false, and the given progress is wrapped in a
     * ProgressValue.
     */
    SoundItem(int pictureRes, int row, String title, String wikiLink, int pictureWidth, int pictureHeight, int progress, int lastPage) {
        this.pictureRes = pictureRes;
        this.row = row;
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
        this.title = title;
        this.wikiLink = wikiLink;
        this.playing = false;
        this.progress = new ProgressValue(progress, 0);
        this.stoppedAt = 0L;
        // Copies whatever GalleryController.lastPlayedId holds at construction; later changes to
        // it do not reach this item.
        this.meterSoundId = GalleryController.lastPlayedId;
        this.lastPage = lastPage;
        this.pendingDownloads.clear();
        this.savedPages.clear();
        this.ringtoneWindowPages.clear();
        this.likeAnimating = false;
    }
}
