/*
 * Routes debug messages from the SDK to logcat, to an optional OLog listener and to a text file
 * named by model and date, and lets a host Activity share chosen log files. Every l overload ends
 * in l(String), which does nothing unless the build flag string equals TEST; with the literals
 * shown it never does. initWritableLogs likewise returns before creating the file, and it must run
 * before writeToLogFile or sendLogFiles can find a file. The l methods and writeToLogFile are
 * static synchronized, so writes from different threads are serialized on the class lock.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class EDebug {

    public static final String VISIBLE_LOG_TAG = "BRADANIA_SDK_LOG";
    private static final String TAG = "MAIN_LOG";
    /**
     * Logcat output is cut into pieces of this many characters.
     */
    private static final int chunkSize = 2048;
    /**
     * Set once by initWritableLogs and then reused; its parent directory supplies the list that
     * sendLogFiles offers.
     */
    private static File file = null;
    /**
     * Optional listener set from outside; when it is non-null it receives each logged message
     * prefixed with an HH:mm:ss.SSS time.
     */
    public static OLog outLog = null;
    /**
     * Opened lazily on the first write and kept open in append mode for later writes.
     */
    private static FileWriter fileWriter = null;

    public static void initWritableLogs(Context context) {

        // Writable logs are only enabled in TEST builds
        if (!"RELEASE".contentEquals("TEST")) {
            // The two literals differ, so this method always returns here and file stays null.
            return;
        }

        if (EDebug.file == null) {

            // The name holds the SDK version, the device model and the day of initialization, so a
            // process that starts on a new day gets a new file in the app's external files
            // directory.
            EDebug.file = new File(context.getExternalFilesDir(null),
                    "LOG_SDK_" + "4.2.282" + "_" +
                            Build.MODEL + "_" +
                            new SimpleDateFormat("dd-MM-yyyy", Locale.US).
                                    format(new Date()) + ".txt");
        }
    }

    public static void sendLogFiles(Activity activity) {
        try {
            if (EDebug.file == null) {
                l("@ file == null Init writable EDebug before using!");
                return;
            }

            // show dialog with all files listed.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");

            // Offers every entry in the log file's directory, not only the current file.
            File[] files = EDebug.file.getParentFile().listFiles();

            ArrayList<String> filesList = new ArrayList<>();
            for (File file : files) {
                filesList.add(file.getName());
            }

            // Keeps the indices of checked rows; the same indices pick from files when OK is
            // pressed, which works because files and filesList share one order.
            final Set<Integer> selected = new ArraySet<>();
            builder.setMultiChoiceItems(filesList.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selected.add(which);
                    } else {
                        selected.remove(which);
                    }
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<File> filesToSend = new ArrayList<>();
                    for (Integer selectedKey : selected) {
                        filesToSend.add(files[selectedKey]);
                    }
                    _sendLogFiles(activity, filesToSend);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        } catch (Exception ex) {
            l(ex);
        }
    }

    private static void _sendLogFiles(final Activity activity, List<File> files) {
        try {
            final ArrayList<Uri> uris = new ArrayList<>();

            if (files == null || files.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            for (File file : files) {
                if (file.isFile()) {
                    // Directories are skipped. The authority string must match a FileProvider
                    // declared for the app, or getUriForFile throws and the catch logs it.
                    uris.add(FileProvider.getUriForFile(activity, "com.bradania.android.sdk.logs.provider", file));
                }
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("vnd.android.cursor.dir/email");

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
            activity.startActivity(Intent.createChooser(shareIntent, "SDK Logs"));

        } catch (Exception ex) {
            l(ex);
        }
    }

    public static void setSDKUserID(String key) {
    }

    public static synchronized void l(String msg, Object... args) {
        // Formats only when arguments are given, so a message containing % with no arguments is
        // logged as is instead of failing in String.format.
        String formatMsg = (args == null || args.length == 0 ? msg : String.format(Locale.US, msg, args));
        l(formatMsg);
    }

    public static synchronized void l(Throwable throwable, String msg, Object... args) {
        if (throwable != null) {
            l(getStackTraceString(throwable));
        }
        l(msg, args);
    }

    public static synchronized void l(Throwable throwable, String msg) {
        if (throwable != null) {
            l(getStackTraceString(throwable));
        }
        l(msg);
    }

    public static synchronized void l(Throwable throwable) {
        l(getStackTraceString(throwable));
    }

    public static synchronized void l(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }

        // Logging is only enabled in TEST builds
        if ("RELEASE".contentEquals("TEST")) {

            if (EDebug.outLog != null) {
                String date = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
                EDebug.outLog.l(date + " -> " + msg);
            }

            // For example, a 5000-character message goes out as pieces 0–2047, 2048–4095 and
            // 4096–4999.
            for (int position = 0; position < msg.length(); ) {
                Log.d(TAG, msg.substring(position, Math.min(msg.length(), position + chunkSize)));
                position += chunkSize;
            }

            writeToLogFile(msg);
        }
    }

    private static synchronized void writeToLogFile(String msg) {

        if (EDebug.file == null) {
            return;
        }

        // Each file line gets the process and thread ids, since several threads can write to the
        // shared file.
        String fullMsg = "pid:" + Process.myPid() + " tid:" + Process.myTid() + " | " + msg;
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date());

        try {
            String text = date + ":[" + "4.2.282" + "]:" + fullMsg + '\n';
            if (!EDebug.file.exists()) {
                EDebug.file.createNewFile();
            }
            if (fileWriter == null) {
                fileWriter = new FileWriter(EDebug.file, true);
            }
            fileWriter.write(text);
            // Flushing after each line puts the text on disk without closing the shared writer.
            fileWriter.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getStackTraceString(Throwable tr) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Hook for hosts that want SDK messages. It is called from inside the synchronized l(String),
     * so an implementation runs while the class lock is held.
     */
    public interface OLog {
        void l(String data);
    }
}
