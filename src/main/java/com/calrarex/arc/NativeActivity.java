/*
 * Starts a game in native code as soon as the activity is created, after requesting music-stream
 * audio focus. Native code calls back through processCommand to show a toast or close the
 * activity; any other command is only logged as an error.
 */
package com.calrarex.arc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class NativeActivity extends Activity {

    private static final String TAG = "NativeActivity";

    public String romPath;
    public String UserID;
    public String GameID;

    /**
     * Static, so the value lasts for the whole process; the tests reset it to false before each
     * case.
     */
    public static boolean is_copy = false;

    public native void startGame(String romPath);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(new AudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // romPath is read at creation and is never assigned in this class, so it has to be set
        // before this line runs.
        startGame(romPath);
    }

    public void processCommand(String command, String params) {
        // command must not be null, since equals is called on it; params can be null.
        if (command.equals("toast")) {
            Toast.makeText(this, params, Toast.LENGTH_SHORT).show();
        } else if (command.equals("finish")) {
            finish();
        } else {
            Log.e(TAG, "Unsupported command " + command + " , param: " + params);
        }
    }
}
