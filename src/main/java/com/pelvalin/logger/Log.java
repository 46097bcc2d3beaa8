/*
 * Routes tagged log calls to the Orhanobut Logger library and can also copy them to a CSV file on
 * external storage. The d, i, w and e methods pass a tag and a message to Logger, which sends each
 * record to every registered adapter. initLogger and setLogToFile both rebuild that adapter list
 * from scratch, so whichever was called last decides where logs go. setLogToFile also owns the
 * single background writer and shuts the old one down before it creates a new one.
 */
package com.pelvalin.logger;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Log {

    /**
     * Folder under the external storage root that receives logs.csv; it also appears in the writer
     * thread's name.
     */
    private static final String DIRECTORY_NAME = "Hermess";

    /**
     * Only read back by isLogToFile; whether lines reach the file depends on the adapters that
     * setLogToFile registers.
     */
    private static boolean logToFile = false;

    private static FileWriteHandler fileWriteHandler;

    /**
     * Gives the CSV lines timestamps to the second, with no zone, in the device's default locale.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    public synchronized static void d(final String tag, final String msg) {
        Logger.t(tag).d(msg);
    }

    public static synchronized void e(String tag, String msg) {
        Logger.t(tag).e(msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static synchronized void i(String tag, String msg) {
        Logger.t(tag).i(msg);
    }

    public synchronized static void initLogger() {
        // Clearing first stops adapters left by an earlier initLogger or setLogToFile call from
        // printing each record twice.
        Logger.clearLogAdapters();

        // Each record prints five stack frames; the empty base tag leaves each call's own tag to
        // identify it.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .methodCount(5)
                .tag("")
                .build();

        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
    }

    public static boolean isLogToFile() {
        return logToFile;
    }

    public static synchronized void setLogToFile(boolean logToFile) {
        Log.logToFile = logToFile;

        // Adapters are removed before the old writer stops, so no new line is posted to a looper
        // that is quitting.
        Logger.clearLogAdapters();
        if (fileWriteHandler != null) {
            // quitSafely lets lines already queued be written before the thread ends; the handler
            // is then dropped.
            fileWriteHandler.getLooper().quitSafely();
            fileWriteHandler = null;
        }

        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .methodCount(5)
                .tag("")
                .build();

        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

        if (logToFile) {
            // A new writer thread starts each time file logging is enabled, and DiskLogStrategy
            // posts each formatted CSV line to it as a message.
            fileWriteHandler = new FileWriteHandler(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + DIRECTORY_NAME);
            DiskLogStrategy diskLogStrategy = new DiskLogStrategy(fileWriteHandler);
            CsvFormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder()
                    .dateFormat(dateFormatter)
                    .tag("")
                    .logStrategy(diskLogStrategy)
                    .build();
            Logger.addLogAdapter(new DiskLogAdapter(csvFormatStrategy));
        }
    }

    public static synchronized void w(String tag, String msg) {
        Logger.t(tag).w(msg);
    }

    /**
     * Appends each line that DiskLogStrategy hands over to logs.csv in its folder, on a thread of
     * its own. The library's own handler is not public and writes only to its "logger" folder.
     */
    private static class FileWriteHandler extends Handler {
        private final File file;

        FileWriteHandler(String folder) {
            super(startThread());
            file = new File(folder, "logs.csv");
        }

        private static android.os.Looper startThread() {
            HandlerThread thread = new HandlerThread("FileLogger." + DIRECTORY_NAME);
            thread.start();
            return thread.getLooper();
        }

        @Override
        public void handleMessage(Message msg) {
            // The folder is created on every write, so logging still works if the folder is
            // removed while the app runs.
            file.getParentFile().mkdirs();
            // Append mode keeps earlier lines, and opening the file per message holds nothing open
            // between writes.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append((String) msg.obj);
            } catch (IOException ignored) {
                // A log line that cannot be written is dropped.
            }
        }
    }

}
