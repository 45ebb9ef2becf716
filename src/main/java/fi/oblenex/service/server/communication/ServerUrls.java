/*
 * Resolves the server base address once and turns fixed paths into the URL constants the tasks
 * post to. The base comes from the "oblenex.environment.url" app metadata when present, otherwise
 * from the built-in default, and is cached in a static field. All constants are built while the
 * class initialises, so they all share the same base.
 */
package fi.oblenex.service.server.communication;

import fi.oblenex.service.common.AppUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Server url paths
 */
public class ServerUrls {

    private static String serverUrl = null;
    /**
     * This field must stay declared above the URL constants: static fields initialise in text
     * order, and buildUrl reads this default while the constants are built.
     */
    private static String defaultServerUrl = "https://api.test.backend.example/api";

    /**
     * Build a full URL from a given path. The path should start with "/".
     *
     * @param path Path to append to base URL.
     *
     * @return Complete URL or null on failure.
     */
    private static URL buildUrl(String path) {
        try {
            if (null == serverUrl) {
                String envUrl = AppUtil.getMetaData("oblenex.environment.url");
                if (envUrl != null)
                    serverUrl = envUrl;
                else
                    serverUrl = ServerUrls.defaultServerUrl;

                AppUtil.log("Url", "Using server url:" + serverUrl);
            }

            return new URL(serverUrl + path);
        } catch (MalformedURLException mue) {
            // A malformed address leaves the matching constant null, so callers receive null
            // rather than an exception.
            return null;
        }
    }

    protected static URL appendEncodedPath(URL oldUrl, String path) {
        String url = null;
        try {
            // Maps "+" to "-" and "/" to "_", then URL-encodes the result, so "ab+c/d=" becomes
            // "ab-c_d%3D". UTF-8 is always supported, so the catch below is not expected to run.
            String pathEncoded = URLEncoder.encode(path.replace("+", "-").replace("/", "_"), "UTF-8");
            // No separator is added, so the base URL should end with "/", as setTimeUrl and the
            // pin URLs do.
            url = oldUrl + pathEncoded;
        } catch (UnsupportedEncodingException ex) {
            AppUtil.logError("Url", ex.getMessage(), ex);
        }

        try {
            return new URL(url);
        } catch (MalformedURLException mue) {
            return null;
        }
    }

    public static String getServerUrl() {
        // This is non-null once the class has initialised, because building the constants resolves
        // it.
        return serverUrl;
    }

    public static final URL loginUrl = buildUrl("/login");
    public static final URL registerDeviceUrl = buildUrl("/registerdevice");
    public static final URL synchronizeUrl = buildUrl("/synchronize");
    public static final URL myProfileUrl = buildUrl("/myprofile");
    public static final URL changePasswordUrl = buildUrl("/changePassword");
    public static final URL setTimeUrl = buildUrl("/V2/settime/");
    public static final URL maintenanceUrl = buildUrl("/V2/maintenance");
    public static final URL blackListDeliveredUrl = buildUrl("/blackListDelivered");
    public static final URL pinDeliveredUrl = buildUrl("/pin/delivered/");
    public static final URL pinFailedUrl = buildUrl("/pin/failed/");
    public static final URL deviceInfoUrl = buildUrl("/V2/deviceinfo");
    public static final URL tosUrl = buildUrl("/tos");

    /*
    * Not used; built without keeping the result
    * */
    static {
        buildUrl("/eventLogs/last/");
        buildUrl("/errorreport");
    }
}
