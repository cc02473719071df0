/*
 * Keeps one process-wide logger that copies this process's error-level logcat lines into a log
 * file on a background thread. getInstance builds it once, fixing the log directory and the
 * process id; later calls ignore their context. start launches a LogcatReader, and stop signals it
 * and forgets it, so the next start creates a fresh reader and file. start must not run twice
 * without a stop in between, since a Thread can be started only once.
 */
package com.melvimex.docky;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SmiLogger {

    private static String logDir;

    private int pid;

    private static SmiLogger instance;

    private LogcatReader logcatReader = null;

    private SmiLogger(Context context) {
        initLogDir(context);
        pid = android.os.Process.myPid();
    }

    public static SmiLogger getInstance(Context context) {
        if (instance == null)
            instance = new SmiLogger(context);
        return instance;
    }

    public void initLogDir(Context context) {

        // Uses shared external storage when it is mounted, else the app's private files directory;
        // both end in an SMILog folder.
        logDir = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) ? Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SMILog" : context.getFilesDir().getAbsolutePath() + File.separator + "SMILog";

        //create log folder
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    // Copies the error lines of this process from logcat into a log file.
    private class LogcatReader extends Thread {
        String[] command = null;
        private int bufferSize = 1024;
        /**
         * Volatile because the reader thread sets it while stopReading reads it from another
         * thread.
         */
        private volatile Process process;
        private BufferedReader reader = null;
        private volatile boolean running = true;
        private FileOutputStream output = null;
        private String pidText;

        public LogcatReader(String pidText, String dir) {
            this.pidText = pidText;
            try {

                // If the file cannot be opened, output stays null and run reads logcat but writes
                // nothing.
                output = new FileOutputStream(new File(dir, "SMI-" + LogUtils.fileNameTag() + ".log"));
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            // Logcat filter for every tag at error priority or above.
            command = new String[]{"logcat", "*:e"};
        }

        public void stopReading() {
            running = false;
            // Ending logcat ends its output, so a readLine waiting for the next line returns.
            Process logcat = process;
            if (logcat != null)
                logcat.destroy();
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);
                String line = "";
                // readLine blocks until the next line arrives or the stream ends; stopReading
                // ends the stream.
                while (running && (line = reader.readLine()) != null) {
                    // Checked again after the wait so a line that arrives after stopReading is not
                    // written.
                    if (!running)
                        return;

                    if ((line.length() == 0) || (output == null))
                        continue;

                    // Keeps a line whenever the process id text appears anywhere in it.
                    if (line.contains(pidText)) {

                        // readLine strips the line end, so a newline is added back after the
                        // prefix and two spaces.
                        output.write((LogUtils.linePrefix() + "  " + line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                // stopReading closes the stream under a waiting readLine; that is not shown.
                if (running)
                    e.printStackTrace();
            } finally {
                // Runs however the loop ends, so logcat, the reader and the file are released even
                // after an error.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
        }
    }


    public void start() {
        if (logcatReader == null)
            logcatReader = new LogcatReader(String.valueOf(pid), logDir);
        logcatReader.start();
    }

    public void stop() {
        if (logcatReader != null) {
            logcatReader.stopReading();
            // The thread ends once logcat has ended, and then releases the file.
            logcatReader = null;
        }
    }
}
