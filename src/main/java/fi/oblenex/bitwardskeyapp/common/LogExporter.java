/*
 * Collects recent logcat output into a text file in the app's internal "logs" directory and offers
 * it as an email attachment. sendLogByEmail sets up the directory, and createLogUri calls
 * captureLogcat to write the file. FileProvider then turns the file into a content URI for a send
 * intent. captureLogcat prefixes the file with a build and device header, and it keeps only error
 * lines unless the "logcat-showall" preference is on. It also schedules the file's deletion on the
 * main handler.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Captures logcat into a file and shares it by email.
 */
public class LogExporter {
    public static final String TAG = "e";

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * File names come out as "lockbox-logcat-" plus this pattern plus ".txt", with dashes in place
     * of spaces and colons.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

    // Directory where log files are stored
    private static File logDir = null;

    // Pattern used to match error lines
    private static final Pattern errorLinePattern = Pattern.compile(" [E]/");

    /**
     * Sets the shared logDir that captureLogcat writes into, so it must run before any capture.
     * mkdirs is a no-op when the directory already exists.
     */
    private static void initLogDir(Context context) {
        // create logs dir in internal storage
        logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
    }

    private static File captureLogcat(String fileName) {
        try {
            final File logFile = new File(LogExporter.logDir, fileName);
            // "-t 5000" makes logcat print at most the last 5000 lines and exit, so the read loop
            // below reaches end of stream. "-v time" gives each line a timestamp and a "P/Tag"
            // priority prefix.
            final String command = "logcat -t 5000 -v time";

            // logcat command will be run in a separate process
            Process process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // The header is written first, then each filtered line with its newline restored,
            // since readLine strips it.
            PrintStream printer = new PrintStream(new FileOutputStream(logFile));
            printer.print(buildLogHeader());
            String line;
            while ((line = reader.readLine()) != null) {
                if (isErrorLine(line)) {
                    printer.print(line + "\n");
                }
            }
            printer.flush();
            printer.close();
            inputStream.close();

            // delete the file in 10 minutes
            AppUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                }
            }, 10 * 60 * 1000);

            return logFile;

        } catch (IOException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            return null;
        }
    }


    /**
     * Builds the text block at the top of each log file: the current time, fixed build fields, and
     * the running device's manufacturer, model and SDK level.
     */
    private static String buildLogHeader() {
        return new StringBuffer()
                .append("\n== logcat started =================================\n")
                .append("time: " + dateTimeFormat.format(new Date()))
                .append("\n" + "applicationId: fi.stanley.stanleyapp")
                .append("\n" + "versionName: 1.0.113 (2019-10-01)")
                .append("\n" + "versionCode: 113")
                .append("\n" + "buildType: release")
                .append("\n" + "flavor: northgateProd")
                .append("\n" + "device: " + Build.MANUFACTURER + " " + Build.MODEL)
                .append("\n" + "androidSdkVersion: " + Build.VERSION.SDK_INT)
                .append("\n\n")
                .toString();
    }


    /**
     * The preference is read for every line, so changing it affects the next capture without a
     * restart.
     */
    private static boolean isErrorLine(String logLine) {

        // Show all when preferences key "logcat-showall" is set to true
        if (Preferences.getInstance().getBoolean("logcat-showall"))
            return true;

        // only errors
        if (errorLinePattern.matcher(logLine).find())
            return true;

        return false;
    }

    public static void sendLogByEmail(Context context, String email) {
        // Must come first, because the capture inside createLogUri writes into the directory that
        // this sets.
        initLogDir(context);

        Date now = new Date();
        String subject = "Lockbox log [" + dateTimeFormat.format(now) + "]";

        // build intent
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        // With a null address, no recipient is filled in and the user enters one in the email app.
        if (email != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // build arraylist uris
        ArrayList<Uri> uris = new ArrayList<>();

        // add Uris
        Uri logUri = createLogUri(context, now);
        // No chooser is shown without an attachment. The user sees a short toast instead.
        if (logUri == null) {
            Toast.makeText(context, "Failed to capture the log.", Toast.LENGTH_SHORT).show();
            return;
        }
        uris.add(logUri);

        // add the uris to intent
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // let the receiving app read the attached file
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent, "Sending log via email"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    // Captures the log file and returns a shareable URI for it
    private static Uri createLogUri(Context context, Date date) {
        try {
            // If capture fails, captureLogcat returns null and getUriForFile throws. The catch
            // then returns null, and no e-mail is offered.
            File logFile = captureLogcat("lockbox-logcat-" + fileNameFormat.format(date) + ".txt");
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws and this method returns null.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".log.provider", logFile);
        } catch (Exception e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            return null;
        }
    }
}
