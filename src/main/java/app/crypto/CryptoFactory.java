/*
 * Lazily creates one shared HmacSHA1Crypto, built with whatever context AppUtil holds at the first
 * getInstance call; initialize stores the application context there.
 */
package app.crypto;

import android.content.Context;

import fi.oblenex.service.common.AppUtil;

public class CryptoFactory {

  static private Crypto instance = null;
  public static synchronized Crypto getInstance() {
    if (instance == null) {
      instance = new HmacSHA1Crypto(AppUtil.getContext());
    }
    return instance;
  }

  public static synchronized void initialize(final Context context) {
    AppUtil.setContext(context.getApplicationContext());
  }
}
