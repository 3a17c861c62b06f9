package com.cydafen.ChristmasRingtones;

import java.util.ArrayList;
import java.util.List;

import model.ProgressValue;

/**
 * One ringtone entry in the gallery, with its download, playback and selection state.
 */
public class SoundItem {
    public int iconRes;
    public int lengthSeconds;
    public int ringtoneId;
    public String title;
    public String fileName;
    public int typeId;
    public boolean downloaded;
    public ProgressValue progress;
    public long lastUpdated;
    public int state;
    public int sizeBytes;
    public boolean selected;

    public List pendingTasks = new ArrayList();
    public List readyTasks = new ArrayList();
    public List failedTasks = new ArrayList();

    /**
     * downloaded and selected always start false, and the given progress is wrapped in a
     * ProgressValue.
     */
    SoundItem(int id, int type, String title, String fileName, int sizeBytes, int duration, int progress, int icon) {
        this.ringtoneId = id;
        this.typeId = type;
        this.sizeBytes = sizeBytes;
        this.lengthSeconds = duration;
        this.title = title;
        this.fileName = fileName;
        this.downloaded = false;
        this.progress = new ProgressValue(progress, 0);
        this.lastUpdated = 0L;
        // This copies GalleryController.lastPlayedId as it stands when the item is constructed.
        this.state = GalleryController.lastPlayedId;
        this.iconRes = icon;
        this.pendingTasks.clear();
        this.readyTasks.clear();
        this.failedTasks.clear();
        this.selected = false;
    }
}
