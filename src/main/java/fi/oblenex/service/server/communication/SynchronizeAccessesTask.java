/*
 * Fetches the user's resources from the server and mirrors them into AppStore. For each resource
 * it stores the resource itself, its blacklist packages, its maintenance pin codes and its tokens.
 * Local resources missing from the response are deleted, and an empty resource list clears all
 * stored data. Before rewriting the store, it posts a resend of pending items to the main thread.
 * The result string goes to the callback in onPostExecute. Of the two constructors, one takes the
 * store from AppUtil's context and the other from an explicit context.
 */
package fi.oblenex.service.server.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.auth.logic.ServiceException;

import app.data.AppStore;
import app.data.Criteria;
import app.data.Options;
import app.data.Resource;
import app.data.Token;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SynchronizeAccessesTask extends AsyncTask<URL, Void, String> implements ServiceModule {
	interface SynchronizeAccessesResultCallback {
		String onResult(String message);
	}

	private SynchronizeAccessesResultCallback callback;

	private AppStore database;

	/**
	 * Requires AppUtil's context to be set before the task is built.
	 */
	SynchronizeAccessesTask(SynchronizeAccessesResultCallback callback) {
		this.callback = callback;
		database = AppStore.getInstance(AppUtil.getContext());
	}

	@Override
	protected String doInBackground(URL... urls) {
		try {
			ServerConnection serverConnection = new ServerConnection();
			JSONObject response = serverConnection.sendRequest("GET", null, urls);

			if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
				JSONObject result = new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
				// A 200 answer without "resources" falls through to the failure result.
				if (result.has("resources")) {

					// Posted to the main Looper because SendUndeliveredMaintenanceData creates
					// Handlers on the current thread, and this worker thread has no Looper. It is
					// posted before the store is rewritten below, so it may read data from before
					// or after this sync. Failed pin deliveries are not resent from here, unlike
					// in the receiver's onReceive.
					new Handler(Looper.getMainLooper()).post(() -> {
						SendUndeliveredMaintenanceData maintenanceResend = new SendUndeliveredMaintenanceData();
						maintenanceResend.resendDeliveredPinStatuses();
						maintenanceResend.resendUndeliveredBlacklists();
						maintenanceResend.resendUndeliveredAccesses();
						maintenanceResend.resendUndeliveredDeviceInfos();
					});

					// userId is required; a missing value throws JSONException before anything is
					// stored, though the resend above is already posted.
					String userId = result.getString("userId");
					JSONArray resources = result.getJSONArray("resources");

					List<String> collectedResourceIds = new ArrayList<>();

					if (resources.length() != 0) {
						for (int i = 0; i < resources.length(); i++) {
							JSONObject resource = resources.getJSONObject(i);

							// the resource carries token seeds, so only its id is logged
							AppUtil.log("AsyncSynchronizeAccesses", "resource " + resource.optString("resourceId"));

							Resource userResource = new Resource();

							// The hex id is converted to Base64, and this encoded form keys every
							// store call below and the stale-resource check.
							String resourceId = AppUtil.hexToBase64(resource.getString("resourceId"));
							userResource.setResourceIdEncoded(resourceId);
							collectedResourceIds.add(resourceId);

							// getString renders a JSON null as the text "null". equalsIgnoreCase
							// is needed because the value was already upper-cased to "NULL".
							String macAddr = resource.getString("macAddress").toUpperCase();
							if (macAddr != null && !"null".equalsIgnoreCase(macAddr)) {
								// Inserts a colon after every pair of characters that is followed
								// by more text, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
								userResource.setMacAddress(macAddr.replaceAll(".{2}(?=.)", "$0:"));
							}

							userResource.setDescription(resource.getString("description"));
							userResource.setAddress(resource.getString("address"));
							userResource.setKeyProvider(resource.getString("keyProvider"));
							userResource.setAdditionalInfo(resource.getString("additionalInfo"));
							userResource.setLatitude(resource.getString("latitude"));
							userResource.setLongitude(resource.getString("longitude"));

							String serial = resource.getString("serialNumber");
							if (serial != null && !"null".equalsIgnoreCase(serial)) {
								userResource.setSerialNumber(AppUtil.hexToBase64(serial));
							}

							// A missing "softToken" is stored as false.
							if (resource.has("softToken")) {
								userResource.setSoftToken(resource.getBoolean("softToken"));
							} else {
								userResource.setSoftToken(false);
							}

							database.saveUserResource(userId, userResource);

							// black list packages
							JSONArray blackListPackageNames = resource.optJSONArray("blackListPackage");
							String blackListVersion = resource.getString("blackListVersion");
							if (blackListPackageNames != null && blackListPackageNames.length() > 0) {
								List<String> blackListPackages = new ArrayList<>();
								for (int j = 0; j < blackListPackageNames.length(); j++) {
									blackListPackages.add(blackListPackageNames.getString(j));
								}
								Criteria criteria = new Criteria();
								criteria.setValue(resourceId);
								criteria.setValues(blackListPackages);
								criteria.setLabel(blackListVersion);
								database.insertBlackList(criteria, "NOT_DELIVERED");
								database.saveBlackList(criteria, "NOT_DELIVERED");
							}

							// maintenance
							List<Options> pinCodes = database.getPinCodes(resourceId);

							for (Options pinCode : pinCodes) {
								database.deletePinCode(resourceId, pinCode.getLabel());
							}

							// optString gives an empty label when "maintenanceId" is absent.
							String maintenanceID = resource.optString("maintenanceId");
							JSONArray maintenanceArray = resource.optJSONArray("maintenance");
							if (maintenanceArray != null && maintenanceArray.length() > 0) {
								List<String> maintenanceList = new ArrayList<>();
								for (int j = 0; j < maintenanceArray.length(); j++) {
									// String.valueOf keeps numbers as text, so 1234 becomes
									// "1234".
									maintenanceList.add(String.valueOf(maintenanceArray.get(j)));
								}
								Options singleMaintenance = new Options();
								singleMaintenance.setValue(resourceId);
								singleMaintenance.setLabel(maintenanceID);
								singleMaintenance.setValues(maintenanceList);

								database.insertPinCodes(singleMaintenance, "NOT_DELIVERED");
								database.savePinCodes(singleMaintenance, "NOT_DELIVERED");
							}

							// tokens
							JSONArray tokens = resource.getJSONArray("tokens");

							database.deleteResourceTokens(resourceId);

							if (tokens.length() >= 1) {
								for (int j = 0; j < tokens.length(); j++) {
									JSONObject jsonToken = tokens.getJSONObject(j);

									Token token = new Token();
									token.setTokenId(resourceId);
									// The label uses the MAC before colon formatting.
									token.setLabel(macAddr);
									// The seed is converted with AppUtil.toBytes. Validity bounds
									// are stored as the strings received, and every token is a
									// REGULAR_TOKEN.
									token.setSeed(AppUtil.toBytes(jsonToken.getString("token")));
									token.setKind(Token.TokenKind.REGULAR_TOKEN);
									token.setNotBefore(jsonToken.getString("notBefore"));
									token.setNotAfter(jsonToken.getString("notAfter"));

									database.saveResourceToken(token);
								}
							}
						}

						// Ids stored locally but absent from this response are deleted: with A, B
						// and C stored and A and C received, B's data is removed.
						List<Resource> dbResources = database.getUserResources();
						List<String> dbResourceIds = new ArrayList<>();
						for (Resource dbResource : dbResources) {
							dbResourceIds.add(dbResource.getResourceIdString());
						}
						dbResourceIds.removeAll(collectedResourceIds);
						for (String nonExistingId : dbResourceIds) {
							database.deleteResourceData(nonExistingId);
						}

					} else {
						// An empty resource list wipes all local data.
						database.clearAllData();
					}

					// This is the only path that reports success.
					return "RESULT_SYNCHRONIZATION_ACCESSES_SUCCESSFUL";
				}
			} else if (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN))
					|| response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}
		} catch (JSONException exc) {
			AppUtil.logError("AsyncSynchronizeAccesses", "ERROR_SYNCHRONIZE_ACCESS", exc);

			try {
				throw new ServiceException(exc);
			} catch (ServiceException oblenexException) {
				AppUtil.logError("AsyncSynchronizeAccesses", oblenexException.getMessage(), oblenexException);
			}
		}

		return "RESULT_SYNCHRONIZATION_ACCESSES_FAILED";
	}

	/**
	 * Takes the store from the given context rather than AppUtil's, as
	 * ServerClient.synchronizeAccessesBlocking does.
	 */
	SynchronizeAccessesTask(Context appContext, SynchronizeAccessesResultCallback callback) {
		this.callback = callback;
		this.database = AppStore.getInstance(appContext);
	}

	@Override
	protected void onPostExecute(String message) {
		callback.onResult(message);
		AppUtil.log("AsyncSynchronizeAccesses", String.valueOf(message));
	}
}
