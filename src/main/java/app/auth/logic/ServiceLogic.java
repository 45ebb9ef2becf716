/*
 * A static facade that connects the local AppStore, the Preferences cache, server calls made
 * through ServerTask, and device key material from CryptoFactory. init(context) has to run first,
 * because nearly every method reads AppUtil.getContext(). initialize then runs crypto setup,
 * login, registerDevice and syncData in that order. Failures are wrapped in ServiceException, with
 * the server status or cause message as detail. They are then thrown through rethrow, so public
 * methods can raise this checked exception without declaring it. The "login.status" preference is
 * shared state: login sets it, logout clears it, and isLoggedIn reads it.
 */
package app.auth.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.res.AppResources;
import app.crypto.Crypto;
import app.crypto.CryptoException;
import app.crypto.CryptoFactory;
import app.data.AppStore;
import app.data.MaintenanceRecord;
import app.data.Criteria;
import app.data.Details;
import app.data.Options;
import app.data.Resource;
import app.data.TimeWindow;
import app.data.Token;
import app.data.User;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.common.ServiceModule;
import fi.oblenex.service.server.communication.AlarmReceiver;
import fi.oblenex.service.server.communication.PassThroughCallback;
import fi.oblenex.service.server.communication.SendUndeliveredMaintenanceData;
import fi.oblenex.service.server.communication.ServerTask;
import fi.oblenex.service.server.communication.ServerUrls;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLogic implements ServiceModule {
    /**
     * Built lazily by getAppIdentifier on its first call and reused for the rest of the process.
     */
    private static String appIdentifier = null;

    /**
     * Reads from the local store only; no server call is made.
     */
    public static List<TimeWindow> getAccessLogs(String keyentryId) {
        return AppStore.getInstance(AppUtil.getContext()).getAccessLogs(keyentryId);
    }

    public static void login(String username, String password) {
        try {
            try {
                // The result is either one of the status constants checked below or, on success, a
                // JSON body holding the token.
                String loginResult = new ServerTask().login(username, password);
                // 65535 (the largest char) means "no known status matched", which routes the
                // result to the JSON branch.
                char c = 65535;
                // This is a string switch written out by hand: the hash code picks a candidate and
                // equals confirms it. The outcomes are 0 for failed credentials, 1 for a
                // communication error and 2 for no internet. A null result throws a
                // NullPointerException here, which the Throwable handler below wraps.
                int hashCode = loginResult.hashCode();
                if (hashCode != -288481571) {
                    if (hashCode != 155600517) {
                        if (hashCode == 995589845 && loginResult.equals("RESULT_LOGIN_FAILED")) {
                            c = 0;
                        }
                    } else if (loginResult.equals("RESULT_SERVER_COMMUNICATION_ERROR")) {
                        c = 1;
                    }
                } else if (loginResult.equals("RESULT_NO_INTERNET")) {
                    c = 2;
                }
                if (c == 0) {
                    throw new ServiceException("Login failed, bad username or password").setDetail(loginResult);
                } else if (c != 1) {
                    if (c != 2) {
                        AppStore settings = AppStore.getInstance(AppUtil.getContext());
                        // Removes all whitespace and lowercases, so " Ann Lee " becomes "annlee"
                        // and the token is stored under one canonical name.
                        String normalizedUsername = username.replaceAll("\\s", "").toLowerCase();
                        try {
                            JSONObject tempAuthJson = new JSONObject(loginResult);
                            // A body without a "token" key throws JSONException and ends as "Bad
                            // login response format". In that case nothing after this line runs,
                            // so the login state stays unchanged.
                            settings.saveAuthToken(normalizedUsername, tempAuthJson.getString("token"));
                            settings.setLoginState(true);
                            // Caching "true" here lets isLoggedIn answer from Preferences without
                            // asking the store.
                            Preferences.getInstance().setString("login.status", "true");
                            AlarmReceiver.setAlarm(AppUtil.getContext());
                        } catch (JSONException e) {
                            AppUtil.log("OblenexLogic", e.getMessage(), e);
                            throw new ServiceException("Bad login response format").setDetail(e.getMessage());
                        }
                    } else {
                        throw new ServiceException("Login failed, no internet").setDetail(loginResult);
                    }
                } else {
                    throw new ServiceException("Server communication error").setDetail(loginResult);
                }
            } catch (ServiceException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw e;
            } catch (Throwable e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            // rethrow lets the checked ServiceException escape a method that declares nothing.
            throw rethrow(th);
        }
    }

    public static String fetchServerMessage(String serverUrl) {
        // Returns whatever sendRequest returns. The callback ignores its argument and returns
        // null.
        return new ServerTask().sendRequest(serverUrl, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static User getUserProfile() {
        try {
            try {
                User personalData = AppStore.getInstance(AppUtil.getContext()).getPersonalData();
                // A null first name is taken to mean no profile is cached, which triggers a server
                // fetch.
                if (personalData.getFirstName() == null) {
                    String result = new ServerTask().getPersonalInfo();
                    if (!result.equals("RESULT_GET_PERSONAL_INFO_SUCCESSFUL")) {
                        AppUtil.log("OblenexLogic", "Result: " + result);
                        throw new ServiceException("Getting user profile failed").setDetail(result);
                    }
                    // Reads the store again after a successful fetch, expecting getPersonalInfo to
                    // have filled it.
                    personalData = AppStore.getInstance(AppUtil.getContext()).getPersonalData();
                }
                // Copies each field into a new User, so the caller never holds the store's own
                // object.
                User profile = new User();
                profile.setFirstName(personalData.getFirstName());
                profile.setLastName(personalData.getLastName());
                profile.setStreetAddress(personalData.getStreetAddress());
                profile.setZipcode(personalData.getZipcode());
                profile.setCity(personalData.getCity());
                profile.setCountry(personalData.getCountry());
                profile.setEmail(personalData.getEmail());
                profile.setPhoneNumber(personalData.getPhoneNumber());
                return profile;
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Accepts 8 to 16 characters (inclusive) with at least one ASCII uppercase and one ASCII
     * lowercase letter; digits and symbols are not required. For example, "abcdefgH" passes,
     * "abcdefgh" fails for lack of an uppercase letter, and "Ab" fails on length. A null password
     * throws NullPointerException.
     */
    public static boolean isPasswordValid(String password) {
        boolean valid = true;
        Pattern upper = Pattern.compile("[A-Z]");
        Pattern lower = Pattern.compile("[a-z]");
        if (password.length() < 8 || password.length() > 16) {
            valid = false;
        }
        if (!upper.matcher(password).find()) {
            valid = false;
        }
        if (!lower.matcher(password).find()) {
            return false;
        }
        return valid;
    }

    public static boolean hasLocalData() {
        // True whenever the store holds an auth token, whatever the Preferences login flag says.
        return AppStore.getInstance(AppUtil.getContext()).hasAuthToken();
    }

    public static void markDelivered(String id) {
        AppStore appStore = AppStore.getInstance(AppUtil.getContext());
        Criteria criteria = appStore.getBlackListSummary(id);
        // The local status becomes DELIVERED before the send starts, and the callback does not
        // touch it afterwards.
        appStore.updateBlackListStatus(criteria, "DELIVERED");
        new ServerTask().sendBlacklist(criteria, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static void registerDevice() {
        try {
            String imei = getDeviceId();
            Crypto crypto;
            String attestation;
            String certificateData;
            try {
                crypto = CryptoFactory.getInstance();
                // An existing key counts as registration, so the method returns without any server
                // call.
                if (crypto.hasKey()) {
                    AppUtil.log("OblenexLogic", "Device is already registered, not registering again");
                    return;
                }
                Certificate certificate = crypto.getCertificate();
                attestation = crypto.getAttestation();
                // A missing attestation is sent as an empty string.
                if (attestation == null) {
                    attestation = "";
                }
                // Flag 0 is Base64.DEFAULT, which wraps lines. The server reply below is decoded
                // with flag 2, Base64.NO_WRAP.
                certificateData = Base64.encodeToString(certificate.getEncoded(), 0);
            } catch (CryptoException | CertificateEncodingException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
            String deviceModel = Build.MANUFACTURER;
            String deviceName = Build.MODEL;
            String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            try {
                // The server answers with a Base64 certificate, which is decoded and handed to
                // crypto.configure.
                String responseCertificate = new ServerTask().registerDevice(certificateData, attestation, imei, deviceModel, deviceName, androidVersion, "GOOGLE_PLATFORM", "n/a");
                byte[] certificateBytes = Base64.decode(responseCertificate, 2);
                try {
                    crypto.configure(certificateBytes);
                } catch (CryptoException e) {
                    throw new ServiceException(e).setDetail(e.getMessage());
                }
            } catch (ServiceException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw e;
            } catch (Throwable e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Registers a SendUndeliveredMaintenanceData receiver for connectivity changes; it is called
     * from init.
     */
    private static void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        AppUtil.getContext().registerReceiver(new SendUndeliveredMaintenanceData(), filter);
    }

    public static void syncData() {
        try {
            try {
                // Only exceptions count as failure here. Unlike getKeyEntries, this method does
                // not inspect the returned status string.
                new ServerTask().synchronizeAccessesBlocking();
            } catch (Throwable e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static void submitDeviceRecord(MaintenanceRecord parcel) {
        // Fire-and-forget: the callback returns null and its result is not used.
        new ServerTask().sendDeviceRecord(parcel, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static void reportDelivered(String id, String endpoint) {
        AppStore appStore = AppStore.getInstance(AppUtil.getContext());
        // Mirrors markDelivered for PIN codes: the local status becomes DELIVERED before the
        // report is sent.
        Options pinCode = appStore.getPinCodeSummary(id);
        appStore.updatePinCodeStatus(pinCode, "DELIVERED");
        new ServerTask().reportPinDeliveryStatus(pinCode, endpoint, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static boolean isLoggedIn() {
        // The first read after a fresh install finds null, derives "true" or "false" from the
        // store and caches it. For example, if the store reports false, "false" is saved and the
        // method returns false.
        String result = Preferences.getInstance().getString("login.status");
        if (result == null) {
            result = "" + AppStore.getInstance(AppUtil.getContext()).isLoggedIn();
            Preferences.getInstance().setString("login.status", result);
        }
        return "true".equals(result);
    }

    public static void submitBlacklist(Criteria criteria) {
        new ServerTask().sendBlacklist(criteria, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static void submitDeliveryReport(Options data, String endpoint) {
        new ServerTask().reportPinDeliveryStatus(data, endpoint, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static void submitDeviceInfo(Details entry) {
        new ServerTask().sendDeviceInfo(entry, new PassThroughCallback() {
            @Override
            public String onResult(String result) {
                return null;
            }
        });
    }

    public static void logout() {
        try {
            // Posting to the main looper runs the resends asynchronously, so they may run after
            // the user data below has been cleared.
            new Handler(Looper.getMainLooper()).post(() -> {
                SendUndeliveredMaintenanceData data = new SendUndeliveredMaintenanceData();
                data.resendDeliveredPinStatuses();
                data.resendUndeliveredBlacklists();
                data.resendUndeliveredAccesses();
                data.resendUndeliveredDeviceInfos();
            });
            AppStore appStore = AppStore.getInstance(AppUtil.getContext());
            appStore.clearUserData();
            // The cached flag must be reset here too; otherwise isLoggedIn would keep answering
            // "true" from Preferences.
            Preferences.getInstance().setString("login.status", "false");
            AlarmReceiver.cancelAlarm(AppUtil.getContext());
            try {
                Crypto crypto = CryptoFactory.getInstance();
                // Old keys are cleared and new ones started. The lambda logs only when init
                // reports a non-null result.
                crypto.clearKeys();
                AppUtil.log("OblenexLogic", "Generating new key pair and device attestation in the background...");
                crypto.init(result -> {
                    if (result != null) {
                        AppUtil.log("OblenexLogic", "Device attestation generated");
                    }
                });
                AppUtil.log("OblenexLogic", "Key pair generated");
            } catch (CryptoException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static String getAppVersion() {
        try {
            // Any lookup failure, including a missing context, returns "n/a" instead of throwing.
            return AppUtil.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppUtil.log("OblenexLogic", e.getMessage(), e);
            return "n/a";
        }
    }

    public static String getErrorMessage(int resultCode) {
        // Codes -1 through -13 map to resource_error_code_1 through resource_error_code_13. Any
        // other value, such as 0, a positive number or -14, maps to the unknown-error string.
        switch (resultCode) {
            case -13:
                return AppUtil.getContext().getString(AppResources.resource_error_code_13);
            case -12:
                return AppUtil.getContext().getString(AppResources.resource_error_code_12);
            case -11:
                return AppUtil.getContext().getString(AppResources.resource_error_code_11);
            case -10:
                return AppUtil.getContext().getString(AppResources.resource_error_code_10);
            case -9:
                return AppUtil.getContext().getString(AppResources.resource_error_code_9);
            case -8:
                return AppUtil.getContext().getString(AppResources.resource_error_code_8);
            case -7:
                return AppUtil.getContext().getString(AppResources.resource_error_code_7);
            case -6:
                return AppUtil.getContext().getString(AppResources.resource_error_code_6);
            case -5:
                return AppUtil.getContext().getString(AppResources.resource_error_code_5);
            case -4:
                return AppUtil.getContext().getString(AppResources.resource_error_code_4);
            case -3:
                return AppUtil.getContext().getString(AppResources.resource_error_code_3);
            case -2:
                return AppUtil.getContext().getString(AppResources.resource_error_code_2);
            case -1:
                return AppUtil.getContext().getString(AppResources.resource_error_code_1);
            default:
                return AppUtil.getContext().getString(AppResources.resource_error_code_unknown);
        }
    }

    public static Token getAuthToken(byte[] resourceId) {
        // The Base64 form of resourceId is the store key. A regular token is used only when the
        // store knows that resource's serial and MAC.
        if (resourceId != null && AppStore.getInstance(AppUtil.getContext()).hasResourceSerialAndMac(AppUtil.toBase64String(resourceId))) {
            Token authToken = AppUtil.selectActive(AppStore.getInstance(AppUtil.getContext()).getResourceTokens(AppUtil.toBase64String(resourceId)));
            authToken.setKind(Token.TokenKind.REGULAR_TOKEN);
            return authToken;
        }
        // Falls back to the factory seed kept in Preferences. If neither source yields a token,
        // the method returns null.
        byte[] tempSeed = AppUtil.decodeBase64(Preferences.getInstance().getString("factory.token"));
        if (tempSeed != null) {
            Token factoryToken = new Token();
            factoryToken.setSeed(tempSeed);
            factoryToken.setKind(Token.TokenKind.FACTORY_TOKEN);
            return factoryToken;
        }
        return null;
    }

    public static String getPackageName() {
        try {
            return AppUtil.getContext().getPackageName();
        } catch (Exception e) {
            AppUtil.log("OblenexLogic", e.getMessage(), e);
            return "n/a";
        }
    }

    public static boolean isEnvironmentChanged() {
        // initialize writes this value, so it is null until initialize has run.
        String savedUrl = Preferences.getInstance().getString("oblenex.environment.url");
        String currentUrl = ServerUrls.getServerUrl();
        // A URL that was never saved counts as changed.
        if (savedUrl == null) {
            return true;
        }
        return !savedUrl.equals(currentUrl);
    }

    public static Resource loadKeyEntry(String keyentryId) {
        try {
            try {
                return AppStore.getInstance(AppUtil.getContext()).getUserResource(keyentryId);
            } catch (Exception e) {
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static boolean hasKey(String keyentryId) {
        try {
            // loadKeyEntry throws a ServiceException through rethrow; because that class extends
            // Exception, the handler below still catches it.
            Resource entry = loadKeyEntry(keyentryId);
            if (entry == null) {
                return false;
            }
            // An entry with no resource id bytes counts as having no key.
            return entry.getResourceIdBytes() != null;
        } catch (Exception e) {
            AppUtil.log("OblenexLogic", e.getMessage(), e);
            return false;
        }
    }

    @SuppressLint({"MissingPermission"})
    private static String getDeviceId() {
        // Returns the same constant on every call; it is sent as the imei argument of
        // registerDevice.
        return "imeiNumberNotNeeded";
    }

    public static void init(Context context) {
        // The context must be set first, because every other call here reads AppUtil.getContext().
        AppUtil.setContext(context);
        // CryptoFactory has to be initialized before getInstance is used below.
        CryptoFactory.initialize(context);
        registerNetworkReceiver();
        try {
            AppUtil.log("OblenexLogic", "Checking if key is available, and generate it if not...");
            CryptoFactory.getInstance().init(result -> {
                if (result != null) {
                    AppUtil.log("OblenexLogic", "Device attestation generated");
                }
            });
        } catch (CryptoException e) {
            AppUtil.log("OblenexLogic", e.getMessage(), e);
        }
    }

    public static String getAppIdentifier() {
        if (appIdentifier == null) {
            // The format is "appid=<package>; version=<versionName>". If both lookups fail,
            // "appid=n/a; version=n/a" is built and stays cached.
            appIdentifier = "appid=" + getPackageName() + "; version=" + getAppVersion();
        }
        return appIdentifier;
    }

    public static void initialize(String urlPostfix, String username, String password) {
        try {
            // Saving the current URL first makes isEnvironmentChanged return false afterwards,
            // even if a later step fails.
            Preferences.getInstance().setString("oblenex.environment.url", ServerUrls.getServerUrl());
            AppUtil.log("OblenexLogic", "Checking if key is available, and generate it if not...");
            try {
                // Here a crypto failure aborts the whole sequence, unlike in init.
                CryptoFactory.getInstance().init(result -> {
                    if (result != null) {
                        AppUtil.log("OblenexLogic", "Device attestation generated");
                    }
                });
            } catch (CryptoException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
            AppUtil.log("OblenexLogic", "Login...");
            // Each step runs only if the previous one returned normally. The first exception ends
            // initialize and reaches the caller through rethrow.
            login(username, password);
            AppUtil.log("OblenexLogic", "waiting for login...");
            AppUtil.log("OblenexLogic", "Registering...");
            registerDevice();
            AppUtil.log("OblenexLogic", "Syncing...");
            syncData();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static void changePassword(String password, String confirm) {
        try {
            try {
                String changePasswordResult = new ServerTask().changePassword(password, confirm);
                char c = 65535;
                // Only success leaves c at 5 and the method returning normally; a result not
                // listed fails as RESULT_CHANGE_PASSWORD_FAILED does.
                switch (changePasswordResult) {
                    case "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR":
                        c = 0;
                        break;
                    case "RESULT_CHANGE_PASSWORD_FAILED":
                        c = 2;
                        break;
                    case "RESULT_NO_INTERNET":
                        c = 3;
                        break;
                    case "RESULT_AUTH_TOKEN_EXPIRED":
                        c = 4;
                        break;
                    case "RESULT_CHANGE_PASSWORD_SUCCESSFUL":
                        c = 5;
                        break;
                    case "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH":
                        c = 1;
                        break;
                    default:
                        c = 2;
                        break;
                }
                if (c == 0) {
                    throw new ServiceException("Password change failed, new password does not fulfill requirements").setDetail(changePasswordResult);
                } else if (c == 1) {
                    throw new ServiceException("Password change failed, old password does not match").setDetail(changePasswordResult);
                } else if (c == 2) {
                    throw new ServiceException("Password change failed").setDetail(changePasswordResult);
                } else if (c == 3) {
                    throw new ServiceException("Password change failed, no internet").setDetail(changePasswordResult);
                } else if (c == 4) {
                    // The status constant itself is the message, as in getKeyEntries and
                    // updateUserProfile, so one message check covers token expiry in all three.
                    throw new ServiceException("RESULT_AUTH_TOKEN_EXPIRED").setDetail(changePasswordResult);
                }
            } catch (ServiceException e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw e;
            } catch (Throwable e) {
                AppUtil.log("OblenexLogic", e.getMessage(), e);
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static List<Resource> getKeyEntries(boolean refresh) {
        try {
            // Without refresh, the list comes from the local store alone, with no server call.
            if (refresh) {
                try {
                    String syncResult = new ServerTask().synchronizeAccessesBlocking();
                    // Token expiry is the only status treated as failure. Any other result falls
                    // through to the store read.
                    if ("RESULT_AUTH_TOKEN_EXPIRED".equals(syncResult)) {
                        throw new ServiceException("RESULT_AUTH_TOKEN_EXPIRED").setDetail(syncResult);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    AppUtil.log("OblenexLogic", e.getMessage(), e);
                    throw new ServiceException(e).setDetail(e.getMessage());
                }
            }
            return AppStore.getInstance(AppUtil.getContext()).getUserResources();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static User updateUserProfile(User profile) {
        try {
            try {
                String result = new ServerTask().editPersonalInfo(profile);
                if ("RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL".equals(result)) {
                    // On success the profile is read back through getUserProfile, which fetches
                    // from the server only if no first name is cached.
                    return getUserProfile();
                }
                if ("RESULT_AUTH_TOKEN_EXPIRED".equals(result)) {
                    throw new ServiceException("RESULT_AUTH_TOKEN_EXPIRED").setDetail(result);
                }
                throw new ServiceException("User profile update failed").setDetail(result);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e).setDetail(e.getMessage());
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable propagates unchanged. The RuntimeException return type lets callers
        // write "throw rethrow(th)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
