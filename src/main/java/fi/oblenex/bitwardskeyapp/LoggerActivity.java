/*
 * Shows a live, filtered stream of the device log in a scrolling monospace view, and lets the user
 * email a captured log file, trigger an access request and toggle debug preferences. A
 * LogcatReader is started in onResume and stopped in onPause. It feeds raw lines to logListener,
 * which filters them and passes the kept ones through appendLogLine to appendToLogView, which
 * appends on the UI thread. Sending goes emailLog, then createLogUri, then writeLogcatFile, which
 * dumps recent logcat into the private logs directory and exposes the file through a FileProvider
 * content URI. The shared Preferences in settings drive filtering and autoscroll, and the options
 * dialog writes them.
 */
package fi.oblenex.bitwardskeyapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.res.OblenexService;
import app.res.ResourceException;
import app.res.Resource;

import fi.oblenex.bitwardskeyapp.logcat.LogcatListener;
import fi.oblenex.bitwardskeyapp.logcat.LogcatReader;
import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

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
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LoggerActivity extends Activity {
    private TextView loggerText = null;
    private Button saveOrSendButton = null;

    /**
     * Private directory under getFilesDir() for captured log files; onCreate creates it and
     * deleteOldLogs prunes it on each resume.
     */
    private File logsDir = null;
    private Preferences settings = null;
    /**
     * Built once in onCreate around logListener; onResume starts it and onPause stops it.
     */
    private LogcatReader logcatStreamer = null;

    /**
     * Only filters here; appendToLogView does the view work on the UI thread, so this listener
     * never touches the TextView directly.
     */
    private LogcatListener logListener = new LogcatListener() {
        // Matches the " E/" marker that logcat's text formats put before the tag of error-level
        // entries, e.g. "... E/Tag(123): msg"; the single-character class [E] is just the letter
        // E.
        private Pattern errorPattern = Pattern.compile(" [E]/");

        // Expands each tab into eight spaces and adds a newline, because TextView.append adds no
        // line break. It returns the line when show-all is on or the line is an error entry, and
        // null otherwise.
        private String filterLine(String line) {
            line = line.replaceAll("\\t", "        ") + "\n";

            // The preference is read for every line, so ticking "Logcat: show all" in the options
            // takes effect on the running stream without restarting the reader.
            if (settings.getBoolean("logcat-showall") || errorPattern.matcher(line).find()) {
                return line;
            } else {

                // A null result tells onLine to drop the line.
                return null;
            }
        }

        @Override
        public void onLine(String msg) {
            String filtered = filterLine(msg);
            if (filtered != null) {
                appendLogLine(filtered);
            }
        }
    };

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat fullTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

    /**
     * Uses dashes instead of colons and spaces so the stamp can sit inside a file name that
     * createLogUri builds.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
            Locale.getDefault());

    /**
     * Sends one attachment with ACTION_SEND_MULTIPLE and type message/rfc822, which makes the
     * chooser offer mail apps. A null addr leaves the recipient empty. The subject and the file
     * name are both stamped from the same now, so they match. If the capture fails, the user gets
     * a toast and no intent is started.
     */
    private void emailLog(String addr) {
        Date now = new Date();
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        if (addr != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addr});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Keyline log" + " [" + fullTimestampFormat.format(now) + "]");
        ArrayList<Uri> uris = new ArrayList<>();

        // Log file
        Uri fileuri = createLogUri(now);
        // createLogUri returns null on any failure while writing the file or building the URI.
        if (fileuri == null) {
            Toast.makeText(this, "Failed to capture the log.", Toast.LENGTH_SHORT).show();
            return;
        }
        uris.add(fileuri);

        // With SEND_MULTIPLE, EXTRA_STREAM must be an ArrayList of Uri, not a single Uri.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen mail app read the FileProvider content URI even though the file lives in
        // app-private storage.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Without any activity that handles the intent, startActivity throws
            // ActivityNotFoundException, which becomes a toast below.
            startActivity(Intent.createChooser(emailIntent, "Sending log via email"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing, so the activity instance
        // survives. onPause still stops the reader.
        moveTaskToBack(true);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyAppUtil.initAccessService(getApplicationContext());

        settings = Preferences.getInstance(getApplicationContext());
        logsDir = new File(getFilesDir(), "logs");
        // The boolean result is ignored; mkdirs returns false when the directory already exists.
        logsDir.mkdirs();

        setContentView(R.layout.activity_logger);

        loggerText = findViewById(R.id.loggerText);
        loggerText.setTypeface(Typeface.MONOSPACE);
        loggerText.setTextSize(8);
        // ScrollingMovementMethod plus horizontal scrolling makes the TextView scroll its own
        // content without wrapping long lines; appendToLogView's scrollTo relies on that.
        loggerText.setMovementMethod(new ScrollingMovementMethod());
        loggerText.setHorizontallyScrolling(true);
        loggerText.setText(buildLogHeader());

        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear resets the text to a fresh header with the current time and jumps back to
                // the top.
                loggerText.setText(buildLogHeader());
                loggerText.scrollTo(0, 0);
            }
        });

        findViewById(R.id.ble_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OblenexService service = KeyAppUtil.initAccessService(LoggerActivity.this);
                // With no service, the click only logs and does nothing else.
                if (service == null) {
                    AppUtil.log("LoggerActivity", "Keyline Service not initialized");
                    return;
                }

                AppUtil.log("LoggerActivity", "App version: 1.0.113 (2019-10-01)");
                AppUtil.log("LoggerActivity", "Triggering BLEService...");

                try {
                    KeyAppUtil.initAccessService(LoggerActivity.this).requestAccess(new OblenexService.AccessRequestCallback() {
                        @Override
                        public void onResourceSelectionRequired(final List<Resource> resources, final OblenexService.ResourceSelector callback) {
                            String[] names = new String[resources.size()];
                            for (int i = 0; i < resources.size(); ++i) {
                                names[i] = resources.get(i).getAdditionalInfo();
                            }

                            new AlertDialog.Builder(LoggerActivity.this)
                                    .setItems(names, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            callback.select(resources.get(i));
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            // The dialog is cancelable, so back or a tap outside
                                            // reports select(null) to the service instead of
                                            // leaving the selection unanswered.
                                            callback.select(null);
                                        }
                                    })
                                    .setCancelable(true)
                                    .setTitle("Select resource")
                                    .create()
                                    .show();
                        }

                        @Override
                        public void onAccessGranted(Resource resource) {
                            // Every outcome callback only logs, with its reason or error code;
                            // nothing changes on screen.
                            AppUtil.log("LoggerActivity", "onAccessGranted()");
                        }

                        @Override
                        public void onAccessDenied(Resource resource, int reasonCode) {
                            AppUtil.log("LoggerActivity",
                                    "onAccessDenied(): reasonCode: " + reasonCode);
                        }

                        @Override
                        public void onResourceNotFound(Resource resource) {
                            AppUtil.log("LoggerActivity", "onResourceNotFound()");
                        }

                        @Override
                        public void onError(Resource resource, int errorCode) {
                            AppUtil.log("LoggerActivity", "onError(): errorCode: " + errorCode);
                        }
                    });

                } catch (ResourceException ex) {
                    AppUtil.logError("LoggerActivity", ex.getMessage(), ex);
                }
            }
        });

        saveOrSendButton = findViewById(R.id.save_or_send_button);
        saveOrSendButton.setText("Send");
        saveOrSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes a fixed recipient, so the mail arrives with the address already filled
                // in.
                emailLog("log-recipient@mail.example");
            }
        });

        findViewById(R.id.option_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog(view);
            }
        });

        logcatStreamer = new LogcatReader(logListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here and clearing the view means no lines pile up while the activity is hidden.
        logcatStreamer.stop();
        loggerText.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (settings == null) {
            // Covers the case where settings is still null, since the listener and the options
            // dialog dereference it.
            settings = Preferences.getInstance(getApplicationContext());
        }

        // Removes capture files older than ten minutes each time the screen returns.
        deleteOldLogs();

        // Clears without a header, so a resumed session shows only the lines the restarted reader
        // delivers.
        loggerText.setText("");
        logcatStreamer.start();
    }

    private Pattern errorLinePattern = Pattern.compile(" [E]/");

    /**
     * Same rule as filterLine, applied to raw lines for the saved file: kept when show-all is on
     * or the line has the " E/" error marker, with no tab expansion.
     */
    private boolean isLogLineVisible(String logLine) {
        if (settings.getBoolean("logcat-showall")) {
            return true;
        }

        if (errorLinePattern.matcher(logLine).find()) {
            return true;
        }

        return false;
    }

    /**
     * Runs logcat with -t 5000, which prints the last 5000 entries in time format and exits. That
     * end of output is what makes the readLine loop stop. The file gets the header followed by the
     * visible lines. It returns null if any IOException occurs.
     */
    private File writeLogcatFile(String filename) {
        try {
            File result = new File(logsDir, filename);
            Process process = Runtime.getRuntime().exec("logcat -t 5000 -v time");
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            PrintStream os = new PrintStream(new FileOutputStream(result));
            String line;
            os.print(buildLogHeader());
            while (((line = br.readLine()) != null)) {
                if (isLogLineVisible(line)) {
                    os.print(line + "\n");
                }
            }
            os.flush();
            os.close();
            is.close();

            // Deletes the file after 10 * 60 * 1000 = 600,000 ms, enough for the mail app to read
            // it. deleteOldLogs applies the same age limit on resume to files whose delayed delete
            // never ran.
            AppUtil.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (result.exists()) {
                        result.delete();
                    }
                }
            }, 10 * 60 * 1000);

            return result;
        } catch (IOException e) {
            AppUtil.logError("LoggerActivity", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Posts to the UI thread, so callers may be on any thread. A line that arrives before the view
     * has a layout, or after loggerText is gone, is dropped.
     */
    private void appendToLogView(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loggerText == null) {
                    return;
                }
                if (loggerText.getLayout() == null) {
                    return;
                }

                loggerText.append(msg);

                if (!settings.getBoolean("logcat-do-not-follow")) {
                    // Scroll target is the top of the line past the last one minus the view
                    // height. For example, 120 lines of 10 px give 1200 and a height of 800 gives
                    // 400, which puts the last line at the bottom. Content shorter than the view
                    // gives a negative value, so the view stays at 0.
                    int scrollAmount = loggerText.getLayout().getLineTop(
                            loggerText.getLineCount())
                            - loggerText.getHeight();
                    if (scrollAmount > 0)
                        loggerText.scrollTo(0, scrollAmount);
                    else
                        loggerText.scrollTo(0, 0);
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private String buildLogHeader() {
        StringBuffer ret = new StringBuffer();
        ret.append("\n");
        ret.append("== logcat started =================================\n");
        ret.append("time: " + fullTimestampFormat.format(new Date()) + "\n");
        ret.append("applicationId: fi.harbor.harborapp" + "\n");
        ret.append("versionName: 1.0.113 (2019-10-01)" + "\n");
        ret.append("versionCode: 113" + "\n");
        ret.append("buildType: release" + "\n");
        ret.append("flavor: harborProd" + "\n");
        ret.append("device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
        ret.append("androidSdkVersion: " + android.os.Build.VERSION.SDK_INT + "\n\n");
        return ret.toString();
    }

    /**
     * The listener's only way into the view; it delegates to appendToLogView, which handles
     * threading.
     */
    public void appendLogLine(String msg) {
        appendToLogView(msg);
    }

    /**
     * The authority, package name plus ".log.provider", must match a FileProvider whose paths
     * cover logsDir, or getUriForFile throws. If writeLogcatFile returned null, getUriForFile also
     * throws. The broad catch turns any of these into a null return.
     */
    private Uri createLogUri(Date when) {
        try {
            File logcatRaw = writeLogcatFile("keyline-logcat-" + fileStampFormat.format(when) + ".txt");
            return FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".log.provider",
                    logcatRaw);

        } catch (Exception ex) {
            AppUtil.logError("LoggerActivity", ex.getMessage(), ex);
            return null;
        }
    }

    private void deleteOldLogs() {
        long now = System.currentTimeMillis();
        // listFiles returns null when the directory is missing or unreadable, which is treated as
        // nothing to delete.
        File[] files = logsDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Age is measured from last modification against the same 600,000 ms limit as the
            // delayed delete in writeLogcatFile.
            if (now - f.lastModified() > 10 * 60 * 1000) {
                f.delete();
            }
        }
    }

    /**
     * The position of each label is its index in optionStates, in the reads at the top of
     * showOptionsDialog and in the switch cases; reordering one without the others ties checkboxes
     * to the wrong preferences.
     */
    final String[] optionLabels = {
            "Skip maintenance",
            "BLE background scan:\nno service uuid filtering",
            "BLE Extended BLE timeout:\nnormal 10s, now 60s",
            "Aggressive retry",
            "Logcat: show in main view",
            "Logcat: show all",
            "Logcat: remove prefix",
            "Logcat: do not autoscroll",
            "Triple tap to open\nclosest resource"
    };
    /**
     * One flag per label, nine in all, shared with the dialog as its checked-state array.
     */
    private boolean[] optionStates = new boolean[optionLabels.length];

    /**
     * Reloads every state from settings before each show, so the checkboxes reflect the current
     * preferences. Index 6 is inverted: "remove prefix" is checked when "logcat-show-prefix" is
     * false. Each tick is written to settings at once, and there is no cancel; the dialog is not
     * cancelable, so only Close dismisses it.
     */
    private void showOptionsDialog(View anchorView) {
        optionStates[0] = settings.getBoolean("skip.maintenance");
        optionStates[1] = settings.getBoolean("ble-no-service-uuid-filtering");
        optionStates[2] = settings.getBoolean("ble-gatt-timeout-long");
        optionStates[3] = settings.getBoolean("aggressive.retry");
        optionStates[4] = settings.getBoolean("logcat-visible");
        optionStates[5] = settings.getBoolean("logcat-showall");
        optionStates[6] = !settings.getBoolean("logcat-show-prefix");
        optionStates[7] = settings.getBoolean("logcat-do-not-follow");
        optionStates[8] = settings.getBoolean("detect.taps");

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                this, R.style.AlertDialogStyle);
        dlgBuilder.setTitle("Options");
        dlgBuilder.setCancelable(false);
        dlgBuilder.setIcon(R.mipmap.app_icon);
        dlgBuilder.setMultiChoiceItems(
                optionLabels,
                optionStates,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        // Keeps the shared array in step with the visible checkbox.
                        optionStates[which] = isChecked;
                        switch (which) {
                            case 0:
                                settings.setBoolean("skip.maintenance", isChecked);
                                break;
                            case 1:
                                settings.setBoolean("ble-no-service-uuid-filtering", isChecked);
                                break;
                            case 2:
                                settings.setBoolean("ble-gatt-timeout-long", isChecked);
                                break;
                            case 3:
                                settings.setBoolean("aggressive.retry", isChecked);
                                break;
                            case 4:
                                settings.setBoolean("logcat-visible", isChecked);
                                break;
                            case 5:
                                settings.setBoolean("logcat-showall", isChecked);
                                break;
                            case 6:
                                // Written inverted, matching the negated read of index 6 above.
                                settings.setBoolean("logcat-show-prefix", !isChecked);
                                break;
                            case 7:
                                settings.setBoolean("logcat-do-not-follow", isChecked);
                                break;
                            case 8:
                                settings.setBoolean("detect.taps", isChecked);
                                break;
                        }

                        // Runs after every toggle, whichever option changed.
                        KeyAppUtil.initAccessService(getApplicationContext());
                    }
                });
        dlgBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgBuilder.create().show();
    }
}
