/*
 * Creates a 2048-bit RSA key pair in AndroidKeyStore on the first init call. It then requests a
 * device attestation over the SHA-256 hash of that key's certificate and saves the result in
 * preferences. Subclasses use the same private key through unwrapKey and decryptRsa. Every
 * keystore access in this class goes through getKeyStore, which reloads the store first. init
 * reports through a runnable posted to the "CryptoHandler" handler, whether the pair was just made
 * or already existed. clearKeys reverses init and configure by deleting each keystore alias and
 * clearing both preference values.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

/**
 * Shared keystore plumbing. One RSA key pair under alias "oblenex.user_cert" unwraps the HMAC key
 * that subclasses sign with, and before API 23 it also decrypts that key.
 */
public abstract class BaseCrypto implements Crypto {

  /**
   * Application context from the constructor, used for key generation below API 23 and for the
   * attestation request.
   */
  private Context context = null;
  /**
   * Only read through getKeyStore. It stays null if the constructor's KeyStoreException is caught,
   * because that error is only logged.
   */
  private KeyStore keyStore = null;
  public BaseCrypto(final Context context) {
    try {
      this.context = context;
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
    } catch (KeyStoreException e) {
      AppUtil.logError("BaseCrypto", e.getMessage(), e);
    }
  }

  /**
   * Passes the 32-byte SHA-256 digest of the certificate's DER encoding to SafetyNet as the
   * attestation nonce. The key pair must already exist, which init ensures by calling this only
   * after generation.
   */
  private void requestAttestation(final CryptoCallback callback) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

    final X509Certificate cert = (X509Certificate)this.getKeyStore().getCertificate("oblenex.user_cert");
    final MessageDigest hash = MessageDigest.getInstance("SHA256");
    hash.reset();
    hash.update(cert.getEncoded());

    // The result may be null when attestation fails. It is stored before the caller is told, so
    // getAttestation and later init calls return the same value.
    DeviceAttestation.performAttestation(getContext(), hash.digest(), new DeviceAttestation.AttestationCallback() {
      @Override
      public void onResult(final String attestation) {
        // Save attestation signature
        Preferences.getInstance().setString("attestation", attestation);

        // Return to callback
        callback.onResult(attestation);
      }
    });

  }

  /**
   * Decrypts a single RSA/PKCS#1 v1.5 block of at most 256 bytes, which is the limit for the
   * 2048-bit key made by init.
   */
  protected synchronized byte[] decryptRsa(final byte[] encrypted) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, getKeyStore().getKey("oblenex.user_cert", null));
    return cipher.doFinal(encrypted);
  }

  protected SecretKey unwrapKey(final byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {

    final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.UNWRAP_MODE, getKeyStore().getKey("oblenex.user_cert", null));
    // The unwrapped bytes become an HmacSHA1 secret key, the type HmacSHA1Crypto signs with. The
    // data must have been wrapped with this pair's public key.
    return (SecretKey)cipher.unwrap(data, "HmacSHA1", Cipher.SECRET_KEY);

  }

  protected Context getContext() {
    return this.context;
  }

  protected KeyStore getKeyStore() throws IOException, NoSuchAlgorithmException, CertificateException {
    // load(null) runs on every call, so callers get a loaded store, which AndroidKeyStore requires
    // before most operations.
    this.keyStore.load(null);
    return this.keyStore;
  }

  /**
   * init uses this to choose between generating a new pair and reusing the existing one.
   */
  protected boolean hasCertificate() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    if (getKeyStore().containsAlias("oblenex.user_cert")) {
      return true;
    }
    return false;
  }

  @Override
  @SneakyThrows
  public void clearKeys() {
    try {
      final KeyStore keyStore = getKeyStore();
      // Deletes each alias the store lists. This covers the RSA pair and, from API 23, the HMAC
      // key entry.
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        AppUtil.log("BaseCrypto", "Deleting '" + alias + "'");
        keyStore.deleteEntry(alias);
      }
      // Clears the saved attestation and the wrapped HMAC key that is kept here below API 23. Any
      // failure is rethrown as CryptoException.
      Preferences.getInstance().setString("attestation", null);
      Preferences.getInstance().setString("oblenex.user_key", null);
    } catch(Exception e) {
      AppUtil.logError("BaseCrypto", e.getMessage(), e);
      throw new CryptoException(e.getMessage());
    }
  }

  @Override
  @SneakyThrows
  public synchronized java.security.cert.Certificate getCertificate() {

    try {
      // KeyStore.getCertificate returns null for a missing alias, so before init this yields null
      // rather than throwing.
      return getKeyStore().getCertificate("oblenex.user_cert");
    } catch(Exception e) {
      throw new CryptoException("Certificate not available, call Crypto.init() first", e);
    }

  }

  @Override
  public synchronized String getAttestation() {
    // Returns null if nothing was saved, if the last attestation failed, or after clearKeys.
    return Preferences.getInstance().getString("attestation");
  }

  @Override
  @SneakyThrows
  public final synchronized void init(final CryptoCallback callback) {

    // If no certificate, create one and then the attestation for it
    try {
      // Generation runs only when the alias is missing, so repeated init calls reuse the pair and
      // its stored attestation.
      if (!hasCertificate()) {
        // Create key
        AppUtil.log("BaseCrypto", "Generating key pair...");

        // Certificate valid for ten years from now
        final Calendar start = Calendar.getInstance();
        final Date startDate = start.getTime();
        // Calendar.add changes start in place, which is why startDate is read first. For example,
        // a start in year N gives an end in year N+10.
        start.add(Calendar.YEAR, 10);
        final Date endDate = start.getTime();
        // KeyGenParameterSpec requires API 23, so older devices use KeyPairGeneratorSpec. The API
        // 23 and API 24+ branches use identical settings, and the three branches together cover
        // every API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

          final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getContext())
                  .setAlias("oblenex.user_cert")
                  .setKeyType("RSA")
                  .setKeySize(2048)
                  .setSubject(new X500Principal("CN=Oblenex KeyApp"))
                  .setSerialNumber(BigInteger.ONE)
                  .setStartDate(startDate)
                  .setEndDate(endDate)
                  .setEncryptionRequired()
                  .build();

          final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          generator.initialize(spec);
          generator.generateKeyPair();

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          // The purposes, PKCS1 padding and ECB mode are declared so this key accepts the
          // RSA/ECB/PKCS1Padding ciphers in decryptRsa and unwrapKey.
          kpg.initialize(new KeyGenParameterSpec.Builder(
                  "oblenex.user_cert",
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  .setCertificateSerialNumber(BigInteger.ONE)
                  .setKeySize(2048)
                  .setCertificateNotBefore(startDate)
                  .setCertificateNotAfter(endDate)
                  .setCertificateSerialNumber(BigInteger.ONE)
                  .setCertificateSubject(new X500Principal("CN=Oblenex KeyApp"))
                  .setRandomizedEncryptionRequired(true)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                  .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                  .build());
          kpg.generateKeyPair();

        } else if (Build.VERSION.SDK_INT >= 24) {
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          kpg.initialize(new KeyGenParameterSpec.Builder(
                  "oblenex.user_cert",
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  .setCertificateSerialNumber(BigInteger.ONE)
                  .setKeySize(2048)
                  .setCertificateNotBefore(startDate)
                  .setCertificateNotAfter(endDate)
                  .setCertificateSerialNumber(BigInteger.ONE)
                  .setCertificateSubject(new X500Principal("CN=Oblenex KeyApp"))
                  .setRandomizedEncryptionRequired(true)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                  .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                  .build());
          kpg.generateKeyPair();
        }

        // Post the attestation generating request
        final Handler attestationHandler = AppUtil.getHandler("CryptoHandler");
        // Any exception while requesting attestation, such as a missing certificate, reaches the
        // callback as null instead of being thrown from init.
        attestationHandler.post(new Runnable() {
          @Override
          public void run() {
            try {

              // Certificate is available here, now create attestation for it
              AppUtil.log("BaseCrypto", "Generating device attestation...");

              requestAttestation(callback);

            } catch(Exception e) {
              AppUtil.logError("BaseCrypto", e.getMessage(), e);
              callback.onResult(null);
            }
          }
        });

      } else {
        // Post the callback with the stored attestation
        final Handler scriptHandler = AppUtil.getHandler("CryptoHandler");
        // Uses the same handler, so the callback is asynchronous on both paths. The value is null
        // if the earlier attestation failed.
        scriptHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onResult(Preferences.getInstance().getString("attestation"));
          }
        });
      }
    }
    catch(Exception e) {
      // Errors from the alias check or from key generation are rethrown as CryptoException,
      // keeping the original message.
      AppUtil.logError("BaseCrypto", e.getMessage(), e);
      throw new CryptoException("Keypair generation failed: " + e.getMessage());
    }

  }

}
