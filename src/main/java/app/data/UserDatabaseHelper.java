/*
 * Stores one user's login state, auth token, profile and per-resource data in a local SQLite
 * database managed through SQLiteOpenHelper. onCreate builds nine tables. Resource and
 * personal-data rows point at the user's email, and token, maintenance, access-log, block-list,
 * PIN-code and device-info rows point at a resource id, with foreign keys enforced on every
 * connection. Read methods query, walk the cursor and map each accepted row onto a model object.
 * Save methods either update first and insert when nothing matched, or insert first and update
 * when the insert returns -1. Every query and save method except hasTable catches its own
 * exceptions, logs them and returns null, false, a placeholder or nothing, so callers never see
 * the exception itself.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

/**
 * Abstract, so only a subclass can be instantiated. With foreign keys on, a child row's resource
 * id or email must match an existing parent row, and a parent row cannot be deleted while children
 * still refer to it. For that reason every bulk delete here clears the child tables before their
 * parents.
 */
abstract class UserDatabaseHelper extends SQLiteOpenHelper implements DatabaseAccess, ServiceModule {

	/**
	 * Log tag passed to every AppUtil.log call in this class.
	 */
	private final static String TAG         						= "LocalDatabaseHandler";

	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run with the stored
	 * version as oldVersion, so each raise needs the new ALTER statements added to every
	 * oldVersion branch there, plus a branch for the version being left.
	 */
	private final static int    DB_VERSION  						= 10;
	/**
	 * Database file name. A different name would open a separate empty file and run onCreate
	 * instead of onUpgrade, leaving the old data unread.
	 */
	private final static String DB_NAME     						= "OBLENEX_USER_DATABASE";

	// Table_OBLENEX_USER_DATA Table
    private final static String TABLE_OBLENEX_USER_DATA       		= "TABLE_OBLENEX_USER_DATA";
	/**
	 * Protected, so subclasses and the package can use this and the other protected names in their
	 * own queries. KEY_USER_EMAIL is also the UNIQUE parent column that resource and personal-data
	 * rows reference.
	 */
	protected final static String KEY_USER_EMAIL           	   		= "KEY_USER_EMAIL";
	protected final static String KEY_CURRENT_USER_EMAIL   	   		= "KEY_CURRENT_USER_EMAIL";

	protected final static String KEY_LOGIN_STATE         	   		= "KEY_LOGIN_STATE";
	protected final static String KEY_CURRENT_LANGUAGE     	   		= "KEY_CURRENT_LANGUAGE";
	protected final static String KEY_AUTH_TOKEN_JSON   			= "KEY_AUTH_TOKEN_JSON";
	protected final static String KEY_LOGGER_VIEW_STATUS      		= "KEY_LOGGER_VIEW_STATUS";

	// TABLE_USER_RESOURCES
	private final static String TABLE_USER_RESOURCES      	      	= "TABLE_USER_RESOURCES";
	/**
	 * Token rows are children of TABLE_USER_RESOURCES. FOREIGN_KEY_USER_RESOURCE_TOKEN holds a
	 * resource id, and nothing limits how many token rows one resource may have.
	 */
	private final static String TABLE_USER_RESOURCES_TOKEN  		= "TABLE_USER_RESOURCES_TOKEN";
	private final static String FOREIGN_KEY_USER_RESOURCE 	      	= "FOREIGN_KEY_USER_RESOURCE";
	private final static String FOREIGN_KEY_USER_RESOURCE_TOKEN  	= "FOREIGN_KEY_USER_RESOURCE_TOKEN";
	/**
	 * The primary-id columns are INTEGER PRIMARY KEY, so SQLite fills them in whenever an insert
	 * leaves them out, as every insert in this class does.
	 */
	private final static String KEY_USER_RESOURCES_PRIMARY_ID       = "KEY_USER_RESOURCES_PRIMARY_ID";
	private final static String KEY_USER_RESOURCES_TOKEN_PRIMARY_ID = "KEY_USER_RESOURCES_TOKEN_PRIMARY_ID";
	private final static String KEY_USER_RESOURCE_SERIAL_NUMBER     = "KEY_USER_RESOURCE_SERIAL_NUMBER";
	private final static String KEY_USER_RESOURCE_DESCRIPTION 		= "KEY_USER_RESOURCE_DESCRIPTION";
	private final static String KEY_USER_RESOURCE_MAC_ADDRESS       = "KEY_USER_RESOURCE_MAC_ADDRESS";
	private final static String KEY_USER_RESOURCE_KEY_PROVIDER      = "KEY_USER_RESOURCE_KEY_PROVIDER";
	/**
	 * Resource ids are stored as encoded strings in a UNIQUE column. That uniqueness lets six
	 * child tables use this column as their foreign-key target, and it lets lookups by id return
	 * at most one row.
	 */
	protected final static String KEY_USER_RESOURCE_ID              = "KEY_USER_RESOURCE_ID";
	private final static String KEY_USER_RESOURCE_REAL_ADDRESS 		= "KEY_USER_RESOURCE_REAL_ADDRESS";
	private final static String KEY_USER_RESOURCE_LATITUDE 	  		= "KEY_USER_RESOURCE_LATITUDE";
	private final static String KEY_USER_RESOURCE_LONGITUDE   		= "KEY_USER_RESOURCE_LONGITUDE";
	private final static String KEY_USER_RESOURCE_ADDITIONAL_INFO   = "KEY_USER_RESOURCE_ADDITIONAL_INFO";
	/**
	 * Declared TEXT, but saveUserResource puts a Java boolean and both readers test getInt(...) !=
	 * 0. A NULL here, as in rows from before the column was added, therefore reads as false.
	 */
	private final static String KEY_USER_RESOURCE_SOFT_TOKEN        = "KEY_USER_RESOURCE_SOFT_TOKEN";

	// TABLE_USER_RESOURCES_TOKEN
	private final static String KEY_USER_RESOURCE_TOKEN             = "KEY_USER_RESOURCE_TOKEN";
	/**
	 * Both validity bounds are TEXT holding millisecond counts. queryValidities turns them into
	 * Date objects, so any other format makes the whole validity list for that resource fail.
	 */
	private final static String KEY_USER_RESOURCE_TOKEN_NOT_BEFORE  = "KEY_USER_RESOURCE_TOKEN_NOT_BEFORE";
	private final static String KEY_USER_RESOURCE_TOKEN_NOT_AFTER   = "KEY_USER_RESOURCE_TOKEN_NOT_AFTER";
	private final static String KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS = "KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS";

	// Table_USER_PERSONAL_DATA
    private final static String TABLE_USER_PERSONAL_DATA     		= "TABLE_USER_PERSONAL_DATA";
	/**
	 * Holds the owner's email and references KEY_USER_EMAIL. savePersonalData writes the same
	 * email here and into the UNIQUE email column, and its fallback update matches on this column.
	 */
	private final static String FOREIGN_KEY_USER_PERSONAL_DATA 		= "FOREIGN_KEY_USER_PERSONAL_DATA";
	private final static String KEY_USER_PERSONAL_DATA_PRIMARY_ID 	= "KEY_USER_PERSONAL_DATA_PRIMARY_ID";

	// Common personal data field
	private final static String KEY_USER_PERSONAL_DATA_FIRST_NAME 		= "KEY_USER_PERSONAL_DATA_FIRST_NAME";
	private final static String KEY_USER_PERSONAL_DATA_LAST_NAME  		= "KEY_USER_PERSONAL_DATA_LAST_NAME";
	private final static String KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS 	= "KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS";
	private final static String KEY_USER_PERSONAL_DATA_STREET_ADDRESS 	= "KEY_USER_PERSONAL_DATA_STREET_ADDRESS";
	private final static String KEY_USER_PERSONAL_DATA_CITY_NAME 		= "KEY_USER_PERSONAL_DATA_CITY_NAME";
	private final static String KEY_USER_PERSONAL_DATA_ZIP_CODE 		= "KEY_USER_PERSONAL_DATA_ZIP_CODE";
	private final static String KEY_USER_PERSONAL_DATA_COUNTRY_NAME = "KEY_USER_PERSONAL_DATA_COUNTRY_NAME";
	private final static String KEY_USER_PERSONAL_DATA_PHONE_NUMBER = "KEY_USER_PERSONAL_DATA_PHONE_NUMBER";


	// Role, account and token data
	private final static String KEY_USER_PERSONAL_DATA_ROLE          	= "KEY_USER_PERSONAL_DATA_ROLE";
	private final static String KEY_USER_PERSONAL_DATA_ROLE_NAME     	= "KEY_USER_PERSONAL_DATA_ROLE_NAME";
	private final static String KEY_USER_PERSONAL_DATA_ACCOUNT_ID    	= "KEY_USER_PERSONAL_DATA_ACCOUNT_ID";
	private final static String KEY_USER_PERSONAL_DATA_ACCOUNT_NAME  	= "KEY_USER_PERSONAL_DATA_ACCOUNT_NAME";
	private final static String KEY_USER_PERSONAL_DATA_TOKEN 		 	= "KEY_USER_PERSONAL_DATA_TOKEN";
	private final static String KEY_USER_PERSONAL_DATA_TOKEN_EXP_DATE	= "KEY_USER_PERSONAL_DATA_TOKEN_EXP_DATE";

	// Table for resource event log, battery level and alarm
	private final static String TABLE_RESOURCE_MAINTENANCE_DATA		= "TABLE_RESOURCE_MAINTENANCE_DATA";
	/**
	 * References KEY_USER_RESOURCE_ID, so maintenance rows can only be saved for a resource that
	 * is already stored, and must be deleted before that resource.
	 */
	private final static String FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA		= "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA";
	private final static String KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID	= "KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID";
	private final static String KEY_RESOURCE_SERIAL_NUMBER	= "KEY_RESOURCE_SERIAL_NUMBER";
	private final static String KEY_RESOURCE_BATTERY_LEVEL	= "KEY_RESOURCE_BATTERY_LEVEL";
	private final static String KEY_RESOURCE_ALARM			= "KEY_RESOURCE_ALARM";
	private final static String KEY_RESOURCE_EVENT_LOG		= "KEY_RESOURCE_EVENT_LOG";
	private final static String KEY_RESOURCE_BLACK_LIST_DELIVERY_STATUS	= "KEY_RESOURCE_BLACK_LIST_DELIVERY_STATUS";
	private final static String KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS	= "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS";
	private final static String KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE = "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE";

	//TABLE_RESOURCES_ACCESS_LOG
	private final static String TABLE_RESOURCES_ACCESS_LOG      				= "TABLE_RESOURCE_ACCESS_LOG";
	private final static String FOREIGN_KEY_RESOURCE_ACCESS_LOG				= "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
	private final static String KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID 	 		= "KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID";
	/**
	 * saveAccessLog writes only the _INT columns and the error reason. The text date and text
	 * status columns stay NULL for rows written here, and getAccessLogs does not read them.
	 */
	private final static String KEY_RESOURCE_ACCESS_DATE               = "KEY_RESOURCE_ACCESS_DATE";
	private final static String KEY_RESOURCE_ACCESS_TIME               = "KEY_RESOURCE_ACCESS_TIME";
	private final static String KEY_RESOURCE_ACCESS_STATUS           	= "KEY_RESOURCE_ACCESS_STATUS";
	private final static String KEY_RESOURCE_ACCESS_STATUS_INT  = "KEY_RESOURCE_ACCESS_STATUS_INT";
	/**
	 * Declared LONG, which SQLite maps to NUMERIC affinity. saveAccessLog stores a Java long and
	 * getAccessLogs reads it back with getLong, so values keep their full 64-bit range.
	 */
	private final static String KEY_RESOURCE_ACCESS_DATE_INT        = "KEY_RESOURCE_ACCESS_DATE_INT";
	private final static String KEY_RESOURCE_ACCESS_ERROR_REASON    = "KEY_RESOURCE_ACCESS_ERROR_REASON";

	// TABLE_RESOURCE_BLACK_LIST
	private final static String TABLE_RESOURCE_BLACK_LIST			= "TABLE_RESOURCE_BLACK_LIST";
	/**
	 * Block-list rows reference the resource id, so a block list can only be stored for a resource
	 * that already exists.
	 */
	private final static String FOREIGN_KEY_RESOURCE_BLACK_LIST			= "FOREIGN_KEY_RESOURCE_BLACK_LIST";
	private final static String KEY_RESOURCE_BLACK_LIST_PRIMARY_ID 	 		= "KEY_RESOURCE_BLACK_LIST_PRIMARY_ID";
	private final static String KEY_RESOURCE_BLACK_LIST_CONTENT        = "KEY_RESOURCE_BLACK_LIST_CONTENT";
	private final static String KEY_RESOURCE_BLACK_LIST_VERSION        = "KEY_RESOURCE_BLACK_LIST_VERSION";
	/**
	 * Block-list rows carry two separate status columns. This _TO_RESOURCE column is written by
	 * saveBlackList and updateBlackListStatus, and the other is written by insertBlackList. The
	 * read methods filter on one or both, so a row's visibility depends on which save method wrote
	 * it.
	 */
	private final static String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE";
	private final static String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS";

	// TABLE_RESOURCE_PIN_CODE
	private final static String TABLE_RESOURCE_PIN_CODE				= "TABLE_RESOURCE_PIN_CODE";
	private final static String FOREIGN_KEY_RESOURCE_PIN_CODE		= "FOREIGN_KEY_RESOURCE_PIN_CODE";
	private final static String KEY_RESOURCE_PIN_CODE_PRIMARY_ID	= "KEY_RESOURCE_PIN_CODE_PRIMARY_ID";
	private final static String KEY_RESOURCE_PIN_CODE_CONTENT       = "KEY_RESOURCE_PIN_CODE_CONTENT";
	private final static String KEY_RESOURCE_PIN_CODE_VERSION       = "KEY_RESOURCE_PIN_CODE_VERSION";
	/**
	 * As with the block list, insertPinCodes writes KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS,
	 * while savePinCodes and updatePinCodeStatus write the _TO_RESOURCE column.
	 */
	private final static String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS";
	private final static String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE";

	// TABLE_DEVICE_INFO
	private final static String TABLE_DEVICE_INFO					= "TABLE_DEVICE_INFO";
	private final static String FOREIGN_KEY_DEVICE_INFO				= "FOREIGN_KEY_DEVICE_INFO";
	private final static String KEY_DEVICE_INFO_PRIMARY_ID			= "KEY_DEVICE_INFO_PRIMARY_ID";
    private final static String KEY_DEVICE_INFO_FIRMWARE_INFO       = "KEY_DEVICE_INFO_FIRMWARE_INFO";
    private final static String KEY_DEVICE_INFO_MAC_ADDRESS		    = "KEY_DEVICE_INFO_MAC_ADDRESS";
    private final static String KEY_DEVICE_INFO_SERIAL_NUMBER       = "KEY_DEVICE_INFO_SERIAL_NUMBER";
    private final static String KEY_DEVICE_INFO_BUILD_HASH          = "KEY_DEVICE_INFO_BUILD_HASH";
    /**
     * Set by saveDeviceInfo and updateDeviceInfoStatus. getDeviceInfos returns only rows whose
     * value here is "NOT_DELIVERED".
     */
    private final static String KEY_DEVICE_INFO_DELIVERY_STATUS     = "KEY_DEVICE_INFO_DELIVERY_STATUS";


    /**
     * No database is opened here. SQLiteOpenHelper opens it on the first getReadableDatabase or
     * getWritableDatabase call and runs onConfigure, then onCreate or onUpgrade when needed, then
     * onOpen. The null factory selects the default cursor type.
     */
    UserDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Builds one Validity for each token row of the resource, from its two bounds and its decoded
	 * seed. A failure in any row discards the whole list: the exception is logged and null is
	 * returned, so callers may get null rather than an empty list.
	 */
	private List<Validity> queryValidities(String resourceId) {
		List<Validity> validities = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(TABLE_USER_RESOURCES_TOKEN, new String[] {
					KEY_USER_RESOURCE_TOKEN_NOT_BEFORE,
					KEY_USER_RESOURCE_TOKEN_NOT_AFTER,
					KEY_USER_RESOURCE_TOKEN },
					FOREIGN_KEY_USER_RESOURCE_TOKEN
					+ "=?",
					new String[] { resourceId }, null, null, null, null);

			// The list is created only after the query has succeeded. An empty result means the
			// resource has no token row with a non-null NOT_BEFORE value.
			validities = new LinkedList<>();
			// Looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					// Only a NULL NOT_BEFORE is skipped. A NULL or non-numeric NOT_AFTER still
					// reaches Long.valueOf, throws NumberFormatException and ends the method in
					// the catch block.
					if (cursor.getString(0) != null) {
						// Example: a stored "60000" parses to 60000 and becomes a Date one minute
						// after the epoch, since Date counts milliseconds.
						Date nbDate = new Date(
								Long.valueOf(cursor.getString(0)));
						Date naDate = new Date(
								Long.valueOf(cursor.getString(1)));
						// The seed column holds Base64 text that saveResourceToken wrote through
						// AppUtil.encodeBase64. It is decoded back into bytes before being handed
						// to Validity.
						byte[] seedArray = AppUtil
								.decodeBase64(cursor.getString(2));
						validities.add(new Validity(nbDate, naDate, seedArray));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			// The cursor is closed here as well, because the close inside the try is skipped when
			// a row throws partway through the loop.
			AppUtil.log(TAG, e.getMessage(), e);
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return validities;
	}

	/**
	 * Stores the flag as the text "true" or "false", which isLoggedIn turns back into a boolean
	 * with Boolean.valueOf.
	 */
	@Override
	public void setLoginState(boolean isLoggedIn) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Only the login-state column is put. The email column, the table's one UNIQUE
			// constraint, is left NULL in the inserted row.
			values.put(KEY_LOGIN_STATE, String.valueOf(isLoggedIn));
			// 3. insert or update the table.
			int id = (int) db
					.insertWithOnConflict(TABLE_OBLENEX_USER_DATA, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
			// CONFLICT_IGNORE makes a rejected insert return -1 instead of throwing. In that case
			// the update has no where clause, so it writes the state into every row of the table.
			if (id == -1) {
				db.update(TABLE_OBLENEX_USER_DATA, values, null, null);
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Updates with no where clause, so every personal-data row receives these seven fields while
	 * its email, role, account and token columns stay as they are. Because update never inserts,
	 * nothing is written when the table is empty; savePersonalData creates the row.
	 */
	@Override
	public void updatePersonalData(User user) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			values.put(KEY_USER_PERSONAL_DATA_FIRST_NAME, user.getFirstName());
			values.put(KEY_USER_PERSONAL_DATA_LAST_NAME, user.getLastName());
			values.put(KEY_USER_PERSONAL_DATA_STREET_ADDRESS, user.getStreetAddress());
			values.put(KEY_USER_PERSONAL_DATA_ZIP_CODE, user.getZipcode());
			values.put(KEY_USER_PERSONAL_DATA_CITY_NAME, user.getCity());
			values.put(KEY_USER_PERSONAL_DATA_COUNTRY_NAME, user.getCountry());
			values.put(KEY_USER_PERSONAL_DATA_PHONE_NUMBER, user.getPhoneNumber());
			db.update(TABLE_USER_PERSONAL_DATA, values, null, null);
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}


	@Override
	public String getAuthTokenJson() {
		String authToken = null;

		// Three outcomes are possible: the stored JSON, the placeholder
		// "RESULT_AUTH_TOKEN_NOT_AVAILABLE" when no row holds a token, or null when the query
		// throws. Callers have to handle all three.
		try {
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();
			// 2. query databases
			Cursor cursor = db.query(TABLE_OBLENEX_USER_DATA,
					new String[] { KEY_AUTH_TOKEN_JSON }, null,
					null, null, null, null, null);

			// 3. go over each row

			authToken = "RESULT_AUTH_TOKEN_NOT_AVAILABLE";
			// Every row is visited and each non-null value replaces the previous one. With several
			// user rows, the token from the last such row in cursor order is returned.
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						authToken = cursor.getString(0);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return authToken;
	}

	@Override
	public String getUserEmail() {
		String lastUserEmail = null;
		// Returns the placeholder "noUserEmail" when no row has an email, and null only when the
		// query throws. As in getAuthTokenJson, the last non-null value in cursor order wins.
		try {
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();
			// 2. query databases
			Cursor cursor = db.query(TABLE_OBLENEX_USER_DATA,
					new String[] { KEY_USER_EMAIL }, null, null,
					null, null, null, null);

			// 3. go over each row
			lastUserEmail = "noUserEmail";
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						lastUserEmail = cursor.getString(0);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return lastUserEmail;
	}

	@Override
	public boolean isLoggedIn() {
		boolean isLoggedIn = false;

		// Returns false when the table is empty, when no row has a state, and when the query
		// throws. Boolean.valueOf is true only for text equal to "true" ignoring case, so any
		// other stored text also reads as false.
		try {
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();
			// 2. query databases
			Cursor cursor = db.query(TABLE_OBLENEX_USER_DATA,
					new String[] { KEY_LOGIN_STATE }, null,
					null, null, null, null, null);

			// 3. go over each row
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						isLoggedIn = Boolean.valueOf(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return false;
		}

		return isLoggedIn;
	}

	@Override
	public User getPersonalData() {
		User user = null;

		try {
			// The User is created before the query, so an empty table yields a User with no fields
			// set rather than null. Null is returned only when an exception is thrown.
			user = new User();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db
					.query(TABLE_USER_PERSONAL_DATA,
							new String[] { KEY_USER_PERSONAL_DATA_FIRST_NAME,
									KEY_USER_PERSONAL_DATA_LAST_NAME,
									KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS,
									KEY_USER_PERSONAL_DATA_STREET_ADDRESS,
									KEY_USER_PERSONAL_DATA_CITY_NAME,
									KEY_USER_PERSONAL_DATA_ZIP_CODE,
									KEY_USER_PERSONAL_DATA_COUNTRY_NAME,
									KEY_USER_PERSONAL_DATA_PHONE_NUMBER,
									KEY_USER_PERSONAL_DATA_ROLE_NAME
							}, null, null, null, null, null, null);

			// 3. go over each row
			if (cursor.moveToFirst()) {
				do {
					// A row whose first name is NULL is skipped as a whole, even if its other
					// columns are filled. Each accepted row overwrites the fields set by the
					// previous one, so the last accepted row wins.
					if (cursor.getString(0) != null) {
						user.setFirstName(cursor.getString(0));
						user.setLastName(cursor.getString(1));
						user.setEmail(cursor.getString(2));
						user.setStreetAddress(cursor.getString(3));
						user.setCity(cursor.getString(4));
						user.setZipcode(cursor.getString(5));
						user.setCountry(cursor.getString(6));
						user.setPhoneNumber(cursor.getString(7));
						user.setFax(cursor.getString(8));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return user;
	}

	@Override
	public List<Resource> getUserResources() {
		List<Resource> userResources = null;
		try {
			// Each kept row triggers two further queries, queryValidities and getResourceTokens,
			// so the number of queries grows with the number of stored resources.
			userResources = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[] {
					KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_MAC_ADDRESS,
					KEY_USER_RESOURCE_DESCRIPTION,
					KEY_USER_RESOURCE_REAL_ADDRESS,
					KEY_USER_RESOURCE_LATITUDE, KEY_USER_RESOURCE_LONGITUDE,
					KEY_USER_RESOURCE_SERIAL_NUMBER,
					KEY_USER_RESOURCE_ADDITIONAL_INFO,
					KEY_USER_RESOURCE_SOFT_TOKEN }, null,
					null, null, null, null, null);

			// 3. go over each row, build a resource and add it to list
			if (cursor.moveToFirst()) {
				do {
					String resourceIdString = cursor.getString(0);
					String macAddress = cursor.getString(1);
					String description = cursor.getString(2);
					String address = cursor.getString(3);
					String latitude = cursor.getString(4);
					String longitude = cursor.getString(5);
					String serialNumber = cursor.getString(6);
					String additionalInfo = cursor.getString(7);
					// Column 8 is the TEXT soft-token column. getInt turns the stored 1 or 0, and
					// a NULL, into a number, and only a non-zero value counts as a soft token.
					boolean isSoftToken = cursor.getInt(8) != 0;
					// Rows with a NULL resource id are skipped. The id is also the key for the two
					// token lookups below, which read TABLE_USER_RESOURCES_TOKEN by that id.
					if (resourceIdString != null) {
						Resource userResource = new Resource();
						userResource.setMacAddress(macAddress);
						userResource.setResourceIdEncoded(resourceIdString);
						userResource.setDescription(description);
						userResource.setAddress(address);
						userResource.setLatitude(latitude);
						userResource.setLongitude(longitude);
						userResource.setSerialNumber(serialNumber);
						userResource.setAdditionalInfo(additionalInfo);
						// queryValidities returns null when any token row fails to parse, and that
						// null is stored as the resource's validities.
						userResource
								.setValidities(queryValidities(resourceIdString));
						// getResourceTokens yields the same token rows as Token objects.
						// AppUtil.selectActive receives that list and its result becomes the token
						// info, while the full list is not kept on the resource.
						userResource.setTokenInfo(AppUtil
								.selectActive(getResourceTokens(resourceIdString)));
						userResource.setSoftToken(isSoftToken);
						userResources.add(userResource);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return userResources;
	}

	@Override
	public boolean hasAuthToken() {
		// True as soon as any row holds non-null token JSON. Unlike getAuthTokenJson it never
		// reports a placeholder, and it returns false rather than null when the query throws.
		boolean hasToken = false;
		try {
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();
			// 2. query databases
			Cursor cursor = db.query(TABLE_OBLENEX_USER_DATA,
					new String[]{KEY_AUTH_TOKEN_JSON}, null,
					null, null, null, null, null);

			// 3. go over each row
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						hasToken = true;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return false;
		}

		return hasToken;
	}

	@Override
	public List<Criteria> getPendingBlackList(String resourceIdEncoded) {
		List<Criteria> blackList = null;
		try {
			// Selects entries whose _TO_RESOURCE status is "NOT_DELIVERED". Rows inserted by
			// insertBlackList have that column NULL, so they only appear here after saveBlackList
			// or updateBlackListStatus sets it. Versions are TEXT, so the ascending sort compares
			// them as strings: "10" comes before "9".
			blackList = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_BLACK_LIST,
					new String[] { KEY_RESOURCE_BLACK_LIST_PRIMARY_ID,
							KEY_RESOURCE_BLACK_LIST_VERSION,
							KEY_RESOURCE_BLACK_LIST_CONTENT },
					FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " +
					KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE + "=?",
					new String[] { resourceIdEncoded, "NOT_DELIVERED" }, null, null,
					KEY_RESOURCE_BLACK_LIST_VERSION+ " ASC", null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						// Each row becomes its own Criteria holding a single value: value is the
						// resource id, label is the version and values is the one content string.
						// Several rows of one version therefore give several Criteria with the
						// same label.
						Criteria criteria = new Criteria();
						List<String> blackListList = new ArrayList<>();
						criteria.setValue(resourceIdEncoded);
						blackListList.add(cursor.getString(2));
						criteria.setValues(blackListList);
						criteria.setLabel(cursor.getString(1));
						blackList.add(criteria);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return blackList;
	}

	@Override
	public List<Criteria> getDeliveredBlackList(String resourceIdEncoded) {
		List<Criteria> blackList = null;
		try {
			// Returns entries that have reached the resource ("DELIVERED" in the _TO_RESOURCE
			// column) while the other status column is still "NOT_DELIVERED". When hasTable
			// reports the table missing, the result is an empty list and nothing is logged.
			blackList = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			if (hasTable(TABLE_RESOURCE_BLACK_LIST)) {
				// Same ascending text sort on the version column as getPendingBlackList, so the
				// same string ordering applies.
				Cursor cursor = db
						.query(TABLE_RESOURCE_BLACK_LIST,
								new String[] {
										KEY_RESOURCE_BLACK_LIST_PRIMARY_ID,
										KEY_RESOURCE_BLACK_LIST_VERSION,
										KEY_RESOURCE_BLACK_LIST_CONTENT },
								FOREIGN_KEY_RESOURCE_BLACK_LIST
										+ "=? AND "+
								 KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS
								+ "=? AND "+
								KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE
								+ " =?",
								new String[] { resourceIdEncoded, "NOT_DELIVERED", "DELIVERED"}, null,
								null, KEY_RESOURCE_BLACK_LIST_VERSION + " ASC", null);

				// 3. go over each row and add it to list
				if (cursor.moveToFirst()) {
					do {
						if (cursor.getString(0) != null) {
							Criteria criteria = new Criteria();
							List<String> blackListList = new ArrayList<>();
							criteria.setValue(resourceIdEncoded);
							blackListList.add(cursor.getString(2));
							criteria.setValues(blackListList);
							criteria.setLabel(cursor.getString(1));
							blackList.add(criteria);

						}
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return blackList;
	}

	/**
	 * Returns device-info rows for the resource whose status is "NOT_DELIVERED".
	 * saveDeviceInfo, updateDeviceInfoStatus and getDeviceInfoStatus use the same columns.
	 */
	@Override
	public List<Details> getDeviceInfos(String resourceIdEncoded) {
		List<Details> deviceInfos = null;
		try {
			deviceInfos = new ArrayList<>();

			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db
					.query(TABLE_DEVICE_INFO,
							new String[] { KEY_DEVICE_INFO_PRIMARY_ID,
									KEY_DEVICE_INFO_SERIAL_NUMBER,
									KEY_DEVICE_INFO_MAC_ADDRESS,
									KEY_DEVICE_INFO_BUILD_HASH,
									KEY_DEVICE_INFO_FIRMWARE_INFO },
							FOREIGN_KEY_DEVICE_INFO + "=? AND "
									+ KEY_DEVICE_INFO_DELIVERY_STATUS
									+ "=?",
							new String[] { resourceIdEncoded, "NOT_DELIVERED" }, null,
							null, null, null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						// The resource id comes from the argument, not from the row. The primary
						// id column is read only for the null check, and because it is an INTEGER
						// PRIMARY KEY it is never NULL.
						Details deviceInfo = new Details();
						deviceInfo.setResourceId(resourceIdEncoded);
						deviceInfo.setSerialNumber(cursor.getString(1));
						deviceInfo.setMacAddress(cursor.getString(2));
						deviceInfo.setBuildHash(cursor.getString(3));
						deviceInfo.setFirmwareInfo(cursor.getString(4));
						// No ORDER BY is given, so entries come in the order SQLite returns them.
						deviceInfos.add(deviceInfo);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return deviceInfos;
	}

	@Override
	public List<MaintenanceRecord> getMaintenanceData(String resourceIdEncoded) {
		List<MaintenanceRecord> maintenanceData = null;
		try {
			// Returns every maintenance row of the resource, whatever its delivery status, sorted
			// by ascending primary id. Rows with a NULL event log are left out.
			maintenanceData = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db
					.query(TABLE_RESOURCE_MAINTENANCE_DATA,
							new String[] { KEY_RESOURCE_EVENT_LOG,
									KEY_RESOURCE_SERIAL_NUMBER,
									KEY_RESOURCE_BATTERY_LEVEL, KEY_RESOURCE_ALARM,
									KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS,
									KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE },
							FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA + "=?",
							new String[] { resourceIdEncoded }, null, null,
							KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID + " ASC",
							null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						// saveMaintenanceData writes the same mapping.
						MaintenanceRecord record = new MaintenanceRecord();
						record.setResourceId(resourceIdEncoded);
						record.setEventLog(cursor.getString(0));
						record.setSerialNumber(cursor.getString(1));
						record.setBatteryLevel(cursor.getString(2));
						record.setBatteryAlarm(cursor.getString(3));
						record.setDeliveryStatus(cursor.getString(4));
						record.setErrorResponse(cursor.getString(5));
						maintenanceData.add(record);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return maintenanceData;
	}

	@Override
	public List<Options> getPinCodes(String resourceIdEncoded) {
		List<Options> pinCodes = null;
		try {
			// Selects PIN entries whose _TO_RESOURCE status is "NOT_DELIVERED". As with the block
			// list, rows written only by insertPinCodes have that column NULL and do not match.
			// Each row becomes one Options with a single value.
			pinCodes = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[] {
					KEY_RESOURCE_PIN_CODE_PRIMARY_ID,
					KEY_RESOURCE_PIN_CODE_VERSION,
					KEY_RESOURCE_PIN_CODE_CONTENT },
					FOREIGN_KEY_RESOURCE_PIN_CODE +
					"=? AND " +
					KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE +
					"=?",
					new String[] { resourceIdEncoded , "NOT_DELIVERED" }, null, null, null,
					null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						Options pinCode = new Options();
						List<String> values = new ArrayList<>();
						values.add(cursor
								.getString(2));
						pinCode.setValues(values);
						pinCode.setLabel(cursor.getString(1));
						pinCode.setValue(resourceIdEncoded);
						pinCodes.add(pinCode);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return pinCodes;
	}

	@Override
	public List<Options> getDeliveredPinCodes(String resourceIdEncoded) {
		List<Options> pinCodes = null;
		try {
			// Returns PIN entries already delivered to the resource ("DELIVERED" in the
			// _TO_RESOURCE column) while the other status column is still "NOT_DELIVERED". The
			// filter mirrors getDeliveredBlackList.
			pinCodes = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[] {
							KEY_RESOURCE_PIN_CODE_PRIMARY_ID,
							KEY_RESOURCE_PIN_CODE_VERSION,
							KEY_RESOURCE_PIN_CODE_CONTENT },
					FOREIGN_KEY_RESOURCE_PIN_CODE +
					"=? AND " +
					KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS + "=? AND "+
					KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE + "=?",
					new String[] { resourceIdEncoded , "NOT_DELIVERED", "DELIVERED" }, null, null, null,
					null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						Options pinCode = new Options();
						List<String> values = new ArrayList<>();
						values.add(cursor
								.getString(2));
						pinCode.setValues(values);
						pinCode.setLabel(cursor.getString(1));
						pinCode.setValue(resourceIdEncoded);
						pinCodes.add(pinCode);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return pinCodes;
	}

	@Override
	public Options getPinCodeSummary(String resourceIdEncoded) {
		Options pinCode = null;
		try {
			// Folds every row whose KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS is "NOT_DELIVERED"
			// into one Options. Example: rows ("a", "v1") and ("b", "v2") give values ["a", "b"]
			// and label "v2".
			pinCode = new Options();
			List<String> values = new ArrayList<>();

			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[] {
					KEY_RESOURCE_PIN_CODE_CONTENT ,KEY_RESOURCE_PIN_CODE_VERSION}, FOREIGN_KEY_RESOURCE_PIN_CODE
					+ "=? AND " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS+ "=?",
					new String[]{resourceIdEncoded, "NOT_DELIVERED"}, null, null, null,
					null);

			String version = null;
			// 3. go over each row and collect the pin codes
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						values.add(cursor
								.getString(0));
						// The label ends up as the version of the last row read, and with no ORDER
						// BY that is whatever row the cursor returns last. With no rows the label
						// stays null and the values list is empty.
						version = cursor.getString(1);
					}
				} while (cursor.moveToNext());
			}

			pinCode.setValue(resourceIdEncoded);
			pinCode.setValues(values);
			pinCode.setLabel(version);
			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return pinCode;
	}

	/**
	 * Runs each time a connection is configured, before onCreate, onUpgrade and onOpen, so the
	 * foreign keys declared below are enforced during schema work as well as normal use.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=1");
		// KEY_USER_ID is an INTEGER PRIMARY KEY that SQLite fills in, and the email is UNIQUE.
		// That lets saveAuthToken recognise an existing user by a rejected insert, and lets the
		// email serve as a foreign-key parent. UNIQUE still allows any number of rows whose email
		// is NULL.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_OBLENEX_USER_DATA + "(" +
				"KEY_USER_ID INTEGER PRIMARY KEY," +
				KEY_USER_EMAIL + " TEXT," +
				KEY_CURRENT_USER_EMAIL + " TEXT," +
				KEY_LOGIN_STATE + " TEXT," +
				KEY_CURRENT_LANGUAGE + " TEXT," +
				"KEY_NOTIFICATION_STATUS TEXT," +
				KEY_LOGGER_VIEW_STATUS + " TEXT," +
				"KEY_ACCEPTED_TOS TEXT," +
				KEY_AUTH_TOKEN_JSON + " TEXT," +
				"UNIQUE("+KEY_USER_EMAIL +")"+
				")";

		db.execSQL(CREATE_TABLE);

		// SQLite requires a foreign key's parent column to be unique, which is why
		// KEY_USER_RESOURCE_ID carries UNIQUE here. Without it, writes to the six child tables
		// fail with a foreign key mismatch error.
		CREATE_TABLE = "CREATE TABLE " + TABLE_USER_RESOURCES + "(" +
				FOREIGN_KEY_USER_RESOURCE + " TEXT," +
				KEY_USER_RESOURCES_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_USER_RESOURCE_ID + " TEXT," +
				KEY_USER_RESOURCE_SERIAL_NUMBER + " TEXT," +
				KEY_USER_RESOURCE_ADDITIONAL_INFO + " TEXT," +
				KEY_USER_RESOURCE_MAC_ADDRESS + " TEXT," +
				KEY_USER_RESOURCE_DESCRIPTION + " TEXT," +
				KEY_USER_RESOURCE_REAL_ADDRESS + " TEXT," +
				KEY_USER_RESOURCE_KEY_PROVIDER + " TEXT," +
				KEY_USER_RESOURCE_TOKEN + " TEXT," +
				"KEY_USER_RESOURCE_BLACK_LIST_PACKAGE TEXT," +
				KEY_USER_RESOURCE_LATITUDE + " TEXT," +
				KEY_USER_RESOURCE_LONGITUDE + " TEXT," +
				KEY_USER_RESOURCE_SOFT_TOKEN + " TEXT," +
				"UNIQUE("+KEY_USER_RESOURCE_ID +")" +
				", FOREIGN KEY ("+
								FOREIGN_KEY_USER_RESOURCE +
								") REFERENCES " +
								TABLE_OBLENEX_USER_DATA+"("+KEY_USER_EMAIL+")"+
								");" ;

		db.execSQL(CREATE_TABLE);

		// Apart from the primary key there is no unique column. saveResourceToken avoids duplicate
		// rows by updating on token id plus seed before it inserts.
		CREATE_TABLE = "CREATE TABLE " + TABLE_USER_RESOURCES_TOKEN + "(" +
				FOREIGN_KEY_USER_RESOURCE_TOKEN + " TEXT," +
				KEY_USER_RESOURCES_TOKEN_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_USER_RESOURCE_TOKEN + " TEXT," +
				KEY_USER_RESOURCE_TOKEN_NOT_BEFORE + " TEXT," +
				KEY_USER_RESOURCE_TOKEN_NOT_AFTER + " TEXT," +
				KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS + " TEXT" +
				", FOREIGN KEY (" +
				FOREIGN_KEY_USER_RESOURCE_TOKEN +
				") REFERENCES " +
				TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")"+
				");" ;

		db.execSQL(CREATE_TABLE);

		// The personal-data email is UNIQUE, so a second insert for the same email is rejected and
		// savePersonalData falls back to its update.
		CREATE_TABLE = "CREATE TABLE " + TABLE_USER_PERSONAL_DATA + "(" +
				FOREIGN_KEY_USER_PERSONAL_DATA	+ " TEXT," +
				KEY_USER_PERSONAL_DATA_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_USER_PERSONAL_DATA_FIRST_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_LAST_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS + " TEXT," +
				KEY_USER_PERSONAL_DATA_STREET_ADDRESS + " TEXT," +
				KEY_USER_PERSONAL_DATA_CITY_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_ZIP_CODE + " TEXT," +
				KEY_USER_PERSONAL_DATA_COUNTRY_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_PHONE_NUMBER + " TEXT," +
				KEY_USER_PERSONAL_DATA_ROLE + " TEXT," +
				KEY_USER_PERSONAL_DATA_ROLE_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_ACCOUNT_ID + " TEXT," +
				KEY_USER_PERSONAL_DATA_ACCOUNT_NAME + " TEXT," +
				KEY_USER_PERSONAL_DATA_TOKEN + " TEXT," +
				KEY_USER_PERSONAL_DATA_TOKEN_EXP_DATE + " TEXT," +
				"UNIQUE("+KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS +")"+
				", FOREIGN KEY ("+
				FOREIGN_KEY_USER_PERSONAL_DATA+
				") REFERENCES "+
				TABLE_OBLENEX_USER_DATA+"("+KEY_USER_EMAIL+")"+
				");" ;

		db.execSQL(CREATE_TABLE);

		// Apart from the primary key there is no unique column. saveMaintenanceData decides
		// between update and insert by matching resource id and event-log text.
		CREATE_TABLE = "CREATE TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA + "(" +
				FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA	+ " TEXT," +
				KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_RESOURCE_EVENT_LOG + " TEXT," +
				KEY_RESOURCE_SERIAL_NUMBER + " TEXT," +
				KEY_RESOURCE_BATTERY_LEVEL + " TEXT," +
				KEY_RESOURCE_ALARM + " TEXT," +
				KEY_RESOURCE_BLACK_LIST_DELIVERY_STATUS + " TEXT," +
				KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS + " TEXT," +
				KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE + " TEXT," +
				" FOREIGN KEY ("+
				FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA+
				") REFERENCES "+
				TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")"+
				");" ;

		db.execSQL(CREATE_TABLE);

		// Apart from the primary key there is no unique column, so saveAccessLog appends a new row
		// per call and pruneAccessLog caps the count per resource.
		CREATE_TABLE = "CREATE TABLE " + TABLE_RESOURCES_ACCESS_LOG + "(" +
				FOREIGN_KEY_RESOURCE_ACCESS_LOG + " TEXT,"+
				KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID	+ " INTEGER PRIMARY KEY," +
				KEY_RESOURCE_ACCESS_DATE  +  " TEXT," +
				KEY_RESOURCE_ACCESS_DATE_INT	+ " LONG," +
				KEY_RESOURCE_ACCESS_TIME  +  " TEXT," +
				KEY_RESOURCE_ACCESS_STATUS  +  " TEXT," +
				KEY_RESOURCE_ACCESS_STATUS_INT  +  " INTEGER," +
				KEY_RESOURCE_ACCESS_ERROR_REASON              + " INTEGER," +
				" FOREIGN KEY ("+ FOREIGN_KEY_RESOURCE_ACCESS_LOG + ") REFERENCES "+TABLE_USER_RESOURCES
				+"("+KEY_USER_RESOURCE_ID+")"+ ");";
		db.execSQL(CREATE_TABLE);

		// No UNIQUE constraint covers resource id, version or content, so an insert of the same
		// entry is never rejected and each insert-first save adds a new row.
		CREATE_TABLE = "CREATE TABLE " + TABLE_RESOURCE_BLACK_LIST + "(" +
				FOREIGN_KEY_RESOURCE_BLACK_LIST	+ " TEXT," +
				KEY_RESOURCE_BLACK_LIST_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_RESOURCE_BLACK_LIST_CONTENT + " TEXT," +
				KEY_RESOURCE_BLACK_LIST_VERSION + " TEXT," +
				KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE + " TEXT," +
				KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS + " TEXT" +
				 ", FOREIGN KEY (" +
				FOREIGN_KEY_RESOURCE_BLACK_LIST + ") REFERENCES "+TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")" +
				");" ;
		db.execSQL(CREATE_TABLE);

		// Same layout as the block-list table, with the same two status columns and no unique
		// column besides the primary key.
		CREATE_TABLE = "CREATE TABLE " + TABLE_RESOURCE_PIN_CODE + "(" +
				FOREIGN_KEY_RESOURCE_PIN_CODE+ " TEXT," +
				KEY_RESOURCE_PIN_CODE_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_RESOURCE_PIN_CODE_CONTENT + " TEXT," +
				KEY_RESOURCE_PIN_CODE_VERSION + " TEXT," +
				KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE + " TEXT," +
				KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS + " TEXT" +
				", FOREIGN KEY (" +
				FOREIGN_KEY_RESOURCE_PIN_CODE + ") REFERENCES " +TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")"+
				");" ;
		db.execSQL(CREATE_TABLE);

		// Must match the CREATE TABLE inside onUpgrade's version-2 branch. A change to one has to
		// be copied to the other, or upgraded and fresh installs end up with different schemas.
		CREATE_TABLE = "CREATE TABLE " + TABLE_DEVICE_INFO + "(" +
				FOREIGN_KEY_DEVICE_INFO+ " TEXT," +
				KEY_DEVICE_INFO_PRIMARY_ID + " INTEGER PRIMARY KEY," +
				KEY_DEVICE_INFO_SERIAL_NUMBER + " TEXT," +
				KEY_DEVICE_INFO_FIRMWARE_INFO + " TEXT," +
				KEY_DEVICE_INFO_BUILD_HASH + " TEXT," +
				KEY_DEVICE_INFO_MAC_ADDRESS + " TEXT," +
				KEY_DEVICE_INFO_DELIVERY_STATUS + " TEXT" +
				", FOREIGN KEY (" +
				FOREIGN_KEY_DEVICE_INFO + ") REFERENCES " +TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")"+
				");" ;
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys = 1;");
	}

	/**
	 * Has no try block. A failing ALTER throws out of the getReadableDatabase or
	 * getWritableDatabase call that triggered the upgrade. SQLiteOpenHelper runs onUpgrade inside
	 * a transaction, so the changes roll back and the stored version stays unchanged for the next
	 * attempt.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each branch handles one stored version and lists every column or table added since that
		// version, so one branch brings it straight to DB_VERSION. ALTER TABLE ADD COLUMN fails on
		// a column that already exists, so a branch must not add what its version already has. A
		// stored version of 1 or any unlisted value gets no changes.
		if(oldVersion == 2){
			String UPDATE_TABLE;
			if(newVersion > oldVersion){
				// Only the version-2 branch adds these two delivery-status columns and the
				// device-info table. Every other branch assumes they are already present.
				UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_BLACK_LIST
						+ " ADD COLUMN " + KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS +" TEXT";
				db.execSQL(UPDATE_TABLE);
				UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_PIN_CODE
						+ " ADD COLUMN " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS +" TEXT";
				db.execSQL(UPDATE_TABLE);
				// Copy of the device-info CREATE TABLE from onCreate, so an upgraded database gets
				// the same columns and foreign key as a fresh one.
				UPDATE_TABLE = "CREATE TABLE " + TABLE_DEVICE_INFO + "(" +
						FOREIGN_KEY_DEVICE_INFO+ " TEXT," +
						KEY_DEVICE_INFO_PRIMARY_ID + " INTEGER PRIMARY KEY," +
						KEY_DEVICE_INFO_SERIAL_NUMBER + " TEXT," +
						KEY_DEVICE_INFO_FIRMWARE_INFO + " TEXT," +
						KEY_DEVICE_INFO_BUILD_HASH + " TEXT," +
						KEY_DEVICE_INFO_MAC_ADDRESS + " TEXT," +
						KEY_DEVICE_INFO_DELIVERY_STATUS + " TEXT" +
						", FOREIGN KEY (" +
						FOREIGN_KEY_DEVICE_INFO + ") REFERENCES " +TABLE_USER_RESOURCES+"("+KEY_USER_RESOURCE_ID+")"+
						");" ;
				db.execSQL(UPDATE_TABLE);
				UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
						+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS +" TEXT";
				db.execSQL(UPDATE_TABLE);
			}

			// From here on, this branch adds the same columns as the version-3 branch except the
			// event-log delivery status, which was added above.
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_SERIAL_NUMBER +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_BATTERY_LEVEL +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_ALARM +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_BLACK_LIST
					+ " ADD COLUMN " + KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE +" TEXT";

			db.execSQL(UPDATE_TABLE);
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_PIN_CODE
					+ " ADD COLUMN " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS +" TEXT";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS_INT +" INTEGER";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_ERROR_REASON +" INTEGER";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE_INT +" LONG";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
							+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);
		} else if(oldVersion == 3){
			String UPDATE_TABLE;
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_SERIAL_NUMBER +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_BATTERY_LEVEL +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_ALARM +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_BLACK_LIST
					+ " ADD COLUMN " + KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE +" TEXT";

			db.execSQL(UPDATE_TABLE);
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_PIN_CODE
					+ " ADD COLUMN " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS +" TEXT";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS_INT +" INTEGER";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_ERROR_REASON +" INTEGER";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE_INT +" LONG";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);
		} else if(oldVersion == 4){
			String UPDATE_TABLE;
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_SERIAL_NUMBER +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_BATTERY_LEVEL +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_ALARM +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_BLACK_LIST
					+ " ADD COLUMN " + KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_PIN_CODE
					+ " ADD COLUMN " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS +" TEXT";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS_INT +" INTEGER";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_ERROR_REASON +" INTEGER";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE_INT +" LONG";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		} else if(oldVersion == 5){
			String UPDATE_TABLE;
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS +" TEXT";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS_INT +" INTEGER";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_ERROR_REASON +" INTEGER";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE_INT +" LONG";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		} else if(oldVersion == 6){
			String UPDATE_TABLE;
            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_STATUS_INT +" INTEGER";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
					+ " ADD COLUMN " + KEY_RESOURCE_ACCESS_ERROR_REASON +" INTEGER";
			db.execSQL(UPDATE_TABLE);

            UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCES_ACCESS_LOG
                    + " ADD COLUMN " + KEY_RESOURCE_ACCESS_DATE_INT +" LONG";
            db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		}

		// These are separate ifs rather than else-if branches. Since oldVersion equals at most one
		// value, only one block from version 2 to 9 ever runs. Versions 7 and 8 need the same two
		// columns.
		if(oldVersion == 7){
			String UPDATE_TABLE;
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		}

		if(oldVersion == 8){
			String UPDATE_TABLE;
			UPDATE_TABLE = "ALTER TABLE " + TABLE_RESOURCE_MAINTENANCE_DATA
					+ " ADD COLUMN " + KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE +" TEXT";
			db.execSQL(UPDATE_TABLE);

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		}

		// Version 9 lacks only the soft-token column.
		if(oldVersion == 9){
			String UPDATE_TABLE;

			UPDATE_TABLE = "ALTER TABLE " + TABLE_USER_RESOURCES
					+ " ADD COLUMN " + KEY_USER_RESOURCE_SOFT_TOKEN +" TEXT";
			db.execSQL(UPDATE_TABLE);

		}

	}

	@Override
	public Resource getUserResource(String resourceIdEncoded) {
		Resource userResource = null;
		try {
			// The Resource is created before the query, so an unknown id yields an empty Resource
			// rather than null. Null means an exception was thrown.
			userResource = new Resource();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db
					.query(TABLE_USER_RESOURCES, new String[] {
							KEY_USER_RESOURCE_DESCRIPTION,
							KEY_USER_RESOURCE_REAL_ADDRESS,
							KEY_USER_RESOURCE_SERIAL_NUMBER,
							KEY_USER_RESOURCE_LATITUDE,
							KEY_USER_RESOURCE_LONGITUDE,
							KEY_USER_RESOURCE_MAC_ADDRESS,
							KEY_USER_RESOURCE_ADDITIONAL_INFO,
							KEY_USER_RESOURCE_SOFT_TOKEN },
							KEY_USER_RESOURCE_ID
							+ "=?",
							new String[] { resourceIdEncoded }, null, null, null,
							null);

			// Looping through all rows
			if (cursor.moveToFirst()) {
				do {
					// A row is accepted only when its description is non-null. Otherwise the
					// returned Resource stays empty even though the id exists.
					if (cursor.getString(0) != null) {
						userResource.setResourceIdEncoded(resourceIdEncoded);
						userResource.setDescription(cursor.getString(0));
						userResource.setAddress(cursor.getString(1));
						userResource.setSerialNumber(cursor.getString(2));
						userResource.setLatitude(cursor.getString(3));
						userResource.setLongitude(cursor.getString(4));
						userResource.setMacAddress(cursor.getString(5));
						userResource.setResourceIdEncoded(resourceIdEncoded);
						userResource.setAdditionalInfo(cursor.getString(6));
						// Unlike getUserResources, this sets validities but no token info, so
						// callers that need the active token must fetch it separately.
						userResource
								.setValidities(queryValidities(resourceIdEncoded));
						// Column 7 is the soft-token column, read the same way as in
						// getUserResources: a NULL or 0 reads as false.
						userResource.setSoftToken(cursor.getInt(7) != 0);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return userResource;
	}

	@Override
	public String getUserResourceId(String resourceMacAddress) {
		String resourceIdString = null;
		try {
			// MAC addresses carry no UNIQUE constraint, so several resources may share one. In
			// that case the id of the last matching row in cursor order is returned, and null when
			// none matches or the query throws.
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_USER_RESOURCES,
	                new String[] { KEY_USER_RESOURCE_ID },
	                KEY_USER_RESOURCE_MAC_ADDRESS + "=?",
	                new String[] { resourceMacAddress }, null, null, null, null);

			// Looping through all rows
			if (cursor.moveToFirst()) {
				do {
					String id = cursor.getString(0);
					if (id != null) {
						resourceIdString = id;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return resourceIdString;
	}

	/**
	 * Token fields are stored in columns: notBefore in NOT_BEFORE, notAfter in
	 * NOT_AFTER, label in the token MAC column. saveResourceToken writes the same mapping, and
	 * queryValidities parses the first two as millisecond numbers.
	 */
	@Override
	public List<Token> getResourceTokens(String resourceIdEncoded) {
		List<Token> resourceTokens = null;
		try {
			// Returns an empty list when the resource has no token rows and null when the query
			// throws. Rows whose seed column is NULL are skipped.
			resourceTokens = new ArrayList<>();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_USER_RESOURCES_TOKEN,
					new String[] { KEY_USER_RESOURCE_TOKEN,
							KEY_USER_RESOURCE_TOKEN_NOT_BEFORE,
							KEY_USER_RESOURCE_TOKEN_NOT_AFTER,
							KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS },
							FOREIGN_KEY_USER_RESOURCE_TOKEN
							+ "=?",
							new String[] { resourceIdEncoded }, null, null, null,
							null);
			// Looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						Token resourceToken = new Token();
						// Every Token gets the resource id from the argument as its token id,
						// which is the same value saveResourceToken writes into the foreign-key
						// column.
						resourceToken.setTokenId(resourceIdEncoded);
						resourceToken.setSeed(AppUtil.decodeBase64(cursor
								.getString(0)));
						resourceToken.setNotBefore(cursor.getString(1));
						resourceToken.setNotAfter(cursor.getString(2));
						resourceToken.setLabel(cursor.getString(3));
						resourceTokens.add(resourceToken);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return resourceTokens;
	}

	/* Checks whether a table exists in the DB */
	public boolean hasTable(String tableName) {
		// Has no try block, so a failure to open the database throws to the caller. Every caller
		// in this class calls it inside its own try. The database is opened before the null check,
		// even for a null name.
		SQLiteDatabase db = getReadableDatabase();
		boolean hasTable = false;
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor = db
				.rawQuery(
						"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
						new String[] { "table", tableName });
		// COUNT(*) always yields one row, holding 1 for an existing table of that name and 0
		// otherwise.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		int count = cursor.getInt(0);
		cursor.close();

		if (count > 0) {

			hasTable = true;
		}
		return hasTable;
	}

	@Override
	public void saveAuthToken(String userEmail, String authTokenJson) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Example: the first save for email E inserts a new row. A second save for E is
			// rejected by the UNIQUE email, the insert returns -1, and the update rewrites the
			// token JSON on that row alone.
			values.put(KEY_USER_EMAIL, userEmail);
			values.put(KEY_AUTH_TOKEN_JSON, authTokenJson);
			// 3. insert or update the table.
			int id = (int) db
					.insertWithOnConflict(TABLE_OBLENEX_USER_DATA, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
			if (id == -1) {
				db.update(TABLE_OBLENEX_USER_DATA, values, KEY_USER_EMAIL
						+ "=?", new String[] { userEmail });
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public List<Options> getFailedPinCodes(String resourceIdEncoded) {
		List<Options> pinCodes = null;
		try {
			// Returns PIN entries the resource reported as "FAILED" in the _TO_RESOURCE column
			// while the other status is still "NOT_DELIVERED". The row mapping is the same as in
			// getPinCodes.
			pinCodes = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[] {
							KEY_RESOURCE_PIN_CODE_PRIMARY_ID,
							KEY_RESOURCE_PIN_CODE_VERSION,
							KEY_RESOURCE_PIN_CODE_CONTENT },
					FOREIGN_KEY_RESOURCE_PIN_CODE +
							"=? AND " +
							KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS + "=? AND "+
							KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE + "=?",
					new String[] { resourceIdEncoded , "NOT_DELIVERED", "FAILED" }, null, null, null,
					null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						Options pinCode = new Options();
						List<String> values = new ArrayList<>();
						values.add(cursor
								.getString(2));
						pinCode.setValues(values);
						pinCode.setLabel(cursor.getString(1));
						pinCode.setValue(resourceIdEncoded);
						pinCodes.add(pinCode);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return pinCodes;
	}

	@Override
	public void updateBlackListStatus(Criteria blackList, String status) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// The resource id and version are written back unchanged, since the where clause
			// already requires those values. Only the _TO_RESOURCE status really changes.
			values.put(FOREIGN_KEY_RESOURCE_BLACK_LIST,
					blackList.getValue());

			values.put(KEY_RESOURCE_BLACK_LIST_VERSION, blackList.getLabel());
			values.put(KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE,
					status);
			// 3. update the table.
			db.update(TABLE_RESOURCE_BLACK_LIST, values,
					FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + KEY_RESOURCE_BLACK_LIST_VERSION + "=?",
					new String[] { blackList.getValue() , blackList.getLabel()});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void deletePinCode(String resourceIdEncoded, String version) {
			// Removes every content row of that resource and version at once, not a single PIN
			// code.
			try {
				// 1. get reference to writable DB
				SQLiteDatabase db = getWritableDatabase();
				// 2. delete
				db.delete(TABLE_RESOURCE_PIN_CODE,
						FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION +"=?",
						new String[] { resourceIdEncoded, version});

			} catch (Exception e) {
				AppUtil.log(TAG, e.getMessage(), e);
			}


	}

	/**
	 * Keeps at most maxLogSize rows per resource. The last ten ids in cursor order survive and the
	 * rest are deleted one by one. No ORDER BY is given, so which rows count as last follows the
	 * order the query returns.
	 */
	@Override
	public void pruneAccessLog(String resourceIdEncoded) {
		try {
			int maxLogSize = 10;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_RESOURCES_ACCESS_LOG, new String[]{KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID},FOREIGN_KEY_RESOURCE_ACCESS_LOG+"=?", new
					String[]{resourceIdEncoded},null,null,null,null);
			List<String> ids = new ArrayList<>();
			if(cursor.moveToFirst()){
				do{
					if(cursor.getString(0) != null){
						ids.add(cursor.getString(0));
					}
				}while(cursor.moveToNext());

			}
			cursor.close();
			// Keep only the last maxLogSize entries
			if(ids.size() > maxLogSize){
				// Example with 13 ids [1..13]: the copied subList holds ids 4 to 13, removeAll
				// leaves [1, 2, 3], and those three rows are deleted. The copy gives removeAll a
				// fixed set, because the subList itself is a view backed by the list that
				// removeAll is changing.
				ids.removeAll(new ArrayList<>(ids.subList(ids.size() - maxLogSize, ids.size())));
				for(String id : ids){
					// Each delete also names the resource, so even a mistaken id cannot remove
					// another resource's log row.
					db.delete(TABLE_RESOURCES_ACCESS_LOG, FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=? AND " +
			                KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID + "=?",
			                new String[] { resourceIdEncoded, id });
				}

			}
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void updateDeviceInfoStatus(Details deviceInfo, String status) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// All five columns in the where clause must equal the stored values, build hash
			// included, whereas saveDeviceInfo matches on only four. A null field is bound as
			// NULL, and "=" never matches NULL, so that row is left unchanged.
			values.put(FOREIGN_KEY_DEVICE_INFO,
					deviceInfo.getResourceId());
			values.put(KEY_DEVICE_INFO_DELIVERY_STATUS, status);
			// 3. update the table.
			db.update(TABLE_DEVICE_INFO, values,
					FOREIGN_KEY_DEVICE_INFO
					+ "=? AND "
					+ KEY_DEVICE_INFO_SERIAL_NUMBER
					+ "=? AND "
					+ KEY_DEVICE_INFO_MAC_ADDRESS
					+ "=? AND "
					+ KEY_DEVICE_INFO_FIRMWARE_INFO
					+ "=? AND "
					+ KEY_DEVICE_INFO_BUILD_HASH + "=?",
					new String[]{deviceInfo.getResourceId(), deviceInfo.getSerialNumber(), deviceInfo.getMacAddress(), deviceInfo.getFirmwareInfo(), deviceInfo.getBuildHash()});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void deleteMaintenanceData(String resourceIdEncoded) {
		// Only rows whose event log has already reached the server ("DELIVERED") are removed.
		// Pending and failed rows stay for a later retry.
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. delete
			db.delete(TABLE_RESOURCE_MAINTENANCE_DATA,
					FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA + "=? AND " + KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS +"=?",
					new String[] { resourceIdEncoded, "DELIVERED"});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Updates by email plus id first, and inserts only when no row matched. Because the resource
	 * id is UNIQUE, a row already stored under a different email makes the insert a no-op and
	 * keeps the old owner. The email must exist in TABLE_OBLENEX_USER_DATA, or the foreign key
	 * makes the insert throw, which is then only logged.
	 */
	@Override
	public void saveUserResource(String userEmail, Resource userResource) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			values.put(FOREIGN_KEY_USER_RESOURCE, userEmail);
			values.put(KEY_USER_RESOURCE_ID, userResource.getResourceIdString());
			values.put(KEY_USER_RESOURCE_SERIAL_NUMBER,
					userResource.getSerialNumber());
			values.put(KEY_USER_RESOURCE_MAC_ADDRESS,
					userResource.getMacAddress());
			values.put(KEY_USER_RESOURCE_DESCRIPTION,
					userResource.getDescription());
			values.put(KEY_USER_RESOURCE_ADDITIONAL_INFO, userResource.getAdditionalInfo());
			values.put(KEY_USER_RESOURCE_REAL_ADDRESS, userResource.getAddress());
			values.put(KEY_USER_RESOURCE_KEY_PROVIDER, userResource.getKeyProvider());
			values.put(KEY_USER_RESOURCE_LATITUDE, userResource.getLatitude());
			values.put(KEY_USER_RESOURCE_LONGITUDE, userResource.getLongitude());
			// A Java boolean put into ContentValues is bound as 1 or 0. Readers of this TEXT
			// column rely on getInt to turn that back into a number.
			values.put(KEY_USER_RESOURCE_SOFT_TOKEN, userResource.isSoftToken());
			// 3. insert or update the table.
			int id = db.update(TABLE_USER_RESOURCES, values,
			        FOREIGN_KEY_USER_RESOURCE + "=? AND " + KEY_USER_RESOURCE_ID
			                + "=?",
			        new String[] { userEmail, userResource.getResourceIdString() });
			// update returns the number of changed rows, so 0 means no row holds this email and id
			// together. Only then is an insert tried.
			if (id == 0) {
				db.insertWithOnConflict(TABLE_USER_RESOURCES, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void updatePinCodeStatus(Options pinCodes, String status) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Works like updateBlackListStatus: the _TO_RESOURCE status is set on every PIN row of
			// that resource and version, and the id and version are written back unchanged.
			values.put(FOREIGN_KEY_RESOURCE_PIN_CODE,
					pinCodes.getValue());
			values.put(KEY_RESOURCE_PIN_CODE_VERSION, pinCodes.getLabel());
			values.put(KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE, status);
			// 3. update the table.
			db.update(TABLE_RESOURCE_PIN_CODE, values,
					FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION + "=?",
					new String[] { pinCodes.getValue() , pinCodes.getLabel()});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Writes KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS, the column getBlackListSummary and the
	 * two delivered/failed queries read, and leaves _TO_RESOURCE NULL on new rows.
	 */
	@Override
	public void insertBlackList(Criteria blackList, String status) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();

			if(hasTable(TABLE_RESOURCE_BLACK_LIST)) {
				// One row per value: an empty values list writes nothing, and a null list throws
				// inside the try and is only logged. The ContentValues is reused, and all four
				// keys are put on every pass, so no value from the previous entry carries over.
				for (String blackListValue : blackList.getValues()) {
					values.put(FOREIGN_KEY_RESOURCE_BLACK_LIST,
							blackList.getValue());
					values.put(KEY_RESOURCE_BLACK_LIST_CONTENT, blackListValue);
					values.put(KEY_RESOURCE_BLACK_LIST_VERSION,
							blackList.getLabel());
					values.put(KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS, status);
					// 3. insert or update the table.
					int id = (int) db.insertWithOnConflict(TABLE_RESOURCE_BLACK_LIST, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if (id == -1) {
						// If the insert returns -1, this update writes the current content and
						// status into every row of that resource and version.
						db.update(TABLE_RESOURCE_BLACK_LIST, values,
								FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + KEY_RESOURCE_BLACK_LIST_VERSION + "=?",
								new String[]{blackList.getValue(), blackList.getLabel()});
					}
				}
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	/**
	 * TimeWindow fields map as note = resource id, timestamp = access time, status = status
	 * code, reason = error reason. These are the integer columns written by saveAccessLog. A
	 * NULL integer column reads as 0.
	 */
	@Override
	public List<TimeWindow> getAccessLogs(String resourceIdEncoded) {
		List<TimeWindow> accessLogHistory = null;
		try {
			// Returns an empty list for a resource with no log rows and null when the query
			// throws. No ORDER BY is given, so entries come in cursor order.
			accessLogHistory = new ArrayList<>();
			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db
					.query(TABLE_RESOURCES_ACCESS_LOG,
							new String[] { KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID,
									KEY_RESOURCE_ACCESS_DATE_INT,
									KEY_RESOURCE_ACCESS_STATUS_INT,
									KEY_RESOURCE_ACCESS_ERROR_REASON,
									FOREIGN_KEY_RESOURCE_ACCESS_LOG },
									FOREIGN_KEY_RESOURCE_ACCESS_LOG
									+ "=?",
									new String[] { resourceIdEncoded }, null, null,
									null, null);

			// 3. go over each row and add it to list
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						TimeWindow accessLog = new TimeWindow();
						accessLog.setNote(resourceIdEncoded);
						// Columns are read by position: 1 is the access time, 2 the status code
						// and 3 the error reason. Column 4, the foreign key, is selected but the
						// note comes from the argument.
						accessLog.setTimestamp(cursor.getLong(1));
						accessLog.setStatus(cursor.getInt(2));
						accessLog.setReason(cursor.getInt(3));
						accessLogHistory.add(accessLog);

					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return accessLogHistory;
	}

	@Override
	public void deleteBlackListItem(String id, String version) {
			// The id parameter is the resource id. Every content row of that version is removed,
			// matching how updateBlackListStatus addresses rows.
			try {
				// 1. get reference to writable DB
				SQLiteDatabase db = getWritableDatabase();
				// 2. delete
				db.delete(TABLE_RESOURCE_BLACK_LIST,
						FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND "
								+ KEY_RESOURCE_BLACK_LIST_VERSION + "=?",
						new String[] { id, version });

			} catch (Exception e) {
				AppUtil.log(TAG, e.getMessage(), e);
			}

	}

	@Override
	public void deleteResourceTokens(String resourceIdEncoded) {
			// Removes every token row of the resource. getUserResources and queryValidities then
			// yield empty token data for it.
			try {
				// 1. get reference to writable DB
				SQLiteDatabase db = getWritableDatabase();
				// 2. delete
				db.delete(TABLE_USER_RESOURCES_TOKEN,
						FOREIGN_KEY_USER_RESOURCE_TOKEN + "=?",
						new String[] { resourceIdEncoded });

			} catch (Exception e) {
				AppUtil.log(TAG, e.getMessage(), e);
			}


	}

	@Override
	public boolean hasResourceSerialAndMac(String resourceIdEncoded) {
		boolean available = false;
		try {
			// The resource id is UNIQUE, so at most one row matches. False covers an unknown id, a
			// missing serial number or MAC address, and a failed query.
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_USER_RESOURCES,
					new String[] { KEY_USER_RESOURCE_SERIAL_NUMBER, KEY_USER_RESOURCE_MAC_ADDRESS },
					KEY_USER_RESOURCE_ID + "=?",
					new String[] { resourceIdEncoded }, null, null, null, null);

			// Looping through all rows
			if (cursor.moveToFirst()) {
				do {
					String serialNumber = cursor.getString(0);
					String macAddress = cursor.getString(1);

					if (serialNumber != null && macAddress != null) {
						available = true;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return false;
		}

		return available;
	}

	@Override
	public void insertPinCodes(Options pinCodes, String status) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Writes KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS and leaves _TO_RESOURCE NULL on
			// new rows, so getPinCodeSummary sees them but getPinCodes does not until savePinCodes
			// or updatePinCodeStatus sets that column.
			if(hasTable(TABLE_RESOURCE_PIN_CODE)) {
				for(String pinCode : pinCodes.getValues()) {
					values.put(FOREIGN_KEY_RESOURCE_PIN_CODE,
							pinCodes.getValue());
					values.put(KEY_RESOURCE_PIN_CODE_CONTENT, pinCode);
					values.put(KEY_RESOURCE_PIN_CODE_VERSION, pinCodes.getLabel());
					values.put(KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS, status);
					// 3. insert or update the table.
					int id = (int) db.insertWithOnConflict(TABLE_RESOURCE_PIN_CODE, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if (id == -1) {
						db.update(TABLE_RESOURCE_PIN_CODE, values,
								FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION
										+ "=? AND " + KEY_RESOURCE_PIN_CODE_CONTENT,
								new String[]{pinCodes.getValue(), pinCodes.getLabel(), pinCode});
					}
				}
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public Criteria getBlackListSummary(String resourceIdEncoded) {
		Criteria blackList = null;
		try {
			// Folds every block-list row with KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS
			// "NOT_DELIVERED" into one Criteria. Example: rows ("x", "3") and ("y", "4") give
			// values ["x", "y"] and label "4", the version of the last row read. With no rows the
			// values list is empty and the label is null.
			blackList = new Criteria();
			List<String> cValues = new ArrayList<>();

			// 1. get reference to readable DB
			SQLiteDatabase db = getReadableDatabase();

			// 2. build query
			Cursor cursor = db.query(TABLE_RESOURCE_BLACK_LIST, new String[] {
					KEY_RESOURCE_BLACK_LIST_CONTENT , KEY_RESOURCE_BLACK_LIST_VERSION}, FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " +
					KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS + "=?",
					new String[]{resourceIdEncoded, "NOT_DELIVERED"}, null, null, null,
					null);

			String version = null;
			// 3. go over each row and collect the entries
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0) != null) {
						cValues.add(cursor
								.getString(0));
						version = cursor.getString(1);
					}
				} while (cursor.moveToNext());
			}

			blackList.setValue(resourceIdEncoded);
			blackList.setValues(cValues);
			blackList.setLabel(version);

			cursor.close();
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}

		return blackList;
	}


	@Override
	public void saveResourceToken(Token resourceToken) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// notBefore and notAfter go into the NOT_BEFORE and NOT_AFTER columns.
			// queryValidities parses those as Long millisecond values, so they must be decimal
			// digit strings.
			values.put(FOREIGN_KEY_USER_RESOURCE_TOKEN, resourceToken.getTokenId());
			// The token's label is kept in the token MAC-address column, and getResourceTokens
			// reads it back from there.
			values.put(KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS, resourceToken.getLabel());
			values.put(KEY_USER_RESOURCE_TOKEN,
					AppUtil.encodeBase64(resourceToken.getSeed()));
			values.put(KEY_USER_RESOURCE_TOKEN_NOT_BEFORE,
					resourceToken.getNotBefore());
			values.put(KEY_USER_RESOURCE_TOKEN_NOT_AFTER, resourceToken
					.getNotAfter());
			// 3. insert or update the table.
			int id = db.update(
			        TABLE_USER_RESOURCES_TOKEN,
			        values,
			                FOREIGN_KEY_USER_RESOURCE_TOKEN + "=? AND "
			                + KEY_USER_RESOURCE_TOKEN + "=?",
			        new String[] { resourceToken.getTokenId(),
			                AppUtil.encodeBase64(resourceToken.getSeed()) });
			if (id == 0) {
				db.insertWithOnConflict(TABLE_USER_RESOURCES_TOKEN,
						null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void deleteMaintenanceByErrorResponse(String id, String errorResponse) {
		// Deletes maintenance rows whose stored server error response equals the argument exactly.
		// Rows with a NULL error response never match.
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. delete
			db.delete(TABLE_RESOURCE_MAINTENANCE_DATA,
					FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA + "=? AND " +
							KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE+ "=?",
					new String[] { id , errorResponse});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void deleteResourceData(String resourceIdEncoded) {
		// Children are deleted before the resource row because of the foreign keys. There is no
		// transaction, so if one delete throws, the earlier ones stay done, the later ones are
		// skipped and the resource row remains.
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. delete
			db.delete(TABLE_USER_RESOURCES_TOKEN,
					FOREIGN_KEY_USER_RESOURCE_TOKEN + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_RESOURCE_MAINTENANCE_DATA,
					FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_RESOURCE_PIN_CODE,
					FOREIGN_KEY_RESOURCE_PIN_CODE + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_RESOURCES_ACCESS_LOG,
					FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_DEVICE_INFO,
					FOREIGN_KEY_DEVICE_INFO + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_RESOURCE_BLACK_LIST,
					FOREIGN_KEY_RESOURCE_BLACK_LIST + "=?", new String[]{resourceIdEncoded});
			db.delete(TABLE_USER_RESOURCES,
					KEY_USER_RESOURCE_ID + "=?", new String[]{resourceIdEncoded});

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The email is written both as the foreign key and as the UNIQUE email column. A repeat save
	 * for the same email is therefore turned into an update. The email must already exist in
	 * TABLE_OBLENEX_USER_DATA, or the foreign key makes the insert throw.
	 */
	@Override
	public void savePersonalData(User user) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			values.put(FOREIGN_KEY_USER_PERSONAL_DATA, user.getEmail());
			values.put(KEY_USER_PERSONAL_DATA_FIRST_NAME, user.getFirstName());
			values.put(KEY_USER_PERSONAL_DATA_LAST_NAME, user.getLastName());
			values.put(KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS, user.getEmail());
			values.put(KEY_USER_PERSONAL_DATA_STREET_ADDRESS, user.getStreetAddress());
			values.put(KEY_USER_PERSONAL_DATA_CITY_NAME, user.getCity());
			values.put(KEY_USER_PERSONAL_DATA_ZIP_CODE, user.getZipcode());
			values.put(KEY_USER_PERSONAL_DATA_COUNTRY_NAME, user.getCountry());
			values.put(KEY_USER_PERSONAL_DATA_PHONE_NUMBER, user.getPhoneNumber());
			values.put(KEY_USER_PERSONAL_DATA_ROLE, user.getMobile());
			values.put(KEY_USER_PERSONAL_DATA_ROLE_NAME, user.getFax());
			values.put(KEY_USER_PERSONAL_DATA_ACCOUNT_ID, user.getTitle());
			values.put(KEY_USER_PERSONAL_DATA_ACCOUNT_NAME, user.getDepartment());

			// 3. insert or update the table.
			int id = (int) db.insertWithOnConflict(TABLE_USER_PERSONAL_DATA , null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			// On a rejected insert the update matches by the foreign-key email and rewrites every
			// column, including the email itself, with the new values.
			if (id == -1) {
				db.update(TABLE_USER_PERSONAL_DATA, values,
						FOREIGN_KEY_USER_PERSONAL_DATA + "=?", new String[] { user.getEmail() });
			}


		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Deletes tokens before resources, and resources and personal data before the user table,
	 * following the foreign-key chain. The resources' maintenance, PIN, access-log, device-info and
	 * block-list rows go first, with clearAllData.
	 */
	@Override
	public void clearUserData() {
		// clearAllData has its own try, so a failure there is logged and these deletes still run.
		clearAllData();
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. delete
			db.delete(TABLE_USER_RESOURCES_TOKEN,
					null,
					null);
			db.delete(TABLE_USER_RESOURCES,
					null,
					null);
			// Personal data goes before the user table because it references KEY_USER_EMAIL.
			// Deleting the user rows also clears the login state and auth token.
			db.delete(TABLE_USER_PERSONAL_DATA,
					null,
					null);
			db.delete(TABLE_OBLENEX_USER_DATA,
					null,
					null);

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void saveAccessLog(String resourceIdEncoded, long accessDateInt, int status, int reason) {

		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Appends one row per call with the access time, status code and error reason. The
			// resource id must already be stored, or the foreign key makes the insert throw. The
			// log is not trimmed here; pruneAccessLog does that.
			values.put(FOREIGN_KEY_RESOURCE_ACCESS_LOG, resourceIdEncoded);
            values.put(KEY_RESOURCE_ACCESS_DATE_INT, accessDateInt);
			values.put(KEY_RESOURCE_ACCESS_STATUS_INT, status);
			values.put(KEY_RESOURCE_ACCESS_ERROR_REASON, reason);
			// 3. insert or update the table.
			int id = (int) db.insertWithOnConflict(TABLE_RESOURCES_ACCESS_LOG, null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (id == -1) {
				// If the insert returns -1, this update writes the same time, status and reason
				// into every log row of the resource.
				db.update(TABLE_RESOURCES_ACCESS_LOG, values,
						FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=?",
						new String[] { resourceIdEncoded });
			}

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void saveDeviceInfo(Details deviceInfo, String status) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// When the table is missing nothing is written. Any exception below logs the mismatch
			// message first and then the exception itself, whatever its cause.
			if(hasTable(TABLE_DEVICE_INFO)) {
				values.put(FOREIGN_KEY_DEVICE_INFO,
						deviceInfo.getResourceId());
				values.put(KEY_DEVICE_INFO_SERIAL_NUMBER, deviceInfo.getSerialNumber());
				values.put(KEY_DEVICE_INFO_MAC_ADDRESS, deviceInfo.getMacAddress());
				values.put(KEY_DEVICE_INFO_FIRMWARE_INFO, deviceInfo.getFirmwareInfo());
				values.put(KEY_DEVICE_INFO_BUILD_HASH, deviceInfo.getBuildHash());
				values.put(KEY_DEVICE_INFO_DELIVERY_STATUS, status);
				// 3. insert or update the table.
				int id = db
						.update(TABLE_DEVICE_INFO,
								values,
								FOREIGN_KEY_DEVICE_INFO
										+ "=? AND "
										+ KEY_DEVICE_INFO_SERIAL_NUMBER
										+ "=? AND "
										+ KEY_DEVICE_INFO_MAC_ADDRESS
										+ "=? AND "
										+ KEY_DEVICE_INFO_FIRMWARE_INFO
										+ "=?",
								new String[] { deviceInfo.getResourceId(),
                                        deviceInfo.getSerialNumber(), deviceInfo.getMacAddress(), deviceInfo.getFirmwareInfo() });
				// The update matches on four columns and leaves out the build hash. Example: a
				// device saved with hash "h1" and saved again with hash "h2" but the same
				// resource, serial, MAC and firmware updates the existing row to "h2" instead of
				// adding a second row.
				if (id == 0) {
					db.insertWithOnConflict(TABLE_DEVICE_INFO,
							null,
							values,
							SQLiteDatabase.CONFLICT_IGNORE);
				}
			}

		} catch (Exception e)

		{
			AppUtil.log(TAG, "ResourceId or Serial number mismatch.");
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public String getDeviceInfoStatus(Details deviceInfo) {
		String status = null;
		try {
			// Returns null when no row matches or the query throws. A null field in deviceInfo
			// puts a null into the query's argument array, which Android rejects when binding, so
			// that case also ends in the catch block and returns null.
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_DEVICE_INFO,
					new String[] { KEY_DEVICE_INFO_DELIVERY_STATUS },
					FOREIGN_KEY_DEVICE_INFO
					+ "=? AND "
					+ KEY_DEVICE_INFO_SERIAL_NUMBER
					+ "=? AND "
					+ KEY_DEVICE_INFO_MAC_ADDRESS
					+ "=? AND "
					+ KEY_DEVICE_INFO_FIRMWARE_INFO
					+ "=? AND "
					+ KEY_DEVICE_INFO_BUILD_HASH + "=?",
					new String[]{deviceInfo.getResourceId(), deviceInfo.getSerialNumber(), deviceInfo.getMacAddress(), deviceInfo.getFirmwareInfo(), deviceInfo.getBuildHash()}, null, null, null, null);

			// Looping through all rows
			if (cursor.moveToFirst()) {
				do {
					String deviceInfoStatus = cursor.getString(0);
					if (deviceInfoStatus != null) {
						status = deviceInfoStatus;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
			return null;
		}
		return status;
	}

	@Override
	public void saveMaintenanceData(MaintenanceRecord maintenanceData, String result, String errorResponse) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Rows are keyed by resource id plus the exact event-log text. Saving the same log
			// again overwrites its serial number, battery fields, delivery result and error
			// response, while a different log text adds a new row.
			if (hasTable(TABLE_RESOURCE_MAINTENANCE_DATA)) {
				values.put(FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA,
						maintenanceData.getResourceId());
				values.put(KEY_RESOURCE_SERIAL_NUMBER, maintenanceData.getSerialNumber());
				values.put(KEY_RESOURCE_BATTERY_LEVEL, maintenanceData.getBatteryLevel());
				values.put(KEY_RESOURCE_ALARM, maintenanceData.getBatteryAlarm());
				values.put(KEY_RESOURCE_EVENT_LOG, maintenanceData.getEventLog());
				values.put(KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS, result);
				values.put(KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE, errorResponse);
				// 3. insert or update the table.
				int id = db.update(TABLE_RESOURCE_MAINTENANCE_DATA, values,
						FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA + "=? AND " + KEY_RESOURCE_EVENT_LOG + "=?",
						new String[]{maintenanceData.getResourceId(), maintenanceData.getEventLog()});
				if (id == 0) {
					db.insertWithOnConflict(TABLE_RESOURCE_MAINTENANCE_DATA, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void saveBlackList(Criteria blackList, String status) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Like insertBlackList, but the status goes into the _TO_RESOURCE column, so new rows
			// appear in getPendingBlackList when the status is "NOT_DELIVERED". Each value adds a
			// row, since the insert is never rejected for repeating an entry.
			if(hasTable(TABLE_RESOURCE_BLACK_LIST)) {
				for (String blackListValue : blackList.getValues()) {
					values.put(FOREIGN_KEY_RESOURCE_BLACK_LIST,
							blackList.getValue());
					values.put(KEY_RESOURCE_BLACK_LIST_CONTENT, blackListValue);
					values.put(KEY_RESOURCE_BLACK_LIST_VERSION,
							blackList.getLabel());
					values.put(KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE, status);
					// 3. insert or update the table.
					int id = (int) db.insertWithOnConflict(TABLE_RESOURCE_BLACK_LIST, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if (id == -1) {
						db.update(TABLE_RESOURCE_BLACK_LIST, values,
								FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " +
										KEY_RESOURCE_BLACK_LIST_VERSION + "=?",
								new String[]{blackList.getValue(), blackList.getLabel()});
					}
				}
			}
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void savePinCodes(Options pinCodes, String status) {
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. create ContentValues to add key "column"/value
			ContentValues values = new ContentValues();
			// Like insertPinCodes, but the status goes into the _TO_RESOURCE column that
			// getPinCodes, getDeliveredPinCodes and getFailedPinCodes filter on.
			if(hasTable(TABLE_RESOURCE_PIN_CODE)) {
				for(String pinCode : pinCodes.getValues()) {
					values.put(FOREIGN_KEY_RESOURCE_PIN_CODE,
							pinCodes.getValue());
					values.put(KEY_RESOURCE_PIN_CODE_CONTENT, pinCode);
					values.put(KEY_RESOURCE_PIN_CODE_VERSION, pinCodes.getLabel());
					values.put(KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE, status);
					// 3. insert or update the table.
					int id = (int) db.insertWithOnConflict(TABLE_RESOURCE_PIN_CODE, null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if (id == -1) {
						db.update(TABLE_RESOURCE_PIN_CODE, values,
								FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION
										+ "=? AND " + KEY_RESOURCE_PIN_CODE_CONTENT,
								new String[]{pinCodes.getValue(), pinCodes.getLabel(), pinCode});
					}
				}
			}
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Clears all resource data but keeps TABLE_OBLENEX_USER_DATA and personal data, so login and
	 * auth token survive. Child tables are deleted before TABLE_USER_RESOURCES because of the
	 * foreign keys.
	 */
	@Override
	public void clearAllData() {
		// There is no transaction, so if one delete throws, the earlier tables are already empty
		// and the later ones, TABLE_USER_RESOURCES last, are left untouched.
		try {
			// 1. get reference to writable DB
			SQLiteDatabase db = getWritableDatabase();
			// 2. delete
			db.delete(TABLE_USER_RESOURCES_TOKEN,
					null,
					null);
			db.delete(TABLE_RESOURCE_MAINTENANCE_DATA,
					null,
					null);
			db.delete(TABLE_RESOURCE_PIN_CODE,
					null,
					null);
			db.delete(TABLE_RESOURCES_ACCESS_LOG,
					null,
					null);
			db.delete(TABLE_DEVICE_INFO,
					null,
					null);
			db.delete(TABLE_RESOURCE_BLACK_LIST,
					null,
					null);
			db.delete(TABLE_USER_RESOURCES,
					null,
					null);
		} catch (Exception e) {
			AppUtil.log(TAG, e.getMessage(), e);
		}
	}

}
