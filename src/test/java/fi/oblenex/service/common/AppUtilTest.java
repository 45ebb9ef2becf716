/*
 * Checks AppUtil's hex, Base64 and MAC conversions, its choice of the active token, and that
 * Preferences values survive a simulated process restart.
 */
package fi.oblenex.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.data.Token;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest
{
    @Test
    public void resourceIdsConvertBetweenHexAndStoredBase64()
    {
        // Resource ids travel as hex and are stored as Base64: 0a1bff is three bytes, which encode
        // to four Base64 characters, and decoding back yields upper-case hex.
        String stored = AppUtil.hexToBase64("0a1bff");
        assertEquals("Chv/", stored);
        assertEquals("0A1BFF", AppUtil.base64ToHex(stored));
        // odd-length hex gets a leading zero
        assertEquals("0ABC", AppUtil.toHexString(AppUtil.hexToBytes("abc")));
        // Formatting puts a colon after every two hex digits; isMacAddress accepts the
        // colon-separated form in either letter case, not the bare digits.
        assertEquals("AA:BB:CC", AppUtil.formatMacAddress("AABBCC"));
        assertTrue(AppUtil.isMacAddress("aa:BB:01"));
        assertFalse(AppUtil.isMacAddress("aabb01"));
    }

    @Test
    public void selectActivePicksTheValidTokenThatLastsLongest()
    {
        // Four tokens around now: one expired, two valid with different ends, one not yet valid.
        // selectActive must skip the expired and future ones and, of the valid pair, take the one
        // whose notAfter is later.
        long now = System.currentTimeMillis();
        Token expired = token("old", now - 7200000, now - 3600000);
        Token shorter = token("short", now - 1000, now + 60000);
        Token longer = token("long", now - 1000, now + 3600000);
        Token future = token("future", now + 60000, now + 7200000);

        assertEquals("long", new String(AppUtil.selectActive(Arrays.asList(expired, shorter, longer, future)).getSeed()));
        // With no valid token, selectActive still returns a Token, but one with no seed.
        assertNull(AppUtil.selectActive(Arrays.asList(expired, future)).getSeed());
    }

    private static Token token(String seed, long notBefore, long notAfter)
    {
        // Validity bounds are kept as decimal millisecond strings.
        return new Token().setSeed(AppUtil.toBytes(seed)).setNotBefore("" + notBefore).setNotAfter("" + notAfter);
    }

    @Test
    public void preferencesAreKeptAcrossInstances() throws Exception
    {
        Preferences prefs = newProcessPreferences();
        // Setting a key to null removes it, as contains shows after the restart.
        prefs.setString("login.status", "true").setBoolean("show.logger", true).setString("gone", "x");
        prefs.setString("gone", null);

        prefs = newProcessPreferences();
        assertEquals("true", prefs.getString("login.status"));
        assertTrue(prefs.getBoolean("show.logger"));
        assertFalse(prefs.contains("gone"));
        assertTrue(AppUtil.isLoggingEnabled());
    }

    /**
     * What a new process gets: the settings file read again.
     */
    private static Preferences newProcessPreferences() throws Exception
    {
        // Clearing the private instance field by reflection makes getInstance create the object
        // anew.
        Field instance = Preferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Preferences.getInstance(RuntimeEnvironment.getApplication());
    }
}
