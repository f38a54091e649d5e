/*
 * Sends each log call to logcat and, when saving is on through the init flag or the stored
 * preference, appends a timestamped line and any stack trace to one text file in the log folder.
 * init should run first: without a context nothing goes to the file and the preference reads as
 * off. A separate path zips the log folder, an optional database file and a folder listing through
 * an AES/CBC stream into one file that starts with its random IV, then reports the outcome to a
 * handler. An optional default exception handler writes crashes to the file before passing them on
 * to the previous handler.
 */
package com.garridex.readerlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logs to logcat and, while the user has chosen to save logs, also to a file in the log folder.
 * The saved logs can be packed, with a database copy and a listing of the app's folders, into one
 * encrypted file (AES, keyed from the user id and key) for sending to support.
 */
public class Log {

    public interface OnLogSavedHandler {
        void onLogFileSaved(File encryptedLogFile);

        void onLogFailed();
    }

    private static final String PREFS_NAME = "readerlibrary_log";
    private static final String PREF_SAVE_LOGS = "save_logs";
    private static final String PREF_SAVE_LOGS_TIME = "save_logs_time";
    private static final String LOG_FOLDER = "logs";
    private static final String LOG_FILE = "log.txt";
    private static final String ENCRYPTED_LOG_FILE = "logs.enc";

    /**
     * Holds the application context when there is one, so an activity passed to init is not kept
     * in this static field.
     */
    private static Context sContext;
    private static boolean sForceSaveLogs;
    /**
     * The handler that was in place before the first setUncaughtExceptionHandler call; it is
     * stored only once, so turning the option off restores that handler.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    private Log() {
    }

    /**
     * @param forceSaveLogs saves logs whatever the user's choice is
     */
    public static void init(Context context, boolean forceSaveLogs) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sForceSaveLogs = forceSaveLogs;
    }

    private static SharedPreferences getPrefs() {
        return sContext == null ? null : sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean shouldSaveLogs() {
        SharedPreferences prefs = getPrefs();
        // The init flag overrides the preference; before init the preference can't be read and
        // counts as off.
        return sForceSaveLogs || (prefs != null && prefs.getBoolean(PREF_SAVE_LOGS, false));
    }

    public static void setShouldSaveLogs(boolean saveLogs, long selectedTime, Context context) {
        if (sContext == null) {
            // Lets the choice be stored before init has run, keeping the current force flag.
            init(context, sForceSaveLogs);
        }
        // apply writes the preference in the background; the value reads back at once from memory.
        getPrefs().edit().putBoolean(PREF_SAVE_LOGS, saveLogs).putLong(PREF_SAVE_LOGS_TIME, selectedTime).apply();
    }

    public static long getSaveLogsOptionSelectedTime() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? 0 : prefs.getLong(PREF_SAVE_LOGS_TIME, 0);
    }

    /**
     * While enabled, an uncaught exception is written to the log file before the default handler
     * runs.
     */
    public static synchronized void setUncaughtExceptionHandler(boolean enabled) {
        if (sDefaultHandler == null) {
            sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        if (enabled) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // write returns without writing when saving is off, so the crash then reaches
                    // the previous handler alone.
                    write("E", "UncaughtException", "in thread " + thread.getName(), ex);
                    if (sDefaultHandler != null) {
                        sDefaultHandler.uncaughtException(thread, ex);
                    }
                }
            });
        } else {
            Thread.setDefaultUncaughtExceptionHandler(sDefaultHandler);
        }
    }

    public static File getLogFileFolder(Context context) {
        return new File(context.getFilesDir(), LOG_FOLDER);
    }

    public static File getEncryptedLogFile(Context context) {
        return new File(context.getFilesDir(), ENCRYPTED_LOG_FILE);
    }

    /**
     * Packs the log folder, the database copy and the folder listing into the encrypted log file
     * and hands it to the handler.
     */
    public static void getEncryptedLogFile(String userId, String userKey, OnLogSavedHandler handler, Context context,
                                           File dbFile, String dirStructure) {
        File result = getEncryptedLogFile(context);
        try {
            // The key is the first 16 bytes of SHA-256 over userId, a colon and userKey, which
            // gives AES-128; the same id and key produce the same key each time.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest((userId + ":" + userKey).getBytes("UTF-8")), 16);
            // A fresh random IV is written unencrypted ahead of the ciphertext, so a reader takes
            // the first 16 bytes as the IV.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            OutputStream out = new FileOutputStream(result);
            try {
                out.write(iv);
                // Closing the zip also closes the cipher stream, which writes the final padded
                // block; the finally block closes the file if something failed before that.
                ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(out, cipher));
                File[] logs = getLogFileFolder(context).listFiles();
                if (logs != null) {
                    for (File log : logs) {
                        addToZip(zip, log);
                    }
                }
                // The database file is skipped when it is in the log folder, because the loop
                // above has already added it.
                if (dbFile != null && dbFile.exists() && !dbFile.getParentFile().equals(getLogFileFolder(context))) {
                    addToZip(zip, dbFile);
                }
                zip.putNextEntry(new ZipEntry("dirs.txt"));
                // String.valueOf turns a null listing into the text null instead of failing.
                zip.write(String.valueOf(dirStructure).getBytes("UTF-8"));
                zip.closeEntry();
                zip.close();
            } finally {
                out.close();
            }
            // The handler is called on the caller's thread; any exception, including one thrown by
            // onLogFileSaved, leads to onLogFailed.
            handler.onLogFileSaved(result);
        } catch (Exception e) {
            android.util.Log.e("Log", "Error creating encrypted log", e);
            handler.onLogFailed();
        }
    }

    private static void addToZip(ZipOutputStream zip, File file) throws IOException {
        // Folders and missing paths are skipped, so subfolders of the log folder are not packed.
        if (!file.isFile()) {
            return;
        }
        zip.putNextEntry(new ZipEntry(file.getName()));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                zip.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        zip.closeEntry();
    }

    /**
     * Synchronized so that lines from several threads don't interleave; the file is opened in
     * append mode and closed on each call.
     */
    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        if (sContext == null || !shouldSaveLogs()) {
            return;
        }
        File folder = getLogFileFolder(sContext);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, LOG_FILE), true));
            try {
                // Locale.US keeps the timestamp's digits and format the same whatever the device
                // locale is.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.println(time + " " + level + "/" + tag + ": " + msg);
                if (tr != null) {
                    tr.printStackTrace(writer);
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            android.util.Log.e("Log", "Error writing log file", e);
        }
    }

    /**
     * Each level logs to logcat through String.valueOf, so a null message becomes the text null,
     * then passes the same entry to write for the file.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
        write("V", tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, String.valueOf(msg), tr);
        write("V", tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
        write("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, String.valueOf(msg), tr);
        write("D", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
        write("I", tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, String.valueOf(msg), tr);
        write("I", tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
        write("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
        write("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
        write("E", tag, msg, tr);
    }
}
