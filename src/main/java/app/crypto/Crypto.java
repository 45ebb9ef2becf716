package app.crypto;

import java.security.cert.Certificate;

/**
 * init() must run first, because configure() and sign() rely on the RSA pair it creates.
 */
public interface Crypto {
  public void configure(byte[] key);
  public boolean hasKey();
  public byte[] sign(byte[] data) throws CryptoException;
  public void clearKeys();
  public Certificate getCertificate();
  public String getAttestation();
  public void init(final CryptoCallback callback);
  public static interface CryptoCallback {
    public void onResult(final String signature);
  }
}
