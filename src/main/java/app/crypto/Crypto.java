/*
 * Contract for a keystore-backed signer: init creates or reuses the key pair and reports an
 * attestation, configure installs a wrapped key, and sign uses it.
 */
package app.crypto;

import java.security.cert.Certificate;

public interface Crypto {
  public void configure(byte[] key) throws CryptoException;
  public boolean hasKey();
  public byte[] sign(byte[] data) throws CryptoException;
  public void clearKeys() throws CryptoException;
  public Certificate getCertificate() throws CryptoException;
  public String getAttestation();
  public void init(final CryptoCallback callback) throws CryptoException;
  public static interface CryptoCallback {
    public void onResult(final String signature);
  }
}
