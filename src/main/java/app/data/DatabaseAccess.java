/*
 * Declares the local store's operations, mostly keyed by a lock's encoded resource id. They cover
 * the login state and auth token, the user's profile, and per-lock records: tokens, PIN codes,
 * blacklist entries, device infos, maintenance data and access logs. Insert and save methods take
 * a status string with the item. OblenexService reads tokens and ids through it while resolving
 * locks, and writes access logs after each outcome.
 */
package app.data;

import java.util.List;

/**
 * The local store's operations, implemented by UserDatabaseHelper and reached through AppStore.
 */
public interface DatabaseAccess {
	void setLoginState(boolean isLoggedIn);
	void updatePersonalData(User user);
	String getAuthTokenJson();
	String getUserEmail();
	boolean isLoggedIn();
	User getPersonalData();
	List<Resource> getUserResources();
	/**
	 * OblenexService.isTokenExpired counts a logged-in user with no stored token as expired, so
	 * this turning false is how a 401/403 shows.
	 */
	boolean hasAuthToken();
	List<Criteria> getPendingBlackList(String resourceIdEncoded);
	List<Criteria> getDeliveredBlackList(String resourceIdEncoded);
	List<Details> getDeviceInfos(String resourceIdEncoded);
	List<MaintenanceRecord> getMaintenanceData(String resourceIdEncoded);
	List<Options> getPinCodes(String resourceIdEncoded);
	List<Options> getDeliveredPinCodes(String resourceIdEncoded);
	Options getPinCodeSummary(String resourceIdEncoded);
	Resource getUserResource(String resourceIdEncoded);
	/**
	 * Callers pass an upper-cased, formatted Bluetooth address. A null result means the user has
	 * no such lock, and the opening selection keeps only in-range addresses that give non-null.
	 */
	String getUserResourceId(String resourceMacAddress);
	/**
	 * findResourceById reads these under the Base64 id. When the list is non-null, it hands the
	 * list to AppUtil.selectActive and sets the result as the record's token info.
	 */
	List<Token> getResourceTokens(String resourceIdEncoded);
	void saveAuthToken(String userEmail, String authTokenJson);
	List<Options> getFailedPinCodes(String resourceIdEncoded);
	void updateBlackListStatus(Criteria blackList, String status);
	void deletePinCode(String resourceIdEncoded, String version);
	void pruneAccessLog(String resourceIdEncoded);
	void updateDeviceInfoStatus(Details deviceInfo, String status);
	void deleteMaintenanceData(String resourceIdEncoded);
	void saveUserResource(String userEmail, Resource userResource);
	void updatePinCodeStatus(Options pinCodes, String status);
	void insertBlackList(Criteria blackList, String status);
	List<TimeWindow> getAccessLogs(String resourceIdEncoded);
	void deleteBlackListItem(String id, String version);
	void deleteResourceTokens(String resourceIdEncoded);
	boolean hasResourceSerialAndMac(String resourceIdEncoded);
	void insertPinCodes(Options pinCodes, String status);
	Criteria getBlackListSummary(String resourceIdEncoded);
	void saveResourceToken(Token resourceToken);
	void deleteMaintenanceByErrorResponse(String id, String errorResponse);
	void deleteResourceData(String resourceIdEncoded);
	void savePersonalData(User user);
	void clearUserData();
	/**
	 * OblenexService.logAccess passes the current time in milliseconds and status 1, 2 or 3. It
	 * then calls pruneAccessLog for the same id, so the two calls go together.
	 */
	void saveAccessLog(String resourceIdEncoded, long accessDateInt, int status, int reason);
	void saveDeviceInfo(Details deviceInfo, String status);
	String getDeviceInfoStatus(Details deviceInfo);
	void saveMaintenanceData(MaintenanceRecord maintenanceData, String result, String errorResponse);
	void saveBlackList(Criteria blackList, String status);
	void savePinCodes(Options pinCodes, String status);
	void clearAllData();
}
