/*
 * State machine for a card-emulation protocol driven by command APDUs. A SELECT carrying the
 * expected AID resets session state and notifies the listener. CHALLENGE (INS 0x02) and
 * MAINTENANCE (INS 0x10) accept data that may be split over several commands, pass the joined
 * request to the listener, and stage its TLV reply in a ChunkedInputStream. GET RESPONSE (INS
 * 0xC0) drains that reply chunk by chunk. PROTOCOL_COMPLETE (INS 0x04) hands the listener the tag
 * 0x01 value saved from the challenge, along with its own data. The selected and disconnecting
 * flags decide when disconnects become error reports and keep those reports to one per session.
 */
package fi.oblenex.service.resource.communication.apdu;

import app.resource.connector.ResourceConnectorImpl;
import app.resource.connector.ResourceConnectorProvider;
import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.resource.communication.tlv.ChunkedInputStream;
import fi.oblenex.service.resource.communication.tlv.Tlv;
import fi.oblenex.service.resource.communication.tlv.TlvException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ApduHandler {

   private ResourceListener resourceListener = null;

   /**
    * Collects the parts of a multi-part CHALLENGE or MAINTENANCE request until the final part
    * arrives; null between requests.
    */
   private ByteArrayOutputStream commandBuffer = null;
   /**
    * Reply staged for GET RESPONSE; null when none is pending or once it has been fully read.
    */
   private ByteArrayInputStream responseStream = null;
   /**
    * Value of tag 0x01 from the last challenge, passed to onResourceResult and then cleared.
    */
   private byte[] pendingData = null;
   private String resourceId = null;
   /**
    * Cleared only by a SELECT that carries the expected AID; set on completion, on errors and in
    * disconnect. While it is false, errors and drops are reported as errors.
    */
   private boolean selected = false;
   /**
    * True only when constructed with a non-null id; passed on to ChunkedInputStream.
    */
   private boolean hasResourceId = false;
   /**
    * Stops disconnect from reporting again until SELECT or setDisconnecting(false) clears it.
    */
   private boolean disconnecting = false;
   private int maxFrameSize = 240;

   public ApduHandler(String bleDeviceId) {
      this();
      resourceId = bleDeviceId;
      hasResourceId = resourceId != null;
   }

   public ApduHandler() {
      AppUtil.init();
      resourceListener = ((ResourceConnectorImpl)ResourceConnectorProvider.getConnector()).getListener();
   }

   /**
    * An error status while not selected ends the session: for example, an unknown INS before
    * completion returns 6900 and reports error -4 once through disconnect.
    */
   public byte[] processCommand(byte[] commandApdu) {
      byte[] rapduBytes = handleCommand(commandApdu);
      if (!isSelected() && Arrays.equals(rapduBytes, CommandApdu.SW_ERROR)) {
         try {
            setSelected(true);
            disconnect(-4);
         } catch (Throwable e) {
            AppUtil.logError("ApduHandler", e.getMessage(), e);
         }
      }
      return rapduBytes;
   }

   public void setMaxFrameSize(int frameSize) {
      maxFrameSize = frameSize;
   }

   /**
    * Once selected, the listener hears a plain disconnect; before that, the drop is reported as
    * error -13 through disconnect.
    */
   public void onResourceDisconnected() {
      log("onResourceDisconnected()");
      if (isSelected()) {
         log("calling onResourceDisconnected on Listener");
         try {
            resourceListener.onResourceDisconnected(resourceId);
         } catch (Exception e) {
            logError(e);
         }
      } else {
         disconnect(-13);
      }
   }

   private byte[] handleCommand(byte[] commandApdu) {
      // CLA, INS, P1 and P2 are read by fixed index, so anything shorter than 4 bytes is refused.
      if (commandApdu == null || commandApdu.length < 4) {
         log("COMMAND TOO SHORT");
         return CommandApdu.SW_ERROR;
      }
      CommandApdu commandMessage = new CommandApdu(commandApdu);
      byte[] rapduBytes = null;
      byte ins = commandMessage.getIns();
      // INS bytes are signed: -92 is 0xA4 (SELECT) and -64 is 0xC0 (GET RESPONSE).
      if (ins == -92) {
         log("SELECT");
         // A SELECT with any other AID sets selected, so processCommand sends no error report for
         // its 6900.
         if (Arrays.equals(commandMessage.getData(), CommandApdu.getSelectAid())) {
            try {
               // All per-session state, including disconnecting, is cleared before the listener is
               // notified.
               setSelected(false);
               pendingData = null;
               commandBuffer = null;
               responseStream = null;
               setDisconnecting(false);
               resourceListener.onResourceDiscovered(resourceId);
            } catch (Exception e2) {
               logError(e2);
            }
            rapduBytes = CommandApdu.SW_OK;
         } else {
            setSelected(true);
            rapduBytes = CommandApdu.SW_ERROR;
         }
      } else if (ins != 2) {
         if (ins != 4) {
            if (ins != 16) {
               if (ins != -64) {
                  log("UNKNOWN COMMAND");
                  rapduBytes = CommandApdu.SW_ERROR;
               } else {
                  log("GET_RESPONSE");
                  // For a 5-byte GET RESPONSE, this is the Le byte, i.e. how many bytes the reader
                  // wants.
                  int requested = commandMessage.getDataLength();
                  int available = 0;
                  if (responseStream != null) {
                     available = responseStream.available();
                  }

                  // A request is served only if it fits within the current chunk. For example,
                  // with a 240-byte chunk and Le 240, the reply is 240 bytes plus either 9000 or
                  // 61 xx, where xx is the next chunk's length. A larger Le gets 6900.
                  if (responseStream != null && requested <= available) {
                     rapduBytes = new byte[(requested + 2)];
                     responseStream.read(rapduBytes, 0, requested);
                     available = responseStream.available();
                     if (available == 0) {
                        // Status 9000: the reply is complete, so the stream is dropped.
                        rapduBytes[rapduBytes.length - 2] = -112;
                        rapduBytes[rapduBytes.length - 1] = 0;
                        responseStream = null;
                     } else {
                        // Status 0x61: more data remains, and the low byte gives the next chunk's
                        // length (a 240-byte chunk gives 0xF0).
                        rapduBytes[rapduBytes.length - 2] = 97;
                        rapduBytes[rapduBytes.length - 1] = (byte) (available & 255);
                     }
                  } else {
                     log("length: " + requested + ", available: " + available);
                     rapduBytes = CommandApdu.SW_ERROR;
                  }
               }
            } else {
               log("MAINTENANCE");
               byte[] data;
               try {
                  if (commandBuffer == null) {
                     commandBuffer = new ByteArrayOutputStream();
                  }
                  // P2 0 marks the final or only part and joins the buffer with this part; P2 1
                  // buffers this part and acknowledges with 9000; any other P2 fails.
                  if (commandMessage.getP2() == 0) {
                     commandBuffer.write(commandMessage.getData());
                     data = commandBuffer.toByteArray();
                     commandBuffer.reset();
                     commandBuffer = null;
                  } else if (commandMessage.getP2() == 1) {
                     commandBuffer.write(commandMessage.getData());
                     return CommandApdu.SW_OK;
                  } else {
                     return CommandApdu.SW_ERROR;
                  }
               } catch (IOException e) {
                  logError(e);
                  return CommandApdu.SW_ERROR;
               }
               byte[] responseData;
               try {
                  // P1 is passed to the listener together with the joined request.
                  responseData = resourceListener.onResourceMaintenance(commandMessage.getP1(), data);
               } catch (Exception e) {
                  logError(e);
                  return CommandApdu.SW_ERROR;
               }
               try {
                  // A non-empty reply must parse as TLV and is announced with 61 xx, the first
                  // chunk's length; a null or empty reply returns plain 9000.
                  if (responseData != null && responseData.length > 0) {
                     responseStream = new ChunkedInputStream(responseData, hasResourceId, maxFrameSize);
                     int available = responseStream.available();
                     rapduBytes = new byte[]{97, (byte) (available & 255)};
                  } else {
                     rapduBytes = CommandApdu.SW_OK;
                  }
               } catch (TlvException e) {
                  logError(e);
                  rapduBytes = CommandApdu.SW_ERROR;
               }
            }
         } else {
            log("PROTOCOL_COMPLETE");
            try {
               // Selected is set before the callback, so a listener exception yields 6900 but no
               // error report from processCommand.
               setSelected(true);
               resourceListener.onResourceResult(pendingData, commandMessage.getData());
               pendingData = null;
               rapduBytes = CommandApdu.SW_OK;
            } catch (Exception e) {
               logError(e);
               rapduBytes = CommandApdu.SW_ERROR;
            }
         }
      } else {
         log("CHALLENGE");
         byte[] data;
         int available;
         try {
            byte[] request;
            // Only P1 0 allows multi-part data, using the same P2 rules as MAINTENANCE; any other
            // P1 uses this command's data alone.
            if (commandMessage.getP1() == 0) {
               if (commandBuffer == null) {
                  commandBuffer = new ByteArrayOutputStream();
               }
               if (commandMessage.getP2() == 0) {
                  commandBuffer.write(commandMessage.getData());
                  request = commandBuffer.toByteArray();
                  commandBuffer.reset();
                  commandBuffer = null;
               } else if (commandMessage.getP2() == 1) {
                  commandBuffer.write(commandMessage.getData());
                  return CommandApdu.SW_OK;
               } else {
                  return CommandApdu.SW_ERROR;
               }
            } else {
               request = commandMessage.getData();
            }
            // The request must parse as TLV, or it fails with 6900; if tag 0x01 appears more than
            // once, its last value is kept.
            Iterator<Tlv> iterator = Tlv.parseAll(request).iterator();
            while (iterator.hasNext()) {
               Tlv tlv = iterator.next();
               if (tlv.getTag() == 1) {
                  pendingData = tlv.getValue().clone();
               }
            }
            data = resourceListener.onResourceChallenge(request);
            // A null reply is a plain error, which processCommand may turn into a disconnect. An
            // empty reply sets selected first, so its error is not reported.
            if (data == null) {
               rapduBytes = CommandApdu.SW_ERROR;
            } else if (data.length == 0) {
               setSelected(true);
               return CommandApdu.SW_ERROR;
            } else {
               responseStream = new ChunkedInputStream(data, hasResourceId, maxFrameSize);
               available = responseStream.available();
               rapduBytes = new byte[]{97, (byte) (available & 255)};
            }
         } catch (Exception e) {
            logError(e);
            rapduBytes = CommandApdu.SW_ERROR;
         }
      }
      return rapduBytes;
   }

   public boolean isSelected() {
      return selected;
   }

   private void setSelected(boolean selected) {
      this.selected = selected;
   }

   private void log(String message) {
      AppUtil.log("ApduHandler", message);
   }

   private void logError(Throwable e) {
      AppUtil.logError("ApduHandler", e.getMessage(), e);
   }

   public void setDisconnecting(boolean disconnecting) {
      this.disconnecting = disconnecting;
   }

   public void abort() {
      disconnect(-4);
   }

   /**
    * Reports at most once; setting selected also stops NFCService from arming further idle timers.
    */
   public void disconnect(int error) {
      if (!this.disconnecting) {
         try {
            this.disconnecting = true;
            setSelected(true);
            resourceListener.onResourceError(error, resourceId);
         } catch (Exception e) {
            logError(e);
         }
      }
   }

}
