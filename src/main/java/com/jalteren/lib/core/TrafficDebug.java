/*
 * Writes debug logs to Android logcat and, when enabled, to a text file on external storage, and
 * adds a debug submenu that can toggle file logging. Every public log method does nothing unless
 * DEBUG_ENABLED is true. The synchronized ones first call updateThread to record the caller's
 * file, class, method and line in shared static fields, then build a message and pass it to both
 * writeToFile and Log. File logging is run by stop/start helpers that open a PrintWriter, watch
 * the log's directory with a FileObserver and reopen the file when it is deleted, moved or fails
 * on write.
 */
package com.jalteren.lib.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.debug.DebugActivity;

import java.io.File;
import java.io.PrintWriter;

/**
 * Traffic specific debug/logging functionality.
 * TODO not all *might* be thread safe !
 *
 */
public class TrafficDebug {

    public final static String TAG = "JALTEREN";

    /**
     * Gates every log method, the memory report and the debug menu; while false nothing reaches
     * logcat or the file.
     */
    public static boolean DEBUG_ENABLED = false;
    /**
     * Set only by startLogToFile and cleared by stopLogToFile; writeToFile writes only while both
     * this and DEBUG_ENABLED are true.
     */
    public static boolean LOG_TO_FILE = false;

    private static final int INITIAL_BUFFER_SIZE = 128;

    private static boolean s_externalStorageAvailable = false;
    private static boolean s_externalStorageWriteable = false;
    private static PrintWriter s_printWriter;
    private static final String LOG_FILE_NAME = "jalteren_log.txt";

    /**
     * Base for the elapsed-time stamp on each file line; reset each time a log file is opened.
     */
    private static long s_startFileLoggingTime;

    public static final int DEBUG_ID = 464515565;
    public static final int MENU_DEBUG_INFO = 196080096;
    public static final int MENU_EXPIRE_AUTH = 196080097;
    public static final int MENU_CHANGE_SERVER = 196080098;
    public static final int MENU_FILE_LOGGING = 196080099;

    private static SubMenu mDebugMenu = null;
    /**
     * Set from the FileObserver callback when the log file is deleted or moved, and read by
     * writeToFile to reopen the file before the next write.
     */
    private static boolean s_fileDeleted = false;
    private static FileObserver s_fileObserver;

    private TrafficDebug() {

    }

    // TODO change the debug menu to be accessible from the settings menu
    public static SubMenu getDebugMenu() {
        return mDebugMenu;
    }

    public static boolean isEnabled() {
        return DEBUG_ENABLED;
    }

    /**
     * Recovery follows two paths: a writer error (checkError) or any exception either reopens the
     * file or shuts file logging down, depending on the stored preference. The outer catch
     * swallows failures thrown during that recovery.
     */
    private static void writeToFile(String text) {
        try {
            try {
                if(DEBUG_ENABLED && LOG_TO_FILE) {
                    if(s_fileDeleted) {
                        // log file has been deleted from the file system
                        // reinitialize the stream
                        initializeFileLogging();
                    }
                    s_printWriter.println(getLogFileLogFormat(text));
                    s_printWriter.flush();
                }
                if(s_printWriter.checkError()) {
                    if (UserPreferences.isFileLoggingEnabled()) {
                        initializeFileLogging();
                    } else {
                        stopLogToFile();
                    }
                }
            } catch(Exception e) {
                if (UserPreferences.isFileLoggingEnabled()) {
                    initializeFileLogging();
                } else {
                    stopLogToFile();
                }

            }
        } catch(Exception e) {
            // logging must never break the caller
        }
    }

    /**
     * Prefixes text with the time since logging started as hh:mm:ss.mmm plus the thread name. For
     * 3,725,042 ms: totalSecs 3725, totalMinutes 62, totalHours 1, ms 42, secs 5, mins 2, giving
     * "01:02:05.042 [thread]: text". Hours are not wrapped, so past 99 hours they take three
     * digits.
     */
    private static String getLogFileLogFormat(String text) {
        StringBuilder textBuilder = new StringBuilder(INITIAL_BUFFER_SIZE);

        long timedelta = System.currentTimeMillis() - s_startFileLoggingTime;

        long totalSecs = timedelta / 1000;
        long totalMinutes = totalSecs / 60;
        long totalHours = totalMinutes / 60;

        long ms = timedelta - (1000 * totalSecs);
        long secs = totalSecs % 60;
        long mins = totalMinutes % 60;
        long hours = totalHours;

        if(hours < 10) {
            textBuilder.append('0');
        }
        textBuilder.append(hours);
        textBuilder.append(':');

        if (mins < 10) {
            textBuilder.append('0');
        }
        textBuilder.append(mins);
        textBuilder.append(':');

        if (secs < 10) {
            textBuilder.append('0');
        }

        textBuilder.append(secs);
        textBuilder.append('.');

        if(ms < 100) {
            textBuilder.append('0');
        }

        if (ms < 10) {
            textBuilder.append('0');
        }
        textBuilder.append(ms);
        textBuilder.append(' ');
        textBuilder.append('[');
        textBuilder.append(Thread.currentThread().getName());
        textBuilder.append("]: ");

        textBuilder.append(text);
        return textBuilder.toString();
    }

    /**
     * The order matters: startLogToFile runs only when LOG_TO_FILE is false and the writer is
     * null, and stopLogToFile makes both true first.
     */
    private static void initializeFileLogging() {
        stopLogToFile();
        startLogToFile();
    }
    /**
     * Clearing LOG_TO_FILE makes writeToFile stop writing at once and lets a later startLogToFile
     * pass its guard.
     */
    private static void stopLogToFile() {
        try {
            if(LOG_TO_FILE) {
                LOG_TO_FILE = false;
            }
            if(s_printWriter != null) {
                s_printWriter.flush();
                s_printWriter.close();
                s_printWriter = null;
            }
            if (s_fileObserver != null) {
                s_fileObserver.stopWatching();
                s_fileObserver = null;
            }
        } catch(Exception ex) {
            if(DEBUG_ENABLED) {
                Log.e(TAG, "Exception in stopping file logging.", ex);
            }
        }
    }

    /**
     * Joins all arguments with ", " after "Class.method (line): " and logs under the fixed TAG
     * instead of the caller's file name.
     */
    public static synchronized void logVomit(Object... objs) {

        if(DEBUG_ENABLED) {
            updateThread();

            final StringBuilder sb = new StringBuilder();
            sb.append(sClassName).append('.').append(getMethodLine());
            for( int i = 0, n = objs.length; i < n; i++) {
                    sb.append(objs[i]);
                    if(i < n - 1) {
                        sb.append(',').append(' ');
                    }
            }
            writeToFile(TAG + " " + sb.toString());
            Log.d(TAG, sb.toString());
        }
    }

    public static synchronized void logError(Exception e, Object... objs) {
        if(DEBUG_ENABLED) {
            updateThread();

            final StringBuilder sb = new StringBuilder();
            sb.append(sClassName).append('.').append(getMethodLine());
            for( int i = 0, n = objs.length; i < n; i++) {
                    sb.append(objs[i]);
                    if(i < n - 1) {
                        sb.append(',').append(' ');
                    }
            }
            writeToFile(TAG + "  ***** ERROR **** " + sb.toString());
            Log.e(TAG, sb.toString(), e);
        }
    }

    /**
     * Gives "method (line): " + first + ": " + the rest joined with ", ". For ("a","b","c") this
     * is "... a: b, c"; for ("a") it is "... a: ". At least one argument is needed because objs[0]
     * is read unconditionally.
     */
    private static String getLog(Object... objs) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getMethodLine());
        sb.append(objs[0]).append(':').append(' ');
        for( int i = 1, n = objs.length; i < n - 1; i++) {
                sb.append(objs[i]).append(',').append(' ');
        }
        final int n = objs.length;
        if(n > 1) {
            sb.append(objs[n - 1]);
        }
        return sb.toString();
    }

    /**
     * synchronized because updateThread writes the shared sFileName/sMethodName/sLineNumber fields
     * that getLog then reads; two unsynchronized callers could mix each other's location.
     */
    public static synchronized void logD(Object... objs) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getLog(objs);
            writeToFile(sFileName + " " + log);
            Log.d(sFileName, log);
        }
    }

    public static synchronized void logW(Object... objs) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getLog(objs);
            writeToFile(sFileName + " " + log);
            Log.w(sFileName, log);
        }
    }


    public static synchronized void logVomitW(Object... objs) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getLog(objs);
            writeToFile(TAG + " " + log);
            Log.w(TAG, log);
        }
    }

    /**
     * Sends only the caller's location to logcat; nothing goes to the file.
     */
    public static synchronized void LogLineNumber() {
        if(DEBUG_ENABLED) {
            updateThread();
            Log.d(sFileName, getMethodLine());
        }
    }

    public static synchronized void LogD(String text) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " " + log);
            Log.d(sFileName, log);
        }
    }

    public static synchronized void LogI(String text) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " " + log);
            Log.i(sFileName, log);
        }
    }

    public static synchronized void LogW(String text) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " **** WARNING **** " + log);
            Log.w(sFileName, log);
        }
    }

    public static synchronized void LogE(String text) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " ***** ERROR ***** " + " " + log);
            Log.e(sFileName, log);
        }
    }

    /**
     * Puts the exception's toString into the file line, or an empty string when ex is null, while
     * logcat receives the full throwable.
     */
    public static synchronized void LogE(String text, Throwable ex) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " ***** EXCEPTION ***** " + ((ex != null) ? ex.toString() : "") + " " + log);
            Log.e(sFileName, log, ex);
        }
    }

    public static synchronized void LogAssert(String text, final Exception e) {
        if(DEBUG_ENABLED) {
            updateThread();
            final String log = getMethodLine() + text;
            writeToFile(sFileName + " ***** ASSERT ***** " + e.toString() + " " + log);
            Log.wtf(sFileName, getMethodLine() + text, e);
        }
    }
    /**
     * Uses the caller's own tag and skips updateThread, so no method or line prefix is added; it
     * is also not synchronized because it touches no shared location fields.
     */
    public static void LogD(String tag, String text) {
        if(DEBUG_ENABLED) {
            writeToFile(tag + " " + text);
            Log.d(tag, text);
        }
    }

    private static String getMethodLine() {
        return String.format("%s (%d): ",sMethodName, sLineNumber);
    }

    private static String sFileName = "";
    private static String sClassName = "";
    private static String sMethodName = "";
    private static int sLineNumber = -1;

    /**
     * Takes the stack frame at a fixed depth of 4, which matches the present call chain where each
     * public log method calls this directly. Putting another method between the caller and this
     * one would make it record the wrong frame. The file name keeps the text before the first
     * ".java" match, e.g. "Foo.java" becomes "Foo".
     */
    private static void updateThread() {

        final StackTraceElement stackElem = Thread.currentThread().getStackTrace()[4];
        sFileName = stackElem.getFileName().split(".java")[0];
        final int classNameIndex = stackElem.getClassName().lastIndexOf('.') + 1;
        sClassName = stackElem.getClassName().substring(classNameIndex);
        sMethodName = stackElem.getMethodName();
        sLineNumber = stackElem.getLineNumber();
    }

    /**
     * Goes through LogD, so its output is tagged with the location updateThread finds from that
     * chain.
     */
    public static void printCurrentStackTrace() {

        final StackTraceElement[] stackElems = Thread.currentThread().getStackTrace();
        final StringBuilder sb = new StringBuilder();

        for( int i = 0; i < stackElems.length; i++ ) {
            final StackTraceElement se = stackElems[i];
            sb.append(se.getClassName()).append(':').append(se.getMethodName()).append('\n');
        }
        LogD(sb.toString());
    }

     /**
      * Returns null while debugging is off. The byte count is divided by 1,048,576 and truncated,
      * so 52,428,800 bytes reports 50 MB.
      */
     public static String getMemoryConsumption() {

         String s = null;
        if(DEBUG_ENABLED) {
            final double mbSize = 1024 * 1024;
            final int usedMem = (int) (Debug.getNativeHeapAllocatedSize()/mbSize);
            s = String.format(" - Memory Used: %d MB", usedMem);
        }
        return s;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; the read-only state and every other state leave file
     * logging unable to start.
     */
    private static void updateExternalStorageState() {
        //Get the external storage state
        final String state = Environment.getExternalStorageState();
        //Is it available for read/write?
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            s_externalStorageAvailable = s_externalStorageWriteable = true;
        }
        //Or just to read?
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            s_externalStorageAvailable = true;
            s_externalStorageWriteable = false;
        }
        //Something else is wrong. it maybe one of many other states, but all we need
        //to know is we cant read nor write
        else {
            s_externalStorageAvailable = s_externalStorageWriteable = false;
        }
    }

    private static void startLogToFile() {

        // LOG_TO_FILE is set before the storage check, so when storage is unavailable
        // stopLogToFile must run to clear it again.
        if (DEBUG_ENABLED && !LOG_TO_FILE && s_printWriter == null) {

            LOG_TO_FILE = true;
            updateExternalStorageState();
            if (s_externalStorageAvailable && s_externalStorageWriteable) {
                openLogFile();
                s_startFileLoggingTime = System.currentTimeMillis();
            } else {
                stopLogToFile();
            }
        }
    }

    /**
     * Any existing log is deleted first, so each start begins an empty file. The observer watches
     * the whole directory, so onEvent filters by the file name. Any failure while setting up tears
     * file logging down through stopLogToFile.
     */
    private static void openLogFile() {

        try {
            final File path;

            // Above API level 7 the public DCIM directory is used; on older devices the external
            // storage root is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                path = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            } else {
                path = Environment.getExternalStorageDirectory();
            }

            final File logFile = new File(path, LOG_FILE_NAME);
            if(logFile != null && logFile.exists()) {
                logFile.delete();
            }

            // Only delete and move events are handled; creating the file when the writer opens it
            // does not set s_fileDeleted.
            s_fileObserver = new FileObserver(path.getAbsolutePath()) {

                @Override
                public void onEvent(int event, String path) {
                    if (LOG_FILE_NAME.equals(path)) {
                        switch (event) {
                            case FileObserver.MOVED_FROM:
                            case FileObserver.MOVED_TO:
                            case FileObserver.DELETE:
                            case FileObserver.MOVE_SELF:
                                s_fileDeleted = true;
                                break;
                        }
                    }
                }
            };
            s_fileObserver.startWatching();
            path.mkdirs();
            s_printWriter = new PrintWriter(logFile);
            // Cleared after the new writer exists, so a deletion flag from an earlier file cannot
            // trigger an immediate reopen.
            s_fileDeleted = false;
        } catch(Exception ex) {
            stopLogToFile();
        }
    }

    /**
     * The file-logging item's title is chosen from the stored preference, so it shows the action
     * the next tap will perform.
     */
    public static boolean onCreateDebugMenu(final Menu menu) {

        boolean handled = false;
        if(DEBUG_ENABLED) {
            mDebugMenu = menu.addSubMenu(TrafficDebug.DEBUG_ID, TrafficDebug.DEBUG_ID,
                    0, "Debug Options");
            mDebugMenu.setIcon(android.R.drawable.ic_menu_more);

            mDebugMenu.add(TrafficDebug.DEBUG_ID, TrafficDebug.MENU_DEBUG_INFO, 0,
                    "Show Debug Info");
            mDebugMenu.add(TrafficDebug.DEBUG_ID, TrafficDebug.MENU_EXPIRE_AUTH, 0,
                    "Force Expire Auth. Token");
            mDebugMenu.add(TrafficDebug.DEBUG_ID, TrafficDebug.MENU_FILE_LOGGING, 0,
                    UserPreferences.isFileLoggingEnabled() ? "Disable File Logging ?" : "Enable File Logging ?");

            handled = true;
        }
        return handled;
    }

    /**
     * handles the specified menu item; returns true if the menu was handled, false
     * if not.
     *
     * @param item the selected menu item
     * @param activity the current activity
     * @return true if the menu was handled, false if not
     */
    public static boolean processMenu(MenuItem item, final Activity activity) {
        // Returns false for every item while debugging is off and for ids this menu did not add,
        // so the activity can handle those itself.
        boolean handled = false;
        if(DEBUG_ENABLED) {
            switch(item.getItemId()) {
                case MENU_DEBUG_INFO:
                    // TODO add support to display various debug info/actions
                    // Location service enabled status, mock location enabled status, etc
                    Intent debugIntent = new Intent(activity, DebugActivity.class);
                    activity.startActivity(debugIntent);
                    handled = true;
                    break;
                case MENU_EXPIRE_AUTH:
                    TrafficDebug.forceAuthExpiration();
                    handled = true;
                    break;
                // File logging is stopped or restarted before the preference is saved, and the
                // item title is changed to show the opposite action.
                case MENU_FILE_LOGGING:
                    if (UserPreferences.isFileLoggingEnabled()) {
                        stopLogToFile();
                        UserPreferences.setFileLoggingEnabled(false);
                        item.setTitle("Enable File Logging ?");
                    } else {
                        initializeFileLogging();
                        UserPreferences.setFileLoggingEnabled(true);
                        item.setTitle("Disable File Logging ?");
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }


    /**
     * Moves the stored expiry 36 hours into the past (36 × 60 × 60 × 1000 = 129,600,000 ms), which
     * still fits in an int. This makes the token look expired so a new auth token is requested.
     */
    public static void forceAuthExpiration() {
        CsDataStore csStore = CsDataStore.getInstance();
        long tokenExpTime = csStore.getAuthTokExpireTimeMs();
        // force it to be expired by decreasing the expiration time
        // this will force an auth token request to be done
        final long timeDecrement = 36 * 60 * 60 * 1000; // 36 hours
        csStore.setAuthTokenExpireTimeMs(tokenExpTime - timeDecrement);
    }


}
