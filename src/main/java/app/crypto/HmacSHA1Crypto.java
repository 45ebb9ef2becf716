/*
 * Installs an RSA-wrapped HMAC-SHA1 key and signs data with it. Below API 23 the wrapped bytes are
 * kept base64-encoded in preferences and are unwrapped with the RSA key on each sign call. From
 * API 23 the unwrapped key is imported once into AndroidKeyStore under its own alias. configure
 * needs init to have created the RSA pair first, and it ends with a test signature so a bad key
 * fails there rather than at first use.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.security.KeyStore;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import lombok.SneakyThrows;

public class HmacSHA1Crypto extends BaseCrypto {

  public HmacSHA1Crypto(final Context context) {
    super(context);
  }

  @Override
  @SneakyThrows
  public void configure(final byte[] key) {

    try {

      AppUtil.log("HmacSHA1Crypto", "Configuring Crypto for HmacSHA1...");

      // Unwrapping first shows the bytes were wrapped for this RSA key before anything is stored
      // on either path.
      SecretKey secretKey = unwrapKey(key);

      // Before Android M the key is not kept in the KeyStore,
      // the wrapped key is stored in the preferences instead
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        AppUtil.log("HmacSHA1Crypto", "Not using KeyStore to store the key (older than Android M)");

        // Decrypt with the RSA key
        decryptRsa(key);

        // Store the wrapped key in the preferences
        Preferences.getInstance().setString("oblenex.user_key", AppUtil.encodeBase64(key));
      } else {

        AppUtil.log("HmacSHA1Crypto", "Using KeyProtection (Android M or newer)");

        // The imported key is limited to PURPOSE_SIGN, the purpose Mac.init needs for HMAC
        // computation.
        final KeyProtection keyProtection = new KeyProtection.Builder(
                KeyProperties.PURPOSE_SIGN)
                .setRandomizedEncryptionRequired(true)
                .build();

        // Store in the keystore
        final KeyStore store = getKeyStore();
        final KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKey);
        // setEntry overwrites any earlier key under this alias, so a second configure replaces the
        // first key.
        store.setEntry("oblenex.user_key", entry, keyProtection);
      }

      // Test signing
      this.sign("OblenexTestingSigning".getBytes());

    } catch(Exception e) {
      // Any failure, including the test signature, is rethrown as CryptoException that keeps only
      // the message.
      AppUtil.logError("HmacSHA1Crypto", e.getMessage(), e);
      throw new CryptoException(e.getMessage());
    }

  }

  /**
   * Returns the 20-byte HMAC-SHA1 of data, reading the key from whichever store configure used for
   * this API level. Errors are rethrown as CryptoException.
   */
  @Override
  public byte[] sign(byte[] data) throws CryptoException {

    try {

      // Use preferences file on older than M
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // Unwrap the stored secret key
        final SecretKey securityKey = unwrapKey(AppUtil.decodeBase64(Preferences.getInstance().getString("oblenex.user_key")));

        // Create signature using HmacSHA1
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(securityKey);
        return mac.doFinal(data);

      } else {
        final SecretKey securityKey = (SecretKey)getKeyStore().getKey("oblenex.user_key", null);

        // Create signature using HmacSHA1
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(securityKey);
        return mac.doFinal(data);
      }


    } catch(Exception e) {
      AppUtil.logError("HmacSHA1Crypto", e.getMessage(), e);
      throw new CryptoException(e.getMessage());
    }

  }

  /**
   * Checks the same store that sign reads for this API level, and treats any error as having no
   * key.
   */
  @Override
  public synchronized boolean hasKey() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return Preferences.getInstance().getString("oblenex.user_key") != null;
      } else {
        return this.getKeyStore().containsAlias("oblenex.user_key");
      }
    } catch(Exception e) {
      AppUtil.logError("HmacSHA1Crypto", e.getMessage(), e);
      return false;
    }
  }

}
