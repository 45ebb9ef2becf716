package fi.oblenex.bitwardskeyapp.logcat;

import fi.oblenex.service.common.AppUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Runs logcat twice: a one-shot dump of recent lines, then a follow mode that blocks until the
 * process ends or is destroyed.
 */
public class LogcatReader implements Runnable
{
    private static String TAG = "LogcatReader";

    private Thread thread = null;

    private LogcatListener listener = null;

    protected static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected static SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

    public LogcatReader(LogcatListener listener)
    {
        this.listener = listener;
    }

    /**
     * Tells is reader running or not
     *
     * @return true, if running
     */
    public synchronized boolean isRunning()
    {
        // True from start until stop or the end of run clears the thread.
        return thread != null;
    }

    /**
     * Starts Logcat reader. Reader listens to changes to Logcat content, listener method will be called
     * once a line is added to Logcat. Reader is executed in background thread.
     */
    public synchronized void start()
    {
        AppUtil.logError(TAG, "start()");

        // Repeated start calls do nothing while a reader thread exists.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the reader.
     */
    public synchronized void stop()
    {
        AppUtil.logError(TAG, "stop()");

        if (thread != null) {
            // Destroying logcat closes its output, so the blocking readLine in run returns null
            // and the thread exits. Before run has started logcat there is none; run then starts
            // none, as its thread is no longer the reader's.
            if (process != null) {
                process.destroy();
            }
            thread = null;
        }
    }

    Process process = null;

    /**
     * Starts logcat for the reader's thread. A thread that stop or a later start has replaced gets
     * an IOException instead, which ends its run.
     */
    private synchronized Process exec(String command) throws IOException
    {
        if (thread != Thread.currentThread()) {
            throw new IOException("LogcatReader stopped");
        }
        process = Runtime.getRuntime().exec(command);
        return process;
    }

    @Override
    public void run()
    {
        try {
            AppUtil.logError(TAG, "LogcatReader running");

            // Dump last 5000 log file lines (if any)
            Process dump = exec("logcat -t 5000 -v time");
            BufferedReader reader = new BufferedReader(new InputStreamReader(dump.getInputStream()));
            String s = reader.readLine();
            String last = null;
            int dumped = 0;
            // readLine returns null once logcat -t exits after its dump.
            while (s != null) {
                listener.onLine(s);
                last = s;
                dumped++;
                s = reader.readLine();
            }
            dump.destroy();

            // Continue reading log file. It begins with the recent lines again; those up to the
            // dump's last one were given already and are skipped.
            reader = new BufferedReader(new InputStreamReader(exec("logcat -T 5000 -v time").getInputStream()));
            s = reader.readLine();
            while (s != null) {
                if (dumped > 0) {
                    dumped = s.equals(last) ? 0 : dumped - 1;
                } else {
                    listener.onLine(s);
                }
                s = reader.readLine();
            }
        } catch (IOException e) {
            // NOP
        }

        // Reached on normal end or IOException. The thread is cleared before onStopped, so
        // isRunning is already false inside the callback. A thread that stop or a later start
        // has replaced leaves the process and thread to the reader's current one.
        synchronized (this) {
            if (thread == Thread.currentThread()) {
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                thread = null;
            }
        }
        AppUtil.logError(TAG, "LogcatReader stopped");
        listener.onStopped();
    }
}
