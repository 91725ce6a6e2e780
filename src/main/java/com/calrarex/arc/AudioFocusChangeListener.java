/*
 * Tracks whether the app currently holds audio focus by following the focus-change callbacks it
 * receives from AudioManager.
 */
package com.calrarex.arc;

import android.media.AudioManager;

public class AudioFocusChangeListener
        implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Starts false and stays false until a gain is reported.
     */
    private boolean hasAudioFocus = false;

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasAudioFocus = false;
                break;
            // Any other code leaves the flag as it was.
            default:
                break;
        }
    }

    public boolean hasAudioFocus() {
        return hasAudioFocus;
    }
}
