package com.dn.forefront2;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers the screens share: logging, toasts, album art, files and processes.
 */
public class Tool {

    public static void log(String message) {
        Log.d("Forefront", message);
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The media store's album art of an album, for example content://media/external/audio/albumart/3.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isPackageExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The object serialized in the file, or null when it is missing or can't be read.
     */
    public static Object readObject(File file) {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            return ois.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFile(String path) {
        try (FileInputStream fis = new FileInputStream(path)) {
            return new String(fis.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeFile(String path, String text) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Makes the file executable for everyone, as a program the app runs must be.
     */
    public static void chmod(String path) {
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", "755", path}).waitFor();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }
}
