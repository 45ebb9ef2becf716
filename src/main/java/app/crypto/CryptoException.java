/*
 * Checked exception thrown by the crypto classes, with an optional cause.
 */
package app.crypto;

public class CryptoException extends Exception {

  public CryptoException(String message) {
    super(message);
  }

  public CryptoException(String message, Throwable e) {
    super(message, e);
  }

}
