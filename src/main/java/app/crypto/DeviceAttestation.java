/*
 * Requests a SafetyNet attestation for a hash supplied by the caller and reports the JWS string,
 * or null, to an AttestationCallback. performAttestation first checks
 * AppUtil.isPlayServicesAvailable and AppUtil.isProviderInstalled. If either check fails, or
 * starting the request throws, it posts a null result after 100 ms. Otherwise it registers success
 * and failure listeners on the returned Task. The success path logs the token's decoded parts
 * through logJwtParts before forwarding the token.
 */
package app.crypto;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import fi.oblenex.service.common.AppUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceAttestation {

  static void logAttestation(final String jwt) {
    logJwtParts(jwt);
  }

  /**
   * Splits the token on literal dots, since Pattern.quote stops the dot from matching any
   * character. It base64url-decodes the header and payload, logs each as JSON indented by two
   * spaces, and logs the signature part unchanged.
   */
  private static void logJwtParts(String jwt) {
    try {
      String[] splitString = jwt.split(Pattern.quote("."));
      AppUtil.log("DeviceAttestation", "Protected header:\n" + new JSONObject(new String(Base64.decode(splitString[0], Base64.URL_SAFE | Base64.NO_WRAP))).toString(2));
      AppUtil.log("DeviceAttestation", "Payload:\n" + new JSONObject(new String(Base64.decode(splitString[1], Base64.URL_SAFE | Base64.NO_WRAP))).toString(2));
      AppUtil.log("DeviceAttestation", "Signature: " + splitString[2]);
    } catch(Throwable e) {
      AppUtil.logError("DeviceAttestation", e.getMessage(), e);
    }
  }

  /**
   * Perform attestation and pass the result to the callback.
   *
   * @param hash encoded X509 certificate hashed using sha256
   * @see java.security.cert.X509Certificate#getEncoded()
   */
  public static final synchronized void performAttestation(final Context context, final byte[] hash, final AttestationCallback callback) {

    AppUtil.log("DeviceAttestation", "performAttestation");

    try {

      AppUtil.log("DeviceAttestation", "Starting attestation...");

      // Is the play services library available?

      if (!AppUtil.isPlayServicesAvailable()) {
        AppUtil.log("DeviceAttestation", "WARNING: Google Play Services is not available, cannot do device attestation!");
        // new Handler() binds to the calling thread's Looper, so the null result arrives about 100
        // ms later on that thread, after performAttestation has returned.
        new Handler().postDelayed(new Runnable(){
          @Override
          public void run() {
            callback.onResult(null);
          }
        }, 100);
        return;
      }

      // Is the safetynet library available?

      if (!AppUtil.isProviderInstalled()) {
        AppUtil.log("DeviceAttestation", "WARNING: SafetyNet library is not available, cannot do device attestation!");
        new Handler().postDelayed(new Runnable(){
          @Override
          public void run() {
            callback.onResult(null);
          }
        }, 100);
        return;
      }

      // The certificate hash is sent as the nonce. The returned Task completes later and delivers
      // its outcome through the listeners below.
      final Task<SafetyNetApi.AttestationResponse> result = SafetyNet.getClient(context).attest(hash, "YOUR_API_KEY");

      // The first listener logs attestationResponse.getJwsResult() and forwards it unchanged to the callback.
      // The second logs the exception and forwards null.
      result.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {

          // Show the JWT (JSON Web Token)
          String resultStr = attestationResponse.getJwsResult();
          AppUtil.log("DeviceAttestation", "onSuccess: " + resultStr);
          logAttestation(attestationResponse.getJwsResult());

          callback.onResult(attestationResponse.getJwsResult());
        }
      });

      result.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
          // An ApiException is logged with its status code and message and no stack trace. Other
          // exceptions are logged in full.
          if (e instanceof ApiException) {
            final ApiException ex = (ApiException) e;
            AppUtil.log("DeviceAttestation", "Error: " + ex.getStatusCode() + " - " + ex.getStatusMessage());
          } else {
            AppUtil.logError("DeviceAttestation", "Error: " + e.getMessage(), e);
          }
          callback.onResult(null);
        }
      });

    } catch(Throwable e) {
      // A throwable raised while starting the request is reported in the same delayed way as the
      // availability checks.
      AppUtil.log("DeviceAttestation", "Error: " + e.getMessage());
      new Handler().postDelayed(new Runnable(){
        @Override
        public void run() {
          callback.onResult(null);
        }
      }, 100);
    }

  }

  /**
   * Receives the JWS attestation string, or null when attestation is unavailable or fails.
   */
  public static interface AttestationCallback {
    public void onResult(final String result);
  }

}
