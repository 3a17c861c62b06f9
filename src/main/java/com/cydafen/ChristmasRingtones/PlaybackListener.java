/*
 * Callback that VorbisPlayer posts to the UI thread when playback ends unstopped.
 */
package com.cydafen.ChristmasRingtones;

interface PlaybackListener {
    public void onPlaybackComplete();
}
