/*
 * Sends a JSON request over HTTP and turns the reply into a one-entry JSONObject whose key is the
 * status code as text and whose value is the response body. sendRequest logs a copy of the payload
 * with password fields masked, then openConnection adds the stored bearer token and JSON headers,
 * writes the body for POST or PUT, and connects. readResponse then reads the body from the input
 * or error stream. Statuses 200, 400, 401, 403, 404 and 410 are returned, and 401 and 403 also
 * clear the stored token and schedule a callback. Other statuses, connection failures and caught
 * I/O or JSON errors end in null. When the diagnostic preference is on, a property set describing
 * the outcome is reported in the finally block before the connection is disconnected.
 */
package fi.oblenex.service.server.communication;

import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.diagnostics.DiagnosticReporter;

import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.CallbackRegistry;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so each call builds and disconnects its own connection. The only state shared
 * between calls is the auth token in the app store, which is read before every request and cleared
 * on a 401 or 403.
 */
public class ServerConnection {

  /**
   * Open HttpURLConnection
   * @param method HTTP method
   * @param request JSON request body
   * @param url Target URL (the first element is used)
   * @return HttpURLConnection /null
   */
  private HttpURLConnection openConnection(String method, JSONObject request, URL... url) {

    // Any IOException from setting up, writing the body or connecting is logged and turned into a
    // null return, so callers must check for null. Only url[0] is used, and an empty varargs array
    // throws ArrayIndexOutOfBoundsException, which is not caught here.
    try {
      // The store gives back a fixed marker string when no token is available. The Authorization
      // header is added only when the value differs from that marker.
      String token = AppStore.getInstance(AppUtil.getContext()).getAuthTokenJson();

      // Opening a URLConnection does not contact the server yet. Every header and mode below must
      // be set before getOutputStream or connect, because changing request properties after that
      // throws IllegalStateException.
      HttpURLConnection conn = (HttpURLConnection) url[0].openConnection();
      if (!token.equals("RESULT_AUTH_TOKEN_NOT_AVAILABLE")) {
        conn.setRequestProperty("Authorization", "Bearer " + token); // Auth token
      }
      conn.setRequestMethod(method);
      // Only the connect phase is bounded here, at 30000 ms (30 seconds). A timeout there raises
      // SocketTimeoutException, which the first catch below logs.
      conn.setConnectTimeout(30000);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Language", "en-US");
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("X-OblenexUserAgent", ServiceLogic.getAppIdentifier()); // Custom User-Agent App Identifier

      // For GET, only input is requested. No body is written even if request is non-null, because
      // the body branch below covers only POST and PUT.
      if (method.equals("GET")) {
        conn.setDoInput(true);
      }

      // Any other method, such as DELETE, is sent with headers only, and a null request means a
      // POST or PUT also goes without a body.
      if (method.equals("POST") || method.equals("PUT")) {
        if (request != null) {
          // Fixed-length streaming sends a Content-Length equal to the UTF-8 byte count and
          // streams the body without buffering it all; for example, {"a":1} gives a length of 7.
          // It must be set before getOutputStream is called.
          conn.setFixedLengthStreamingMode(request.toString().getBytes(StandardCharsets.UTF_8).length);
          // getOutputStream throws a ProtocolException unless doOutput is true, so this must
          // precede the next line.
          conn.setDoOutput(true);
          DataOutputStream os = new DataOutputStream(conn.getOutputStream());
          // DataOutputStream.writeBytes keeps only the low eight bits of each char, so one byte is
          // written per char of the string produced by AppUtil.utf8ToLatin1.
          os.writeBytes(AppUtil.utf8ToLatin1(String.valueOf(request)));
          os.flush();
          // Closing this stream ends the request body only. The connection stays open so the
          // response can be read afterwards.
          os.close();
        }
      }

      // If getOutputStream already opened the connection, connect does nothing more; for requests
      // without a body, this is where the connection is actually opened.
      conn.connect();
      return conn;

    } catch (SocketTimeoutException se) {
      // SocketTimeoutException is a subclass of IOException, so it must be caught first to get its
      // own message. Both catches fall through to the null return.
      AppUtil.log("ServerConnection", "Connection timeout exception " + url[0] + " returned HTTP " + se);

    } catch (IOException e) {
      AppUtil.log("ServerConnection", "No Internet " + url[0] + " returned HTTP " + e);
    }

    return null;
  }


  /**
   * Builds the result before any logging changes the text. For example, a 200 reply with body
   * {"token":"abc"} gives response "{\"token\":\"abc\"}\n" and the return value
   * {"200":"{\"token\":\"abc\"}\n"}. The token is masked only in the logged copy. Returns null
   * when the connection cannot be opened, when the status is not handled, or after IOException,
   * ServerException or JSONException. Any other Throwable is logged and rethrown.
   */
  public JSONObject sendRequest(String method, JSONObject data, URL... url) {
    // Stays null unless an outcome is recorded for diagnostics. The finally block reports only
    // when it is non-null, so each call sends at most one report.
    Properties diagnosticProperties = null;
    boolean isDiagnosticEnabled;
    // Read once, before the request, so changing the preference while the request is in flight
    // does not affect this call.
    isDiagnosticEnabled = Preferences.getInstance().getBoolean("diagnostic.enabled");

    // Print request to the server
    String serverRequest;
    try {
      AppUtil.log("ServerConnection", "Sending to server: " + url[0] + "\n");

      if (data != null) {
        // Copies the payload by reparsing its serialized text. Masking the copy leaves data, which
        // openConnection writes, unchanged.
        JSONObject copiedData = new JSONObject(data.toString());
        // Only top-level keys are masked; a password nested inside another object is logged as it
        // is.
        if (copiedData.has("password")) {
          copiedData.put("password", "<removed>");
        }
        if (copiedData.has("oldPassword")) {
          copiedData.put("oldPassword", "<removed>");
        }
        if (copiedData.has("newPassword")) {
          copiedData.put("newPassword", "<removed>");
        }
        // Pretty-prints with two-space indentation. The same text is used later as the request
        // entry of any diagnostic report.
        serverRequest = copiedData.toString(2);
      } else {
        serverRequest = "no payload";
      }

      AppUtil.log("ServerConnection", serverRequest);

    } catch (JSONException e) {
      AppUtil.logError("ServerConnection", e.getMessage(), e);
      // A failure while copying or printing only affects logging. The request is still sent below
      // with the original data.
      serverRequest = null;
    }

    // The original data, not the masked copy, is passed on and written as the body.
    HttpURLConnection conn = openConnection(method, data, url);

    // A null connection means openConnection has already logged the failure. The method skips to
    // the null return, and no diagnostic report is made.
    if (conn != null) {
      // Declared outside the try so every catch can log what was read. If getResponseCode throws,
      // status is still 0, which also counts as non-200 for diagnostics.
      String response = null;
      int status = 0;
      try {
        // readResponse is called before the status is stored, and it asks for the code itself.
        // HttpURLConnection caches the code, so the next call does not send the request again.
        response = readResponse(conn);
        status = conn.getResponseCode();

        // Each handled status has two branches. With a body, the body text is the value; without
        // one, an empty object is returned.
        if (status == HttpURLConnection.HTTP_OK) {                               // HTTP status : 200
          if (response != null) {
            // Built while response still holds the raw text with its trailing newlines. The
            // reformatting below only changes what is logged.
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_OK), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              // If the body is not a JSON object, this constructor throws and the empty catch
              // keeps the raw text, which is then logged unchanged.
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              // From here on, response is the pretty-printed, token-masked copy. That is also the
              // version placed into any diagnostic report.
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            // Returning from inside the try still runs the finally block, so any report is sent
            // and the connection disconnected before the caller receives the object.
            return responseJson;

          } else {
            // org.json removes a key when it is given a null value. So a 200 reply with no
            // readable body returns an empty object {} rather than {"200": null}.
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_OK), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              // Here response is null. Any failure to parse it is absorbed by the empty catch, and
              // the log shows whatever response holds.
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else if (status == HttpURLConnection.HTTP_GONE) {                       // HTTP status : 410
          if (response != null) {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_GONE), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            // For example, a 410 with diagnostics enabled records code "410", the URL, the masked
            // request and the pretty-printed body. The report is sent from the finally block after
            // the return.
            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;

          } else {
            // As in the 200 case, the null value leaves an empty object, here for a 410 with no
            // readable body.
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_GONE), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {                // HTTP status : 400
          if (response != null) {
            // Statuses 400 and 404 follow the same path as 410; only the key of the returned
            // object differs.
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;

          } else {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {               // HTTP status : 401
          // Auth token expired or revoked
          onAuthTokenExpired();

          // The token has already been cleared and the callback scheduled before the body is
          // checked, so that happens whether or not a body was read.
          if (response != null) {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;

          } else {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {                  // HTTP status : 403
          // Auth token expired or revoked
          onAuthTokenExpired();

          // 403 gets the same handling as 401: the token is removed, the callback is scheduled,
          // and the result is keyed "403".
          if (response != null) {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;

          } else {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {                  // HTTP status : 404
          if (response != null) {
            // 404 does not touch the stored token; only 401 and 403 call onAuthTokenExpired.
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), response);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {        // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;

          } else {
            JSONObject responseJson = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), null);

            // Print json response (plain)
            try {
              AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
              JSONObject jsonObject = new JSONObject(response);
              // Remove the token from log
              if (jsonObject.has("token")) {
                jsonObject.put("token", "<removed>");
              }
              response = jsonObject.toString(2);
            } catch (Exception e) {
            }
            AppUtil.log("ServerConnection", response);

            if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {      // Inform about statuses that are not 200
              diagnosticProperties = new Properties();
              diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
              diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
              diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
              diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

              if (response != null) {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
              } else {
                diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
              }
            }

            return responseJson;
          }
        } else {                                                                 // Other HTTP statuses
          // Any status not matched above, such as 201, 204 or 500, throws this exception. It is
          // caught below, and the method then returns null. getResponseCode returns the cached
          // code here.
          throw new ServerException("" + url[0] + " returned HTTP " + conn.getResponseCode());
        }

      } catch (IOException e) {
        // Reached when getResponseCode throws; readResponse swallows its own I/O errors. After
        // logging, control falls through to the null return.
        AppUtil.logError("ServerConnection", "ERROR_SERVER_CONNECTION", e);
        // Print json response (plain)
        try {
          AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
          JSONObject jsonObject = new JSONObject(response);
          // Remove the token from log
          if (jsonObject.has("token")) {
            jsonObject.put("token", "<removed>");
          }
          response = jsonObject.toString(2);
        } catch (Exception ex) {
        }
        AppUtil.log("ServerConnection", response);

        // In this clause status is usually still 0, so a report made here carries status code "0".
        if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {         // Inform about statuses that are not 200
          diagnosticProperties = new Properties();
          diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
          diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
          diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
          diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

          if (response != null) {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
          } else {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
          }
        }

      } catch (ServerException e) {
        AppUtil.logError("ServerConnection", "ERROR_SERVER_CONNECTION", e);
        // Print json response (plain)
        try {
          AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
          JSONObject jsonObject = new JSONObject(response);
          // Remove the token from log
          if (jsonObject.has("token")) {
            jsonObject.put("token", "<removed>");
          }
          response = jsonObject.toString(2);
        } catch (Exception ex) {
        }
        AppUtil.log("ServerConnection", response);

        // status was set before the throw, so a 500 reply is reported with code "500" and the
        // error body that readResponse read.
        if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {         // Inform about statuses that are not 200
          diagnosticProperties = new Properties();
          diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
          diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
          diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
          diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

          if (response != null) {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
          } else {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
          }
        }

      } catch (JSONException e) {
        // JSONObject.put declares JSONException, so building responseJson is the likely source.
        // The method logs it and then returns null.
        AppUtil.logError("ServerConnection", e.getMessage(), e);
        // Print json response (plain)
        try {
          AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
          JSONObject jsonObject = new JSONObject(response);
          // Remove the token from log
          if (jsonObject.has("token")) {
            jsonObject.put("token", "<removed>");
          }
          response = jsonObject.toString(2);
        } catch (Exception ex) {
        }
        AppUtil.log("ServerConnection", response);

        if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {         // Inform about statuses that are not 200
          diagnosticProperties = new Properties();
          diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
          diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
          diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
          diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

          if (response != null) {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
          } else {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
          }
        }

      } catch (Throwable e) {
        // Unexpected failure: log the response, then pass the error on
        try {
          AppUtil.log("ServerConnection", "Received from server (response code: " + status + "):");
          JSONObject jsonObject = new JSONObject(response);
          // Remove the token from log
          if (jsonObject.has("token")) {
            jsonObject.put("token", "<removed>");
          }
          response = jsonObject.toString(2);
        } catch (Exception ex) {
        }
        AppUtil.log("ServerConnection", response);

        // Diagnostics run before the rethrow, and the finally block still sends the report and
        // disconnects.
        if (isDiagnosticEnabled && status != HttpURLConnection.HTTP_OK) {         // Inform about statuses that are not 200
          diagnosticProperties = new Properties();
          diagnosticProperties.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
          diagnosticProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + status);
          diagnosticProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
          diagnosticProperties.put("OBLENEX_SERVER_REQUEST", serverRequest);

          if (response != null) {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", response);
          } else {
            diagnosticProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
          }
        }
        // Every checked exception the try can throw is caught by an earlier clause. Java's precise
        // rethrow therefore treats e as unchecked, and the method needs no throws clause.
        throw e;

      } finally {
        // Runs on every way out of the try: the returns, the fall-through after the three logging
        // catches, and the rethrow.
        if (diagnosticProperties != null) {
          DiagnosticReporter.report(diagnosticProperties, true);
        }
        // Disconnecting after each call means the Keep-Alive header set in openConnection cannot
        // reuse this connection object.
        conn.disconnect();
      }
    }

    // Reached when openConnection returned null, or after the IOException, ServerException or
    // JSONException clause.
    return null;
  }


  /**
   * Returns the whole body as text, with "\n" appended to each line, so "a\r\nb" becomes "a\nb\n".
   * An existing but empty stream gives "" rather than null. It returns null when there is no
   * stream or the read fails.
   */
  private String readResponse(HttpURLConnection conn) {
    String response = null;
    try {
      InputStream inputStream = null;

      // Any non-200 code, including other 2xx codes, reads the error stream. getErrorStream
      // returns null when there is no error body, so response stays null.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {  // Read the error stream if not HTTP OK
        inputStream = conn.getErrorStream();
      } else if (conn.getInputStream() != null) {
        inputStream = conn.getInputStream();
      }

      if (inputStream != null) {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        // The reader is closed only after a complete read. If readLine throws, the catch below
        // returns null, and sendRequest's disconnect closes the connection.
        reader.close();
        response = sb.toString();
      }

    } catch (IOException e) {
      // A failure here reaches the caller only as a null body. For example, if getResponseCode
      // throws, sendRequest calls it again, gets the same exception, and ends in its IOException
      // clause.
      e.printStackTrace();
    }

    return response;
  }


  /**
   * Called only from the 401 and 403 branches, before the response body is examined. It stores a
   * null token for the current user's email, so the next openConnection reads whatever the store
   * returns without a token. It then schedules the AUTH_TOKEN_EXPIRED callback.
   */
  private void onAuthTokenExpired() {
    // Remove auth token
    AppStore.getInstance(AppUtil.getContext()).saveAuthToken(AppStore.getInstance(AppUtil.getContext()).getUserEmail(),
            null);
    // Send an authentication failure notice
    CallbackRegistry.schedule("AUTH_TOKEN_EXPIRED");
  }
}
