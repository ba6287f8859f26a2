package com.bratetix.sdk.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Paths, hashes, the player id and time strings of the media layer. Storage tree, all under
 * {@link #getStoragePath(Context)} (the app's files dir + "/bratetix"):
 * <pre>
 *   directory.json          folder tree of the download list (FileManager JSON)
 *   download/&lt;md5(mck)&gt;/    one folder per downloaded content (see BratetixStorage)
 *   cache/                  streaming data, e.g. cache/&lt;md5(upload_file_key)&gt; for streamed DRM
 * </pre>
 */
public class Utils {
    public enum DEVICE_TYPE {
        DEVICE_PHONE,
        DEVICE_TABLET
    }

    static final String DIRECTORY_JSON = "directory.json";
    static final String DOWNLOAD_DIR = "download";
    static final String CACHE_DIR = "cache";
    private static final String PREF_NAME = "bratetix_player";
    private static final String PREF_PLAYER_ID = "player_id";

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A device whose smallest screen side is 600dp or more counts as a tablet. */
    public static DEVICE_TYPE getDeviceType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600 ? DEVICE_TYPE.DEVICE_TABLET : DEVICE_TYPE.DEVICE_PHONE;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String makeMD5(String text) {
        return digest("MD5", text);
    }

    /** Lower-case hex HMAC-SHA256 of data under key. */
    public static String generateHmacSHA256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random id made on first use and kept in the app's preferences, so it stays per install. */
    public static synchronized String getPlayerId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(PREF_PLAYER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(PREF_PLAYER_ID, id).commit();
        }
        return id;
    }

    public static String getPlayerIdMd5(Context context) {
        return makeMD5(getPlayerId(context));
    }

    public static String getPlayerIdSha1(Context context) {
        return digest("SHA-1", getPlayerId(context));
    }

    private static String dir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getStoragePath(Context context) {
        return dir(new File(context.getFilesDir(), "bratetix"));
    }

    /**
     * The folder of a downloaded content: download/&lt;md5(mck)&gt; under the storage path. With
     * create it is made when missing.
     */
    public static String getNoBratetixDownloadPath(Context context, String mck, boolean create) {
        File file = new File(new File(getStoragePath(context), DOWNLOAD_DIR), makeMD5(mck));
        return create ? dir(file) : file.getAbsolutePath();
    }

    public static String getNoBratetixStreamPath(Context context) {
        return dir(new File(getStoragePath(context), CACHE_DIR));
    }

    /**
     * The folder tree is one file, directory.json, in the storage path; saveDirectoryJSON is
     * given that path and getDirectoryJSON a preference key name, so both use the file. Null
     * when nothing was saved.
     */
    public static String getDirectoryJSON(Context context, String key) {
        File file = new File(getStoragePath(context), DIRECTORY_JSON);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveDirectoryJSON(Context context, String path, String json) {
        try (FileOutputStream out = new FileOutputStream(new File(dir(new File(path)), DIRECTORY_JSON))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static long getAvailableMemorySize(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBytes();
    }

    public static long getTotalMemorySize(String path) {
        StatFs stat = new StatFs(path);
        return stat.getTotalBytes();
    }

    /** "M:SS" or "H:MM:SS" from milliseconds; 65000 gives "1:05", 3725000 "1:02:05". */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Milliseconds in words with the given unit names, leaving out leading zero units; with
     * "d","h","m","s" 90000 gives "1m 30s" and 90061000 gives "1d 1h 1m 1s".
     */
    public static String stringForTime(String day, String hours, String min, String sec, int timeMs) {
        int totalSeconds = timeMs / 1000;
        int[] values = {totalSeconds / 86400, (totalSeconds / 3600) % 24, (totalSeconds / 60) % 60, totalSeconds % 60};
        String[] units = {day, hours, min, sec};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (sb.length() == 0 && values[i] == 0 && i < values.length - 1) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(values[i]).append(units[i]);
        }
        return sb.toString();
    }
}
