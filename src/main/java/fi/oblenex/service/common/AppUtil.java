/*
 * Static helpers shared across the app: hex and Base64 conversion, MAC address checks and
 * formatting, device capability and permission queries, cached named Handlers, error logging, and
 * token selection. Most device queries read the application Context that setContext stores, so
 * that must run first; Preferences.getInstance and ServerTime's receiver also set it. Handler
 * creation is synchronized on the class so each name gets one Handler. Error lines go to Android's
 * log and, when a Logger is set, to it as well.
 */
package fi.oblenex.service.common;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;

import app.data.Token;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppUtil
{
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected static SimpleDateFormat DATE_SLIDER_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());

    protected static SimpleDateFormat TIME_SLIDER_FORMAT = new SimpleDateFormat("HH:mm aaa", Locale.getDefault());

    /**
     * Uppercase digits indexed by nibble value, used by toHexString.
     */
    protected static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Application context stored by setContext; every method that reads it gets null or fails
     * before it is set.
     */
    private static Context appContext = null;

    /**
     * When non-null, logError forwards each line here too; while null only Android's log gets it.
     */
    private static Logger logger = null;

    /**
     * One Handler per name, only touched inside synchronized getHandler, so each name's thread is
     * started once.
     */
    private static HashMap<String, Handler> handlers = new HashMap<>();

    public static SecureRandom rnd = new SecureRandom();

    /**
     * Below API 23 only isKeyguardSecure is available; from API 23 isDeviceSecure is used instead.
     */
    public static boolean isDeviceSecure()
    {
        KeyguardManager keyguardManager = (KeyguardManager) AppUtil.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (keyguardManager.isKeyguardSecure()) {
                return true;
            }
        } else {
            if (keyguardManager.isDeviceSecure()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks by round trip: colons are stripped, the hex is parsed, and the bytes are written back
     * as uppercase colon-separated pairs, then compared ignoring case. Example: "aa:bb:cc" gives
     * "AA:BB:CC", so true; "aabbcc" gives "AA:BB:CC" and does not match, so false. Null, empty or
     * non-hex input ends in a caught exception or a mismatch and gives false.
     */
    public static boolean isMacAddress(String macAddress)
    {
        try {
            byte[] addressBytes = AppUtil.hexToBytes(macAddress.replace(":", ""));
            String formatted = String.format("%02X", addressBytes[0]);
            for (int i=1; i<addressBytes.length; i++) {
                formatted = formatted + ":" + String.format("%02X", addressBytes[i]);
            }
            if (macAddress.equalsIgnoreCase(formatted)) {
                return true;
            }
        } catch (Throwable t) {
            // Nothing to do
        }
        return false;
    }

    /**
     * Null passes through as null; Android's Base64.decode throws IllegalArgumentException on bad
     * Base64 text.
     */
    public static String base64ToHex(String s)
    {
        if (s == null) {
            return null;
        }
        return AppUtil.toHexString(AppUtil.decodeBase64(s));
    }

    public static synchronized Handler getMainHandler()
    {
        return getHandler("MAIN");
    }

    /**
     * Each byte is masked to 0..255, then written as high nibble and low nibble: byte -1 gives 255
     * and "FF". A null array gives the text "null", not null.
     */
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null) {
            return "null";
        }
        char[] out = new char[bytes.length * 2];
        for(int i=0; i<bytes.length; i++) {
            int c = ((bytes[i]) & 0xFF);
            out[i * 2] = HEX_DIGITS[c >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[c & 0x0F];
        }
        return new String(out);
    }

    /**
     * Input holding a colon after its first character is returned unchanged; otherwise a colon is
     * put after every two characters, so "AABBCC" becomes "AA:BB:CC". Expects an even length of at
     * least two.
     */
    public static String formatMacAddress(String mac)
    {
        if (mac == null) {
            return null;
        }
        if (mac.indexOf(":") > 0) {
            return mac;
        }

        String fmac = mac.substring(0, 2);
        for (int i = 2; i < mac.length(); i += 2) {
            fmac = fmac + ":" + mac.substring(i, i + 2);
        }
        return fmac;
    }

    /**
     * "MAIN" binds to the main looper; any other name starts a HandlerThread of that name, and
     * getLooper waits until that thread's looper exists.
     */
    public static synchronized Handler getHandler(String name)
    {
        Handler h = handlers.get(name);
        if (h == null) {
            if ("MAIN".equals(name)) {
                h = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread handlerThread = new HandlerThread(name);
                handlerThread.start();
                h = new Handler(handlerThread.getLooper());
            }
            handlers.put(name, h);
        }
        return h;
    }

    public static boolean hasBluetooth()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) AppUtil.getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter() != null;
    }

    public static String hexToBase64(String s)
    {
        if (s == null) {
            return null;
        }
        return AppUtil.encodeBase64(AppUtil.hexToBytes(s));
    }

    /**
     * Odd length gets a leading zero: "abc" becomes "0abc" and gives {0x0A, 0xBC}. A non-hex
     * character raises NumberFormatException, which is logged and turned into a null result; an
     * empty string gives an empty array.
     */
    public static byte[] hexToBytes(String s)
    {
        if (s == null) {
            return null;
        }

        try {
            int len = s.length();
            if (len % 2 == 1) {
                s = "0" + s;
                len++;
            }

            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                if (Character.digit(s.charAt(i), 16) < 0 || Character.digit(s.charAt(i + 1), 16) < 0) {
                    throw new NumberFormatException("not a hex digit");
                }
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        } catch (Exception ex) {
            AppUtil.logError("Util", "Bad hex string: '" + s + "'");
            AppUtil.logError("Util", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Any Throwable from the check, including a null appContext, gives false.
     */
    public static boolean isPlayServicesAvailable()
    {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Throwable t) { }
        return false;
    }

    public static boolean hasNfc()
    {
        NfcManager nfcManager = (NfcManager) AppUtil.getContext().getSystemService(Context.NFC_SERVICE);
        return nfcManager.getDefaultAdapter() != null;
    }

    /**
     * True when getting the SafetyNet client throws nothing; any Throwable, linkage errors
     * included, gives false.
     */
    public static boolean isProviderInstalled()
    {
        try {
            SafetyNet.getClient(AppUtil.appContext);
            return true;
        } catch (Throwable t) { }
        return false;
    }

    public static String toBase64String(byte[] data)
    {
        if (data == null) {
            return null;
        }
        return encodeBase64(data);
    }

    /**
     * NO_WRAP keeps the output on one line with no line breaks.
     */
    public static String encodeBase64(byte[] data)
    {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String s)
    {
        if (s == null) {
            return null;
        }
        return Base64.decode(s, Base64.NO_WRAP);
    }

    /**
     * A missing package, a null appContext or an absent meta-data bundle each end in a logged
     * exception and a null result.
     */
    public static String getMetaData(String name)
    {
        try {
            ApplicationInfo ai = AppUtil.appContext.getPackageManager().getApplicationInfo(AppUtil.appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(name);
        } catch (NameNotFoundException e) {
            AppUtil.logError("Util", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            AppUtil.logError("Util", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    public static boolean hasNfcPermission()
    {
        return ContextCompat.checkSelfPermission(AppUtil.getContext(), Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either coarse or fine location is enough.
     */
    public static boolean hasLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(AppUtil.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(AppUtil.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean isKeyguardLocked()
    {
        KeyguardManager myKM = (KeyguardManager) AppUtil.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        }
        return false;
    }

    /**
     * Concatenating with "" turns a null message into "null". The tag gets the thread name
     * appended, so "Util" on the main thread becomes "Util,main".
     */
    public static void logError(String tag, String log)
    {
        log = "" + log;

        tag += "," + Thread.currentThread().getName();

        Log.e(tag, log);
        if (logger != null) {
            logger.log(tag, log);
        }
    }

    /**
     * Same tag and null handling as the two-argument form, with the throwable passed to both
     * sinks.
     */
    public static void logError(String tag, String log, Throwable t)
    {
        log = "" + log;

        tag += "," + Thread.currentThread().getName();

        Log.e(tag, log, t);
        if (logger != null) {
            logger.log(tag, log, t);
        }
    }

    /**
     * Non-error log line beside logError: same tag form, logged at debug level, so the log panels
     * show it only with "show all".
     */
    public static void log(String tag, String log)
    {
        // Unlike logError, nothing is forwarded to the Logger.
        Log.d(tag + "," + Thread.currentThread().getName(), "" + log);
    }

    public static void log(String tag, String log, Throwable t)
    {
        Log.d(tag + "," + Thread.currentThread().getName(), "" + log, t);
    }

    /**
     * The developer log panel and its access feedback are on.
     */
    public static boolean isLoggingEnabled()
    {
        // Only the exact stored text "true" enables it; an absent key counts as off.
        return Preferences.getInstance().getBoolean("show.logger");
    }

    /**
     * Seeds the shared SecureRandom before a lock exchange, so the first challenge answer does not
     * wait for it.
     */
    public static void init()
    {
        rnd.nextBytes(new byte[1]);
    }

    /**
     * A token seed from the backend is its text's UTF-8 bytes.
     */
    public static byte[] toBytes(String s)
    {
        if (s == null) {
            return null;
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each UTF-8 byte becomes one char 0..255, so "é" turns into two chars. Null input throws.
     */
    public static String utf8ToLatin1(String s)
    {
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    public static boolean isBluetoothEnabled()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) AppUtil.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static Context getContext()
    {
        return appContext;
    }

    /**
     * A null argument is ignored and the previous context kept.
     */
    public static void setContext(Context context)
    {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns the token that is valid now and stays valid the longest.
     */
    public static Token selectActive(List<Token> list)
    {
        // Starts from a new Token, which is what comes back when the list is empty or holds no
        // valid token.
        Token selectedToken = new Token();
        for (Token t : list) {
            // notBefore and notAfter are parsed as epoch millis for start and end, with validity
            // strictly between them. A non-numeric value throws NumberFormatException.
            if (Long.valueOf(t.getNotBefore()) < new Date().getTime() && Long.valueOf(t.getNotAfter()) > new Date().getTime()) {
                // While the selected token has no seed, the first valid one is taken; after that a
                // token replaces it only with a strictly later notAfter, so ties keep the earlier
                // one. Example: valid A ending at 2000 and B at 3000 gives B.
                if (selectedToken.getSeed() == null || Long.valueOf(t.getNotAfter()) > Long.valueOf((selectedToken.getNotAfter()))) {
                    selectedToken = t;
                }
            }
        }
        return selectedToken;
    }
}
