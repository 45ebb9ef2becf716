/*
 * Checked exception for malformed TLV data, carrying only a message.
 */
package fi.oblenex.service.resource.communication.tlv;

public class TlvException extends Exception {

   public TlvException(String message) {
      super(message);
   }

}
