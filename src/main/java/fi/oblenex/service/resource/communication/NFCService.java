/*
 * Android host card emulation service that answers reader commands only while the user is logged
 * in and the keyguard is unlocked. Each command goes to an ApduHandler on the background
 * nfcHandler, and the reply is sent later on mainHandler through sendResponseApdu. After each
 * reply, if the handler's selected flag is false, a 3-second idle timer is armed that aborts the
 * session unless the next command cancels it first. onCreate must run before the other callbacks
 * because it builds the handler and both Handler instances.
 */
package fi.oblenex.service.resource.communication;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.res.ResourceException;
import app.res.OblenexService;
import app.auth.logic.ServiceLogic;
import app.resource.connector.ResourceConnectorImpl;
import app.resource.connector.ResourceConnectorProvider;
import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.resource.communication.apdu.ApduHandler;

public class NFCService extends HostApduService {

   /**
    * Protocol state machine shared by the nfcHandler and mainHandler callbacks.
    */
   private ApduHandler apduHandler = null;
   private Handler nfcHandler = null;
   private Handler mainHandler = null;
   private ResourceListener resourceListener = null;
   /**
    * Pending idle-timeout task; null when no timer is armed.
    */
   private Runnable timeoutTask = null;

   @Override
   public void onCreate() {
      log("onCreate");
      try {
         // An init failure is only logged, and the rest of onCreate still runs.
         OblenexService.init(getApplicationContext(), null);
      } catch (ResourceException e) {
         AppUtil.logError("NFCService", e.getMessage(), e);
      }
      resourceListener = ((ResourceConnectorImpl)ResourceConnectorProvider.getConnector()).getListener();
      apduHandler = new ApduHandler();
      // Caps each reply chunk at 240 bytes; GET RESPONSE returns one chunk at a time.
      apduHandler.setMaxFrameSize(240);
      nfcHandler = AppUtil.getHandler("NFCHandler");
      mainHandler = AppUtil.getHandler("MAIN");
   }

   @Override
   public void onDeactivated(int reason) {
      log("onDeactivated");
      // These are the same guards as in processCommandApdu, so a drop during a session that could
      // not have started is not reported.
      if (!(ServiceLogic.isLoggedIn())) {
         return;
      }
      if (AppUtil.isKeyguardLocked()) {
         return;
      }
      // Posted to nfcHandler so it runs in order after any command processing already queued
      // there.
      nfcHandler.post(new Runnable() {
         @Override
         public void run() {
            apduHandler.onResourceDisconnected();
         }
      });
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      log("onStartCommand");
      // Without NFC permission, error -9 goes to the listener and the service asks not to be
      // restarted.
      if (ContextCompat.checkSelfPermission(this, "android.permission.NFC") != PackageManager.PERMISSION_GRANTED) {
         AppUtil.log("NFCService", "Application does not have NFC permission!");
         notifyResourceError(resourceListener, -9);
         return START_NOT_STICKY;
      }
      return START_STICKY;
   }

   @Override
   public byte[] processCommandApdu(final byte[] commandApdu, Bundle extras) {
      // While logged out or locked, the command gets no reply at all.
      if (!(ServiceLogic.isLoggedIn())) {
         return null;
      }
      if (AppUtil.isKeyguardLocked()) {
         return null;
      }
      log("CAPDU> " + AppUtil.toHexString(commandApdu));
      // A new command cancels the idle timer armed after the previous reply.
      if (timeoutTask != null) {
         nfcHandler.removeCallbacks(timeoutTask);
         timeoutTask = null;
      }
      // Processing runs on nfcHandler; the reply is sent asynchronously, which is why null is
      // returned below.
      nfcHandler.post(new Runnable() {
         @Override
         public void run() {
            byte[] result = apduHandler.processCommand(commandApdu);
            sendResponse(result);
         }
      });
      return null;
   }

   private void sendResponse(final byte[] apdu) {
      mainHandler.post(new Runnable() {
         @Override
         public void run() {
            log("RAPDU> " + AppUtil.toHexString(apdu));
            sendResponseApdu(apdu);
            // The timer is armed only while not selected; the task checks again when it fires
            // before aborting.
            if (!apduHandler.isSelected()) {
               timeoutTask = new Runnable() {
                  @Override
                  public void run() {
                     timeoutTask = null;
                     if (!apduHandler.isSelected()) {
                        log("timeout for waiting next CAPDU!");
                        apduHandler.abort();
                     }
                  }
               };
               // Fires after 3000 ms unless processCommandApdu removes it first.
               nfcHandler.postDelayed(timeoutTask, 3000L);
            }
         }
      });
   }

   private void log(String message) {
      AppUtil.log("NFCService", message);
   }

   private void notifyResourceError(final ResourceListener listener, final int type) {
      // Set at once, before posting, so a later disconnect call does not send a second error.
      apduHandler.setDisconnecting(true);
      nfcHandler.post(new Runnable() {
         @Override
         public void run() {
            listener.onResourceError(type, null);
         }
      });
   }

}
