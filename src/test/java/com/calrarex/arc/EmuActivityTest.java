/*
 * Robolectric tests for EmuActivity's launch path and its static file helpers. Before each test, a
 * new "sd" folder in a temporary directory becomes mounted external storage, and the static
 * NativeActivity.is_copy and EmuActivity.index are reset. The launch helper builds the activity
 * with an optional jsonData extra. Each test checks one of these: saved states moved into
 * PSP/PPSSPP_STATE, cheats merged into PSP/Cheats, the default rom path, asset copying, native
 * commands, audio focus tracking, folder copying, and directory creation.
 */
package com.calrarex.arc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File sd;

    @Before
    public void setUp() throws IOException {
        sd = tmp.newFolder("sd");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        // Statics persist between tests run in the same process, so without this reset one test's
        // copy or slot index would leak into the next.
        NativeActivity.is_copy = false;
        EmuActivity.index = 0;
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static EmuActivity launch(String jsonData) {
        Intent intent = new Intent();
        // With null the extra is left out entirely, which is the case where another app passes
        // nothing.
        if (jsonData != null) {
            intent.putExtra("jsonData", jsonData);
        }
        // setup() takes the activity through create, start and resume, so onCreate and the native
        // start run inside launch.
        return Robolectric.buildActivity(EmuActivity.class, intent).setup().get();
    }

    @Test
    public void launchMovesStatesConvertsCheatsAndHandsRomPathToCore() throws IOException {
        String romPath = new File(sd, "roms/cave/cave.iso").getPath();
        write(new File(sd, "papa91/psp/cave/cave.ppst"), "state");
        write(new File(sd, "papa91/psp/cave/cave.ppst.png"), "shot");
        write(new File(romPath + ".ini"), "cheat \"Inf HP\"\ndefault 0\n1, \"0x1 0x2\"\n");
        write(new File(sd, "papa91/psp/cave.iso/editCheat.json"), "[{\"name\":\"Gold\",\"vaule\":\"0x3\",\"isGS\":true}]");

        launch("{\"romPath\":\"" + romPath + "\",\"userID\":\"u1\",\"gameID\":\"g1\"}");

        // The state in papa91/psp/cave goes to free slot 0 as cave_0.ppst, and its .ppst.png
        // screenshot becomes cave_0.jpg.
        assertEquals("state", read(new File(sd, "PSP/PPSSPP_STATE/cave_0.ppst")));
        assertEquals("shot", read(new File(sd, "PSP/PPSSPP_STATE/cave_0.jpg")));
        // The .ini cheat has default 0, so it becomes _C0. The JSON entry has isGS true, so it
        // becomes _C1. The lines are joined by newlines with none at the end.
        assertEquals("_C0 Inf HP\n_L 0x1 0x2\n_C1 Gold\n_L 0x3", read(new File(sd, "PSP/Cheats/cave.iso.ini")));
        assertEquals(romPath, ShadowToast.getTextOfLatestToast());

        // With storage unmounted and no extra, the launch falls back to the fixed default path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch(null);
        assertEquals("/mnt/sdcard/PSP/GAME/cavestory", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithoutUsableRomPathUsesDefault() {
        // A missing extra and text that is not JSON both end at the default path.
        for (String jsonData : new String[]{null, "not json"}) {
            launch(jsonData);
            assertEquals("/mnt/sdcard/PSP/GAME/cavestory", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void convertJoinsBothSourcesAndDropsNotes() throws IOException {
        File ini = write(tmp.newFile("rom.ini"), "cheat \"Inf HP（only stage 1）\"\ndefault 0\n1, \"0x1\"\n"
                + "cheat \"Max MP\"\ndefault 1\n1, \"0x2\"\n");
        File json = write(tmp.newFile("editCheat.json"), "[{\"name\":\"A\",\"vaule\":\"0x3\",\"isGS\":true},"
                + "{\"name\":\"B\",\"vaule\":\"0x4\",\"isGS\":false}]");
        File out = new File(tmp.getRoot(), "out.ini");
        EmuActivity.convert(ini.getPath(), json.getPath(), out.getPath());
        assertEquals("_C0 Inf HP\n_L 0x1\n_C1 Max MP\n_L 0x2\n_C1 A\n_L 0x3\n_C0 B\n_L 0x4", read(out));

        File none = new File(tmp.getRoot(), "none.ini");
        // With neither input file present, convert still creates the output file, and it is empty.
        EmuActivity.convert(tmp.getRoot() + "/missing.ini", tmp.getRoot() + "/missing.json", none.getPath());
        assertEquals("", read(none));
    }

    @Test
    public void copystateMovesStatesAfterTakenSlotsOncePerProcess() throws IOException {
        File game = new File(sd, "papa91/psp/cave");
        // Slot 0 is already taken, so the moved state has to land in slot 1.
        write(new File(sd, "PSP/PPSSPP_STATE/cave_0.ppst"), "taken");
        write(new File(game, "cave.ppst"), "state");
        write(new File(game, "cave.ppst.png"), "shot");
        // None of these match the game name with .ppst or .ppst.png, so they must stay where they
        // are.
        File[] stay = {write(new File(game, "cave.ini"), ""), write(new File(game, "cave.xml"), ""),
                write(new File(game, "other.ppst"), "")};

        EmuActivity.copystate(game.getPath(), "cave");
        assertEquals("state", read(new File(sd, "PSP/PPSSPP_STATE/cave_1.ppst")));
        assertEquals("shot", read(new File(sd, "PSP/PPSSPP_STATE/cave_1.jpg")));
        for (File file : stay) {
            assertTrue(file.getName(), file.exists());
        }

        // The second call in the same process leaves the newly written file in place.
        write(new File(game, "cave.sav"), "later");
        EmuActivity.copystate(game.getPath(), "cave");
        assertTrue(new File(game, "cave.sav").exists());
    }

    @Test
    public void createResFileCopiesAlwaysOrWhereSizeDiffers() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String[] res = {"loading_tips1.png", "loading_tips2.png"};
        String dir = tmp.getRoot() + "/game/";
        // With true every resource is copied, and a bios folder is created under the target
        // directory.
        EmuActivity.createResFile(context, dir, res, true);
        assertTrue(new File(dir + "bios").isDirectory());
        byte[] asset = Files.readAllBytes(new File("src/main/assets/loading_tips1.png").toPath());
        assertArrayEquals(asset, Files.readAllBytes(new File(dir + res[0]).toPath()));
        assertTrue(new File(dir + res[1]).exists());

        // A file with the same size as the asset is kept when the flag is false. A file of a
        // different size is overwritten from the asset.
        byte[] sameSize = new byte[asset.length];
        Files.write(new File(dir + res[0]).toPath(), sameSize);
        write(new File(dir + res[1]), "other size");
        EmuActivity.createResFile(context, dir, res, false);
        assertArrayEquals(sameSize, Files.readAllBytes(new File(dir + res[0]).toPath()));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + res[1]).toPath()),
                Files.readAllBytes(new File(dir + res[1]).toPath()));
    }

    @Test
    public void postCommandRunsToastAndFinish() {
        EmuActivity activity = launch(null);
        activity.postCommand("toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        activity.postCommand("finish", "");
        // finish() only marks the activity as finishing, which isFinishing reports.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredListenerFollowsAudioFocus() {
        EmuActivity activity = launch(null);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one onCreate passed to the AudioManager, taken from the shadow's
        // last focus request.
        AudioFocusChangeListener listener =
                (AudioFocusChangeListener) Shadows.shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // Each kind of loss must clear the focus that a preceding AUDIOFOCUS_GAIN set.
        for (int loss : new int[]{AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS}) {
            listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(listener.hasAudioFocus());
            listener.onAudioFocusChange(loss);
            assertFalse(String.valueOf(loss), listener.hasAudioFocus());
        }
        // After the last loss, AUDIOFOCUS_GAIN_TRANSIENT does not bring focus back.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertFalse(listener.hasAudioFocus());
    }

    @Test
    public void copyFolderWithSelfCopiesTree() throws IOException {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "a");
        write(new File(src, "sub/b.txt"), "b");
        // The source folder itself is recreated under des, so its files appear under des/src,
        // subfolders included.
        EmuActivity.copyFolderWithSelf(src.getPath(), tmp.getRoot() + "/des");
        assertEquals("a", read(new File(tmp.getRoot(), "des/src/a.txt")));
        assertEquals("b", read(new File(tmp.getRoot(), "des/src/sub/b.txt")));
    }

    @Test
    public void createDirMakesParentsOnlyOnce() {
        String dir = tmp.getRoot() + "/a/b/";
        assertTrue(EmuActivity.createDir(dir));
        assertTrue(new File(dir).isDirectory());
        // The second call returns false because the directory already exists.
        assertFalse(EmuActivity.createDir(dir));
    }
}
