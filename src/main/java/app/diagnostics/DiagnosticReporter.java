package app.diagnostics;

import fi.oblenex.service.common.AppUtil;

import java.util.Properties;
import java.util.TreeMap;

/**
 * Diagnostic reports, sent only when the "diagnostic.enabled" preference is on (the callers check
 * it). A report goes into the app's log, so the log panels show it and the error report and log
 * export carry it; an error report shows in the errors-only view.
 */
public class DiagnosticReporter {

    public static void report(Properties properties, boolean error) {
        report(String.valueOf(new TreeMap<>(properties)), error);
    }

    public static void report(String message, boolean error) {
        if (error) {
            AppUtil.logError("Diagnostics", message);
        } else {
            AppUtil.log("Diagnostics", message);
        }
    }
}
