/*
 * Prepares external storage before handing control to the native emulator activity. The native
 * library is loaded once, when the class loads, and the outcome is recorded in static flags.
 * onCreate then moves an older storage tree into place and reads the launch intent's JSON extra to
 * pick the game path. It also moves matching save states into the state folder, copies loading
 * images from the assets and builds a cheat .ini from two older cheat sources. If the library did
 * not load, onCreate shows an error and exits instead of calling the parent onCreate.
 */
package com.calrarex.arc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class EmuActivity extends NativeActivity {

    private static final String TAG = "PpssppActivity";

    /**
     * Set when the device's primary ABI is armeabi; in that case no library load is attempted.
     */
    private static boolean m_hasUnsupportedABI = false;
    /**
     * Set when loadLibrary throws UnsatisfiedLinkError; either flag makes onCreate show an error
     * and end the process.
     */
    private static boolean m_hasNoNativeBinary = false;

    public static final String SHORTCUT_EXTRA_KEY = "org.ppsspp.ppsspp.Shortcuts";

    /**
     * True only after the native library has loaded without error.
     */
    public static boolean libraryLoaded = false;

    /**
     * Called from the static initializer, so it runs once at class load, before any instance's
     * onCreate reads the flags.
     */
    public static void CheckABIAndLoadLibrary() {
        if (android.os.Build.CPU_ABI.equals("armeabi")) {
            m_hasUnsupportedABI = true;
        } else {
            try {
                // Try to load the PSP emulator.
                System.loadLibrary("ppsspp_jni");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "LoadLibrary failed, UnsatifiedLinkError: " + e.toString());
                m_hasNoNativeBinary = true;
            }
        }
    }

    static {
        CheckABIAndLoadLibrary();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        File newPath = new File(getSDPath() + "/PSP");
        File oldPath = new File(getSDPath() + "/papa91/psp/PSP");
        // The time is read before the rename because the old path no longer exists afterwards; it
        // is reapplied so the moved tree keeps its original modification time.
        long time = oldPath.lastModified();
        // A missing source is only logged; renameTo then returns false and the failure branch logs
        // again.
        if (!oldPath.exists()) {
            Log.e("", "renameTo's oldFile no exists");
        }
        boolean renamed = oldPath.renameTo(newPath);
        if (renamed) {
            newPath.setLastModified(time);
            Log.e("", "renameTo suc : " + newPath + "--- " + oldPath + " time :" + time);
        } else {
            Log.e("", "renameTo fail : " + newPath + "--- " + oldPath + " time :" + time);
        }
        // Fixed default game path, used when there is no intent, no jsonData extra, or an empty
        // romPath key.
        romPath = "/mnt/sdcard/PSP/GAME/cavestory";
        Intent intent = getIntent();
        if (null != intent) {
            String jstring = intent.getStringExtra("jsonData");
            Log.d("psp", "jsonData" + jstring);
            if (null != jstring) {
                try {
                    // MyJson's getters fall back to the empty default on missing keys, so only
                    // malformed JSON in the constructor reaches the catch below.
                    MyJson json = new MyJson(jstring);
                    String path = json.getString("romPath", "");
                    UserID = json.getString("userID", "");
                    GameID = json.getString("gameID", "");
                    if (null == path || path.isEmpty()) {
                        romPath = "/mnt/sdcard/PSP/GAME/cavestory";
                    } else {
                        romPath = path;
                        // Takes the name of the directory holding the ROM: for
                        // /sd/PSP/GAME/Foo/EBOOT.PBP, name1 is /sd/PSP/GAME/Foo and name is Foo.
                        // path needs at least one slash, since substring throws on -1 and only
                        // JSONException is caught.
                        String name1 = romPath.substring(0, romPath.lastIndexOf("/"));
                        String name = name1.substring(name1.lastIndexOf("/") + 1, name1.length());
                        Log.e("psp", "papa91--->" + name);
                        String pspPath = getSDPath() + "/papa91/psp/" + name;
                        // The state directory has to exist before copystate renames files into it.
                        createDir(getSDPath() + "/PSP/PPSSPP_STATE/");
                        copystate(pspPath, name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            romPath = "/mnt/sdcard/PSP/GAME/cavestory";
        }
        // These assets are rewritten on every launch because alwaysCopy is true.
        String res[] = {"loading_tips1.png", "loading_tips2.png", "loading_tips3.png"};
        createResFile(getBaseContext(), "/mnt/sdcard/PSP/GAME/", res, true);
        createDir(getSDPath() + "/PSP/Cheats/");
        String s1 = romPath + ".ini";
        // name2 keeps its leading slash: for romPath /x/GAME/Foo it is /Foo, which gives
        // root/PSP/Cheats/Foo.ini and an editCheat.json under the older per-game directory Foo.
        String name2 = romPath.substring(romPath.lastIndexOf("/"), romPath.length());
        String s2 = getSDPath() + "/papa91/psp" + name2 + "/editCheat.json";
        String s3 = getSDPath() + "/PSP/Cheats" + name2 + ".ini";
        File checkfile = new File(s3);
        // The cheat .ini is built only when it is absent, so an existing file, edited or not, is
        // never regenerated here.
        if (!checkfile.exists()) {
            Log.e("", String.format("s1 : %s s2 : %s s3 : %s", s1, s2, s3));
            convert(s1, s2, s3);
        }
        if (m_hasUnsupportedABI || m_hasNoNativeBinary) {
            // The dialog is built on a new thread that prepares its own Looper, because a dialog
            // needs a Looper on the thread that creates it.
            new Thread() {
                public void run() {
                    Looper.prepare();
                    AlertDialog.Builder alert = new AlertDialog.Builder(EmuActivity.this);
                    if (m_hasUnsupportedABI) {
                        alert.setMessage(android.os.Build.CPU_ABI + " target is not supported.")
                                .setTitle("Error starting PPSSPP").create().show();
                    } else {
                        alert.setMessage("The native part of PPSSPP for ABI " + android.os.Build.CPU_ABI +
                                " is missing. Try downloading an official build?")
                                .setTitle("Error starting PPSSPP").create().show();
                    }
                    Looper.loop();
                }
            }.start();
            // The main thread waits about three seconds so the message can be read, then ends the
            // process.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // super.onCreate is never reached on this path, so the native side does not start.
            System.exit(-1);
        } else {
            super.onCreate(savedInstanceState);
        }


    }


    /**
     * Next state slot number. It is static, so it carries over between copystate calls and only
     * ever grows.
     */
    static int index = 0;

    /**
     * Only the modification time is carried from strSrc to strDes; no file contents are written.
     */
    static void copyFolderReserveTime(String strSrc, String strDes) {
        File srcFile = new File(strSrc);
        long srcTime = srcFile.lastModified();
        File desFile = new File(strDes);
        if (desFile.setLastModified(srcTime)) {
            Log.e("psp", "setLastModified-->" + desFile.lastModified());
        } else {
            Log.e("psp", "setLastModified-->  fail");
        }
    }

    /**
     * Moves the file by renaming it to desPath, then reapplies the source time read beforehand.
     * The ppst flag is not used. A failed rename is not reported, and setLastModified then targets
     * a path that does not exist.
     */
    static void copyforfile(String srcPath, String desPath, boolean ppst) {
        File destPath = new File(desPath);
        File suPath = new File(srcPath);
        long suDate = suPath.lastModified();
        suPath.renameTo(destPath);
        destPath.setLastModified(suDate);
    }

    /**
     * is_copy is set on entry, so the body runs only while that flag is false. Each non-directory
     * in srcPath whose base name equals gameName, except .xml and .ini files, is moved into the
     * state folder as gameName_N.ppst.
     */
    static void copystate(String srcPath, String gameName) {

        if (is_copy == false) {
            is_copy = true;
            File f = new File(srcPath);
            if (!f.exists()) {
                return;
            } else {
                File[] files = f.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (!file.isDirectory() && file.getName().contains(".")) {
                        String path = file.getAbsolutePath();
                        String fileName = file.getName();
                        // str is the final extension including its dot, for example .ini for
                        // Foo.ini.
                        String str = path.substring(path.lastIndexOf("."), path.length());
                        if (str.equals(".xml") || str.equals(".ini")) {
                            continue;
                        }
                        // Only the last extension is dropped, so the state file Foo.0 has the base
                        // name Foo and is taken when gameName is Foo.
                        String name = fileName.substring(0, fileName.lastIndexOf("."));
                        if (name.equals(gameName)) {

                            File tempA = new File(getSDPath() + "/PSP/PPSSPP_STATE/" + gameName + "_" + String.valueOf(index) + ".ppst");
                            // Skips slot numbers that are already taken: if Foo_0.ppst exists and
                            // Foo_1.ppst does not, index becomes 1.
                            while (tempA.exists()) {
                                index++;
                                tempA = new File(getSDPath() + "/PSP/PPSSPP_STATE/" + gameName + "_" + String.valueOf(index) + ".ppst");
                            }
                            //*.ppst
                            copyforfile(path, getSDPath() + "/PSP/PPSSPP_STATE/" + gameName + "_" + String.valueOf(index) + ".ppst", true);
                            //*.jpg


                            for (File tempFile : files) {
                                if (tempFile.isDirectory() || !tempFile.getName().contains(".")) {
                                } else {
                                    String tempPath = tempFile.getAbsolutePath();

                                    String fileName1 = tempFile.getName();
                                    String name1 = fileName1.substring(0, fileName1.lastIndexOf("."));
                                    String str1 = tempPath.substring(tempPath.lastIndexOf("."), tempPath.length());
                                    // Screenshots are matched by the state's full file name plus
                                    // an image extension, so state Foo.0 pairs with Foo.0.png or
                                    // Foo.0.jpg. Either one is renamed to gameName_N with a .jpg
                                    // extension.
                                    if (str1.equals(".png")) {
                                        if (fileName.equals(name1)) {
                                            copyforfile(tempPath, getSDPath() + "/PSP/PPSSPP_STATE/" + gameName + "_" + String.valueOf(index) + ".jpg", false);
                                        }

                                    } else if (str1.equals(".jpg")) {
                                        if (fileName.equals(name1)) {
                                            copyforfile(tempPath, getSDPath() + "/PSP/PPSSPP_STATE/" + gameName + "_" + String.valueOf(index) + ".jpg", false);
                                        }
                                    }
                                }
                            }
                            // Moves past the slot just used, so the next matching state in this
                            // directory gets a new number.
                            index++;
                        }
                    }
                }
            }

        }

    }

    /**
     * Builds a cheat .ini from two optional sources, in order: a text cheat file at
     * originFilePath1, then a JSON cheat list at originFilePath2. Each cheat becomes a _C line
     * with a flag and title, followed by _L code lines. The result is trimmed and written as
     * UTF-8, so an empty file is created when neither source exists. IOExceptions are printed, and
     * the finally block closes any stream left open.
     */
    public static void convert(String originFilePath1, String originFilePath2, String destinationFilePath) {
        final String TITLE_LEADER = "_C";
        final String CODE_LEADER = "_L ";
        final String DETAILS = "（";
        final String default0 = "0";
        final String default1 = "1";
        final String LINEFEED = "\n";
        final String ENCODE = "UTF-8";
        String line = null;
        String title = null;
        StringBuilder parsed = new StringBuilder();
        BufferedReader input = null;
        PrintWriter output = null;
        try {
            File file1 = new File(originFilePath1);
            File file2 = new File(originFilePath2);
            Pattern titlePatternm = Pattern.compile("cheat\\s*?\"([^\"]*?)\"");
            Pattern cheatPatternm = Pattern.compile("[0-1][^,]*?,\\s+?\"([^\"]*?)\"");
            Pattern cheatsPatternm = Pattern.compile("\\[([^\\]]*?)\\]");
            Pattern cheatsPatternm2 = Pattern.compile("\\{([^\\}]*?)\\}");
            Pattern cheatPatternm2 = Pattern.compile("\"name\":\"([^\"]*?)\"\\s*?,\\s*?\"vaule\":\"([^\"]*?)\"\\s*?,\\s*?\"isGS\":(.*)");
            if (file1.exists()) {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(originFilePath1)), ENCODE));
                while ((line = input.readLine()) != null) {
                    line = line.trim();
                    // A title line has cheat at its start or one character in. The title it sets
                    // is used by the default lines that follow; a default line seen before any
                    // title appends the text null.
                    if (line.matches(".?cheat.*?")) {  //防止将辅助行解析成金手指
                        int i = line.indexOf(DETAILS);
                        if (i > 0) {  //去掉单曲金手指标题中后面的描述
                            line = line.substring(0, i) + "\"";
                        }
                        Matcher jsonMatcher = titlePatternm.matcher(line);
                        if (jsonMatcher.find()) {
                            title = jsonMatcher.group(1);
                        }
                    } else if (line.startsWith("default")) {
                        // default followed by whitespace and 0 gives _C0, and any other default
                        // line gives _C1: cheat "Max HP" then default 0 yields _C0 Max HP.
                        parsed.append(TITLE_LEADER).append(line.matches("default\\s+0") ? default0 : default1).append(' ').append(title).append(LINEFEED);
                    } else if (line.startsWith("1")) {
                        Matcher jsonMatcher = cheatPatternm.matcher(line);
                        if (jsonMatcher.find()) {
                            parsed.append(CODE_LEADER).append(jsonMatcher.group(1)).append(LINEFEED);
                        }
                    }
                }
                input.close();
                input = null;
            }
            if (file2.exists()) {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(originFilePath2)), ENCODE));
                while ((line = input.readLine()) != null) {
                    // Takes the first bracketed list on each line, then every brace-delimited
                    // object inside it.
                    Matcher jsonMatcher = cheatsPatternm.matcher(line);
                    if (jsonMatcher.find()) {
                        String junk = jsonMatcher.group(1);
                        Matcher jsonMatcher2 = cheatsPatternm2.matcher(junk);
                        while (jsonMatcher2.find()) {
                            Matcher jsonMatcher3 = cheatPatternm2.matcher(jsonMatcher2.group(1));
                            // Keys must come in the order name, vaule, isGS:
                            // {"name":"X","vaule":"Y","isGS":true} appends _C1 X and _L Y. The
                            // isGS capture runs to the end of the object, so the flag is 1 only
                            // when that remainder is exactly true, ignoring case.
                            if (jsonMatcher3.find()) {
                                parsed.append(TITLE_LEADER).append(Boolean.parseBoolean(jsonMatcher3.group(3)) ? default1 : default0).append(' ').append(jsonMatcher3.group(1)).append(LINEFEED);
                                parsed.append(CODE_LEADER).append(jsonMatcher3.group(2)).append(LINEFEED);
                            }
                        }
                    }
                }
                input.close();
                input = null;
            }
            File file3 = new File(destinationFilePath);
            if (!file3.exists()) {
                file3.createNewFile();
            }
            output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file3), ENCODE));
            output.write(parsed.toString().trim());
            output.flush();
            output.close();
            output = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Returns the primary external storage root. When storage is not mounted it returns an empty
     * string, so callers' paths such as /PSP then start at the filesystem root.
     */
    static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        return sdDir == null ? "" : sdDir.toString();
    }

    /**
     * Copies the named assets into dirPath, which must end with a separator because the names are
     * appended directly; a bios subdirectory is created as well. With alwaysCopy false, an
     * existing file is kept when its length equals the asset stream's available() count and is
     * overwritten otherwise. An IOException skips only that asset.
     */
    static void createResFile(Context context, String dirPath, String fileNames[], boolean alwaysCopy) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File fbios = new File(dirPath + "bios");
        if (!fbios.exists()) {
            fbios.mkdir();
        }

        AssetManager am = context.getAssets();
        for (int i = 0; i < fileNames.length; i++) {
            try {
                if (!alwaysCopy) {
                    File file2 = new File(dirPath + fileNames[i]);
                    boolean copy = false;
                    if (file2.exists()) {
                        long assetSize = file2.length();
                        InputStream in = am.open(fileNames[i]);
                        int fileSize = in.available();
                        in.close();
                        if (assetSize != fileSize) {
                            copy = true;
                        }
                    } else {
                        copy = true;
                    }

                    if (!copy) {
                        continue;
                    }
                    // Rebinds file to the target's parent, so a name with subfolders gets its
                    // directory made below.
                    file = file2.getParentFile();
                }

                if (!file.exists()) {
                    file.mkdirs();
                }

                try (InputStream is = am.open(fileNames[i], AssetManager.ACCESS_BUFFER);
                     OutputStream os = new FileOutputStream(dirPath + fileNames[i])) {
                    byte[] buf = new byte[1024];
                    int readCount = 0;
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((readCount = is.read(buf)) > 0) {
                        os.write(buf, 0, readCount);
                    }
                    os.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when this call made the directory. It returns false when the directory
     * already exists or mkdirs fails.
     */
    public static boolean createDir(String destDirName) {
        boolean result = false;
        //新建目标目录
        File dir = new File(destDirName);
        if (dir.exists()) {
            System.out.println("创建目录失败，目标目录已存在！");
        } else {
            //创建目录
            if (!destDirName.endsWith(File.separator)) {
                // dir was built before the separator is appended, so this only changes the name
                // that is logged.
                destDirName = destDirName + File.separator;
            }
            if (dir.mkdirs()) {
                System.out.println("创建目录成功！" + destDirName);
                result = true;
            } else {
                System.out.println("创建目录失败！");
            }
        }
        return result;
    }

    /**
     * Copies srcDir itself under desDir, not just its contents: /a/b copied into /c gives /c/b
     * with b's files and subtrees. Subdirectories recurse with folderin as the new target. Returns
     * false on any exception, including the null from list() when srcDir is not a readable
     * directory. It also returns false as soon as a subdirectory copy fails, and files already
     * copied stay in place.
     */
    public static boolean copyFolderWithSelf(String srcDir, String desDir) {
        try {
            (new File(desDir)).mkdirs();

            File a = new File(srcDir);

            String folderin = desDir + File.separator + a.getName();
            File f = new File(folderin);

            if (a.isDirectory()) {
                if (!f.exists()) {
                    f.mkdirs();
                }

            }

            String[] file = a.list();

            File temp = null;

            for (int i = 0; i < file.length; i++) {
                if (srcDir.endsWith(File.separator)) {

                    temp = new File(srcDir + file[i]);
                } else {
                    temp = new File(srcDir + File.separator + file[i]);
                }


                if (temp.isFile()) {

                    try (FileInputStream input = new FileInputStream(temp);
                         FileOutputStream output = new FileOutputStream(folderin + "/" +
                                 temp.getName())) {
                        // Copies in 5 KB chunks; read returns -1 at end of stream.
                        byte[] b = new byte[1024 * 5];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                    }
                }
                if (temp.isDirectory()) {
                    if (!copyFolderWithSelf(srcDir + "/" + file[i], folderin)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Queues processCommand on the UI thread, so other threads can send commands. The command runs
     * later, not before this returns.
     */
    public void postCommand(String command, String parameter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCommand(command, parameter);
            }
        });
    }


}
