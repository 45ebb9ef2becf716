/*
 * Static helpers that connect the app to the access service and to Android system features.
 * initAccessService registers a marker class, creates and configures the service, and installs a
 * callback that shows a toast and vibrates, but only when the service is connected and logging is
 * on. It then starts or stops the gesture service according to the "detect.taps" preference.
 * Starting that service installs a tap callback that runs accessClosestResource, and the static
 * operationOngoing flag makes further taps be ignored until a result callback clears it. Other
 * helpers build the notification, show dialogs keyed by result-code strings, bind switches to
 * preferences, open system settings, vibrate, and compute or format distances.
 */
package fi.oblenex.bitwardskeyapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.res.ResourceException;
import app.res.OblenexService;
import app.res.Resource;
import app.res.SessionOptions;
import app.auth.logic.ServiceLogic;
import app.auth.logic.ServiceException;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Miscellaneous methods for the app.
 */
public class KeyAppUtil {

    /**
     * Built once, when the class is initialised, with the default locale of that moment, so a
     * later locale change does not reach it. The pattern gives a 12-hour time with an AM/PM
     * marker, for example "9:05 PM" in an English locale.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Gives the abbreviated weekday, abbreviated month and two-digit day, for example "Tue, Mar
     * 05" in an English locale. Like timeFormat, it is shared by all callers and keeps the locale
     * it was created with.
     */
    public static SimpleDateFormat dayDateFormat =
            new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());

    /**
     * Shared between the tap path and the select callbacks. accessClosestResource sets it before a
     * selection starts. The outcome callbacks, or a failed selectResource call, clear it again.
     * While it is true, a tap is only logged and dropped, without vibration.
     */
    private static boolean operationOngoing = false;


    /**
     * The options carry a single property, "skip.maintenance", and initAccessService applies them
     * right after the service is created.
     */
    private static SessionOptions createConfig(Context context) {
        final SessionOptions.Builder builder = new SessionOptions.Builder();

        // Skipping of the server maintenance check
        String skip = context.getString(R.string.skip_maintenance);
        // The resource text is passed through as a string and is not turned into a boolean here,
        // so whatever the string resource holds for the build reaches the service unchanged.
        builder.setProperty("skip.maintenance", skip);

        return builder.build();
    }

    /**
     * The access service is initialized.
     *
     * @param context The context.
     * @return The access service, or null in case of an error.
     */
    static OblenexService initAccessService(Context context) {
        // Any ResourceException from the steps after create is caught here as well. The caller then
        // gets null even if the service instance already exists.
        try {
            // Registration of the marker class
            OblenexService.registry.register(context, EmptyMarker.class);

            // Creating or accessing the service instance
            OblenexService service;
            // A create failure is handled here, apart from the later steps. It is logged with only
            // the message, while the outer catch also passes the exception itself to the log.
            try {
                // The application context is passed rather than the caller's context, so the
                // service gets a context that outlives any single Activity.
                service = OblenexService.create(
                        context.getApplicationContext(), "<insert license here>");
            } catch(ResourceException ex) {
                AppUtil.log("OblenexUtil",
                        "Cannot initialize BiwardsService, reason: " + ex.getMessage());
                return null;
            }

            // Configure the service
            service.configure(createConfig(context));

            // Register the service starter
            service.registerStarter(ServiceStarter.class);

			// Set the optional access callback
            if(service.isConnected()) {
                // Both conditions must hold for the callback to be installed. When the service is
                // not connected or logging is off, access events produce no toast and no vibration
                // from this code.
                if(AppUtil.isLoggingEnabled()) {
                    service.setAccessCallback(new OblenexService.AccessCallback() {
                        // Holds the last toast shown by this callback. The three handlers share
                        // it, and each one cancels it before showing its own toast, so a new event
                        // replaces the message that is still on screen instead of queuing behind
                        // it.
                        private Toast toast = null;

                        /**
                         * Called when access was granted.
                         *
                         * @param resource The access resource.
                         */
                        @Override
                        public void onAccessGranted(Resource resource) {
                            // The resource id bytes are logged as Base64. The same form is used in
                            // the denied and error handlers, so log lines for one resource can be
                            // matched.
                            AppUtil.log("OblenexUtil",
                                    "Access granted for " + AppUtil.toBase64String(resource.getResourceIdBytes()));
                            if (toast != null) {
                                toast.cancel();
                            }
                            // A soft-token resource shows an identification result: "identified" if
                            // it is still valid now, "expired" otherwise. Any other resource shows
                            // "access granted".
                            if (resource.isSoftToken()) {
                                // The validity check is made when the access result arrives, so a
                                // soft token that has just expired gets the expired message even
                                // though access was granted.
                                if (resource.isValidNow()) {
                                    toast = Toast.makeText(context, R.string.identified, Toast.LENGTH_LONG);
                                    toast.show();
                                } else {
                                    toast = Toast.makeText(context, R.string.your_mobile_id_has_expired,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                toast = Toast.makeText(context, R.string.access_granted,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            vibrateLong(context); // Give haptic feedback (vibration)
                        }

                        /**
                         * Called when access was denied.
                         *
                         * @param resource The resource.
                         * @param cause The error code describing the cause of the deny.
                         */
                        @Override
                        public void onAccessDenied(Resource resource, int cause) {
                            AppUtil.log("OblenexUtil",
                                    "Access denied for " + AppUtil.toBase64String(resource.getResourceIdBytes()) +
                                            ", reason: " + cause);
                            if (toast != null) {
                                toast.cancel();
                            }
                            // A soft-token resource is reported as unidentified whatever the cause.
                            if (resource.isSoftToken()) {
                                toast = Toast.makeText(context, R.string.unidentified, Toast.LENGTH_LONG);
                                toast.show();
                            } else if (cause == 262 || cause == 263) {
                                // These causes are shown as a revoked access
                                toast = Toast.makeText(context, R.string.access_revoked, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                toast = Toast.makeText(context, R.string.access_denied,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            vibrateLong(context); // Give haptic feedback (vibration)
                        }

                        /**
                         * Called when something went wrong during the access decision.
                         * @param resource The resource.
                         * @param cause The error code.
                         */
                        @Override
                        public void onAccessError(Resource resource, int cause) {
                            // Errors are handled the same way for every resource type: one generic
                            // toast, whatever the cause code, which appears only in the log.
                            AppUtil.log("OblenexUtil",
                                    "Access error for " + AppUtil.toBase64String(resource.getResourceIdBytes()) +
                                            ", error: " + cause);
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(context, R.string.access_error, Toast.LENGTH_LONG);
                            toast.show();
                            vibrateLong(context); // Give haptic feedback (vibration)
                        }
                    });
                }
            }

            // Start the gesture service if tap detection is enabled
            Preferences prefs = Preferences.getInstance();
            // When tap detection is off, the service is stopped explicitly. This also clears the
            // tap callback, so a gesture service left running from an earlier start no longer
            // triggers resource access.
            if(prefs.getBoolean("detect.taps")) {
                startGestureService(context, service);
            } else {
                stopGestureService(context);
            }

            // Reached only when registration, creation, configuration and starter registration all
            // succeeded without a ResourceException.
            return service;
        } catch (ResourceException ex) {
            // The exception is logged and null is returned. This is the same result the caller
            // gets when create itself fails.
            AppUtil.log("OblenexUtil", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The notification creator.
     *
     * @param context The parent context.
     *
     * @return The notification.
     */
    public static Notification createNotification(Context context) {
        // Tapping the notification opens WelcomeActivity. Request code 0 with FLAG_UPDATE_CURRENT
        // makes repeated calls reuse one PendingIntent and update its intent, instead of creating
        // a new one each time.
        Intent intent = new Intent(context.getApplicationContext(), WelcomeActivity.class);
        PendingIntent pending = PendingIntent.getActivity(
                context.getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // notificationChannel stays null below API 26 and is read only in the API 26+ builder
        // branch.
        String notificationText, notificationChannel = null;

        // Get the notification manager and create the notification channel
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating a channel with an id that already
        // exists does not reset settings the user has changed, so the channel can be created again
        // each time a notification is built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannel = "oblenex_channel_01",
                    context.getString(R.string.app_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // From API 26 the channel, not the builder, decides the sound, so the sound is cleared
            // here. setSound on the builder covers older devices.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Building and configuring the notification
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, notificationChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Each "APP_NAME" in the long text is replaced by the app name before the text is parsed
        // as HTML below.
        notificationText = context.getString(R.string.notification_text_big).
                replaceAll("APP_NAME", context.getString(R.string.app_name));
        builder.setSound((Uri) null);
        builder.setContentIntent(pending);
        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.app_icon_notification);
        builder.setContentTitle(context.getString(R.string.notification_title));
        // The collapsed notification shows this plain text. The HTML long text set below is shown
        // only when the notification is expanded.
        builder.setContentText(context.getString(R.string.notification_text));

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        // The HTML is parsed so that markup in the string resource appears as formatting in the
        // expanded text.
        bts.bigText(Html.fromHtml(notificationText));
        builder.setStyle(bts);

        return builder.build();
    }

    /**
     * Checks the interactive state of the screen with the power manager.
     * @param context The context.
     * @return True if the screen is in interactive mode.
     */
    public static boolean isScreenInteractive(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // True while the screen is on and ready for interaction, false when it is off or dozing.
        return(pm.isInteractive());
    }

    /**
     * Checks if the device is secured with a pin, pattern, password or similar.
     *
     * @param context The context.
     * @return True if a pin, pattern, password or similar was set.
     */
    public static boolean isKeyguardSecure(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean secure;
        // isDeviceSecure exists only from API 23. Before that, isKeyguardSecure is used, which is
        // also true while a locked SIM card secures the keyguard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            secure = km.isKeyguardSecure();
        } else {
            secure = km.isDeviceSecure();
        }
        return secure;
    }

    /**
     * Opens the General Bluetooth-settings on the device.
     * @param context The context.
     */
    private static boolean openBluetoothSettings(Context context) {
        // startActivity throws when no activity handles the action. Any exception falls back to
        // the general settings, and the result tells whether some settings screen was opened.
        try {
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            return(true);
        } catch(Exception e) {
            return(openGeneralSettings(context));
        }
    }

    /**
     * Opens the General Android settings on the device.
     * @param context The context.
     */
    private static boolean openGeneralSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            return(true);
        } catch(Exception e) {
            return(false);
        }
    }

    /**
     * Opens the unlock-password settings on the device.
     */
    static boolean openPasswordSettings(Context context) {
        // Opens the screen-lock setup. If that cannot be started, it falls back to the general
        // settings in the same way as openBluetoothSettings.
        try {
            context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            return(true);
        } catch(Exception e) {
            return(openGeneralSettings(context));
        }
    }

    /** Stops the Gesture service */
    public static void stopGestureService(Context context) {
        AppUtil.log("OblenexUtil", "Stopping GestureService...");
        context.stopService(new Intent(context, GestureService.class));
        // Clearing the callback after stopping the service means taps no longer reach
        // accessClosestResource with the service captured in startGestureService.
        GestureService.setTapCallback(null);
    }

    public static void vibrateLong(Context context) {
        // One continuous 500 ms pulse. It is used for granted access and for every result shown by
        // the access callback.
        vibrate(context, 500, 1);
    }

    public static void vibrateBurst(Context context) {
        // Builds the pattern [100, 100, 100, 100, 100]. A waveform reads this as alternating off
        // and on times, starting with off: off 100, on 100, off 100, on 100, off 100. The result
        // is two 100 ms pulses over 500 ms. It signals a failed or empty selection.
        vibrate(context, 100, 5);
    }

    public static void vibrateShort(Context context) {
        // One 100 ms pulse, given at once when a tap starts an access attempt.
        vibrate(context, 100, 1);
    }

    /**
     * Helper method for binding the logger switch to the preferences.
     *
     * @param context The context.
     */
    static void bindLoggerSwitch(Context context, SwitchCompat loggerSwitch) {
        // The stored state is applied before the listener is attached, so the setChecked calls
        // here do not write back to the preferences.
        Preferences prefs = Preferences.getInstance(context);
        if(prefs.getBoolean("show.logger")) {
            loggerSwitch.setChecked(true);
        } else {
            loggerSwitch.setChecked(false);
        }
        loggerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle writes the new state at once. Nothing else in this method reads it
                // back.
                if (isChecked) {
                    prefs.setBoolean("show.logger", true);
                } else {
                    prefs.setBoolean("show.logger", false);
                }
            }
        });
    }

    /**
     * Helper method for binding the diagnostic on/off-switch to the preferences.
     *
     * @param context The context.
     */
    static void bindDiagnosticSwitch(Context context, SwitchCompat diagnosticSwitch) {
        // The same order as bindLoggerSwitch: the state is set first and the listener is attached
        // afterwards, so the initial setChecked does not store a value.
        Preferences prefs = Preferences.getInstance(context);
        if(prefs.getBoolean("diagnostic.enabled")) {
            diagnosticSwitch.setChecked(true);
        } else {
            diagnosticSwitch.setChecked(false);
        }
        diagnosticSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setBoolean("diagnostic.enabled", true);
                } else {
                    prefs.setBoolean("diagnostic.enabled", false);
                }
            }
        });
    }

    /**
     * Returns true if the environment type is production.
     * @return True for production server.
     */
    public static boolean isProduction() {
        // The literal is the receiver of equalsIgnoreCase, so missing metadata (null) gives false
        // instead of throwing. "PRODUCTION" and "production" both count.
        String envType = AppUtil.getMetaData("oblenex.environment.type");
        return("production".equalsIgnoreCase(envType));
    }

    /**
     * Starts the gesture detection service.
     *
     * @param context The context.
     * @param service The access service.
     */
    public static void startGestureService(final Context context, final OblenexService service) {
        AppUtil.log("OblenexUtil", "Starting GestureService...");
        // Below API 26 a plain startService is used. From API 26 the foreground variant is needed
        // to start a service outside the foreground, and the platform then expects the service to
        // call startForeground shortly after.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, GestureService.class));
        } else {
            context.startForegroundService(new Intent(context, GestureService.class));
        }
        // Each tap reported by GestureService calls accessClosestResource with the context and the
        // service captured here.
        GestureService.setTapCallback(new GestureService.TapCallback() {
            @Override
            void onTap() {
                KeyAppUtil.accessClosestResource(context, service);
            }
        });
    }

    /**
     * km is in kilometres. Below 1 km it is shown in metres, and anything under 100 m is shown as
     * "0 m". For example, 0.05 gives "0 m", 0.25 gives "250 m" and 0.1234 gives "123.4 m". From 1
     * km up, 2.0 gives "2 km" and 2.34 gives "2.3 km". "#.#" keeps at most one decimal and drops a
     * trailing zero. The decimal separator follows the default locale.
     */
    static String formatDistance(double km) {
        String distanceStr;
        if(km < 1.0) {
            DecimalFormat df = new DecimalFormat("#.#");
            double metres = km * 1000.0;
            if(metres < 100.0) {
                distanceStr = "0 m";
            } else {
                distanceStr = df.format(metres) + " m";
            }
        } else {
            DecimalFormat df = new DecimalFormat("#.#");
            distanceStr = df.format(km) + " km";
        }
        return distanceStr;
    }

    /**
     * This method is used for getting the items to be set on menu and returns array of menu items
     *
     * @return Returns array of menu items from strings.xml
     */
    public static List<String> getMenuItems() {
        // When AppUtil has no context, the list is returned empty. Otherwise it holds three
        // entries in a fixed order: home, settings, log out.
        List<String> menuItems = new ArrayList<String>();
        if (AppUtil.getContext() != null) {
            menuItems.add(AppUtil.getContext().getString(R.string.home));
            menuItems.add(AppUtil.getContext().getString(R.string.settings));
            menuItems.add(AppUtil.getContext().getString(R.string.log_out));
        }
        return menuItems;
    }

    /**
     * Accesses the closest resource.
     */
    private static void accessClosestResource(final Context context, final OblenexService service) {
        AppUtil.log("OblenexUtil","accessClosestResource()");
        // Taps that arrive while a selection is in progress stop here. This stop comes before
        // vibrateShort, so they give no feedback.
        if(operationOngoing) {
            AppUtil.log("OblenexUtil","Operation ongoing");
            return;
        }
        operationOngoing = true;
        vibrateShort(context); // Give haptic feedback (vibration)

        try {
            // The callback methods run later, when the service reports back. The flag therefore
            // stays set after this call returns, until one of the outcome callbacks clears it.
            service.selectResource(new OblenexService.SelectCallback() {
                @Override
                public void onSelectResource(List<Resource> resources, OblenexService.ResourceSelector selection) {
                    AppUtil.log("OblenexUtil",
                            "onSelectResource(size=" + resources.size() + ")");
                    // The first resource in the order the service supplies is chosen. When the
                    // list is empty, null is passed back to the selector and a burst signals that
                    // nothing was found.
                    if (resources.size() > 0) {
                        selection.select(resources.get(0));
                    } else {
                        selection.select(null);
                        vibrateBurst(context);
                    }
                }

                @Override
                public void onResourceNotFound(Resource resource) {
                    AppUtil.log("OblenexUtil", "onResourceNotFound()");
                    vibrateBurst(context);
                    // Each outcome callback (not found, denied, granted, error) ends by clearing
                    // the flag, so the next tap is accepted. A grant gives the long vibration, and
                    // the other outcomes give a burst.
                    operationOngoing = false;
                }

                @Override
                public void onAccessDenied(Resource resource, int cause) {
                    AppUtil.log("OblenexUtil",
                            "onAccessDenied(" + cause + ")");
                    vibrateBurst(context);
                    operationOngoing = false;
                }

                @Override
                public void onAccessGranted(Resource resource) {
                    AppUtil.log("OblenexUtil", "onAccessGranted()");
                    vibrateLong(context); // Give haptic feedback (vibration)
                    operationOngoing = false;
                }

                @Override
                public void onError(Resource resource, int cause) {
                    AppUtil.log("OblenexUtil", "onError(" + cause + ")");
                    vibrateBurst(context); // Give haptic feedback (vibration)
                    operationOngoing = false;
                }
            });
        } catch (ResourceException ex) {
            // No callback follows a failed selectResource call, so the flag is cleared here.
            // Without this, every later tap would be ignored.
            operationOngoing = false;
        }
    }

    /**
     * This method shows the alert dialog for the user depending upon the result code
     * @param context context
     * @param errorCode error code of alert to be displayed
     */
    public static void showResultDialog(final Context context, String errorCode) {

        // Codes not listed here show no dialog. A null code throws NullPointerException, because a
        // switch on a String dereferences it.
        switch (errorCode) {
            case "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH":
                AlertDialog.Builder currentPasswordIncorrect = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                currentPasswordIncorrect.setTitle(context.getString(R.string.password_not_changed));
                currentPasswordIncorrect.setMessage(context.getString(R.string.current_password_is_incorrect));
                // Finishing requires context to be an Activity. Any other Context makes this cast
                // throw ClassCastException when the button is tapped.
                currentPasswordIncorrect.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
                currentPasswordIncorrect.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                AlertDialog current = currentPasswordIncorrect.create();
                current.show();
                // The buttons are recoloured only after show(), because AlertDialog.getButton
                // returns null before the dialog is created and shown.
                current.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                current.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR":
                AlertDialog.Builder passwordNotStrong = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                passwordNotStrong.setTitle(context.getString(R.string.send_password));
                passwordNotStrong.setMessage(context.getString(R.string.password_not_strong_enough));
                passwordNotStrong.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
                passwordNotStrong.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                AlertDialog strong = passwordNotStrong.create();
                strong.show();
                strong.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                strong.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_CHANGE_PASSWORD_FAILED":
                AlertDialog.Builder inCorrectPassword = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                inCorrectPassword.setTitle(context.getString(R.string.send_password));
                inCorrectPassword.setMessage(context.getString(R.string.server_communication_error));
                inCorrectPassword.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
                inCorrectPassword.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                AlertDialog incorrect = inCorrectPassword.create();
                incorrect.show();
                incorrect.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                incorrect.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_NO_INTERNET":
                AlertDialog.Builder builderInternet = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builderInternet.setTitle(context.getString(R.string.send_password));
                builderInternet.setMessage(context.getString(R.string.internet_not_available));
                builderInternet.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
                builderInternet.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                AlertDialog internet = builderInternet.create();
                internet.show();
                internet.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                internet.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_READ_PHONE_STATE_PERMISSION_DENIED":
                AlertDialog.Builder builderPermission = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builderPermission.setTitle(context.getString(R.string.permission));
                builderPermission.setMessage(context.getString(R.string.give_permission_to_read_phone_state));
                builderPermission.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The positive button retries device registration directly. Any
                            // failure is logged, and the user sees nothing.
                            ServiceLogic.registerDevice();
                        } catch (Exception ex) {
                            AppUtil.log("OblenexUtil", ex.getMessage(), ex);
                        }
                    }
                });
                builderPermission.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                AlertDialog permission = builderPermission.create();
                permission.show();
                permission.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                permission.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_SCREEN_LOCK_DISABLED":
                TextView msg = new TextView(context);
                msg.setPadding(25, 10, 10,10);
                msg.setTextColor(Color.parseColor("#8a000000"));
                msg.setGravity(Gravity.START);
                msg.setText(R.string.please_go_to_settings_to_enable_screen_lock);
                // LinkMovementMethod makes links in the message text tappable.
                msg.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder builderScreenLock = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builderScreenLock.setTitle(context.getString(R.string.permission));
                builderScreenLock.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setView(msg)
                        .create();
                AlertDialog screenLock = builderScreenLock.create();
                screenLock.show();
                screenLock.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                screenLock.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "RESULT_BLUETOOTH_DISABLED":
                AlertDialog.Builder builderBluetooth = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builderBluetooth.setTitle(context.getString(R.string.bluetooth_is_not_enabled));
                builderBluetooth.setMessage(context.getString(R.string.bluetooth_is_off_please_set_it_on));
                builderBluetooth.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result of openBluetoothSettings, which tells whether any settings
                        // screen opened, is not used here.
                        openBluetoothSettings(context);
                    }
                });
                AlertDialog bluetooth = builderBluetooth.create();
                bluetooth.show();
                bluetooth.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                bluetooth.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
            case "SERVER_COMMUNICATION_ERROR":
                AlertDialog.Builder builderServer = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builderServer.setTitle(context.getString(R.string.network_error_label));
                builderServer.setMessage(context.getString(R.string.network_error_message));
                // Its only button, OK, just closes the dialog. No action follows.
                builderServer.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                AlertDialog server = builderServer.create();
                server.show();
                server.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                server.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
                break;
        }
    }

    static void disconnect() {
        try {
            // Disconnecting is attempted only when HomeActivity holds a session manager that
            // reports itself connected. Otherwise only a log line is written.
            if(HomeActivity.sessionManager != null && HomeActivity.sessionManager.isConnected()) {
                HomeActivity.sessionManager.disconnect(new OblenexService.DisconnectCallback() {
                    @Override
                    public void onDisconnected() {
                        // Once the disconnect completes, HomeActivity's static resource list and
                        // id map are set to null.
                        if(HomeActivity.resources != null) {
                            HomeActivity.resources = null;
                        }
                        if(HomeActivity.resourcesById != null) {
                            HomeActivity.resourcesById = null;
                        }
                    }

                    @Override
                    public void onDisconnectError(int code) {

                    }
                });
            } else {
                AppUtil.log("Disconnect","already disconnected");
            }
        } catch(ResourceException ex) {
            // Errors are only logged
            AppUtil.log("Disconnect",ex.getMessage(), ex);
        }
    }

    public static void vibrate(Context context, long baseMillis, int count) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Every entry of the pattern is baseMillis. A single entry becomes a one-shot. More
        // entries become a waveform that alternates off and on times, starting with off. -1 means
        // the waveform is played once and does not repeat.
        final long[] pattern = new long[count];
        for(int i = 0; i < count; i++) {
            pattern[i] = baseMillis;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(count == 1) {
                // From API 26 the VibrationEffect API is used with the device's default amplitude.
                // Below that, the matching deprecated overloads take the same millisecond values.
                vibrator.vibrate(VibrationEffect.createOneShot(baseMillis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
        } else {
            if(count == 1) {
                vibrator.vibrate(baseMillis);
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    /** Computes the distance between two latitudes / longitudes */
    static double distanceBetween(double lat1, double lon1, double lat2, double lon2, char unit) {
        // Uses the spherical law of cosines. The central angle is turned into degrees, multiplied
        // by 60 to get nautical miles (one arc minute), then by 1.1515 to get statute miles.
        // Example: from (0, 0) to (0, 1) the angle is 1 degree, which gives 60 × 1.1515 = 69.09
        // miles, and 'K' turns that into about 111.19 km.
        double theta = lon1 - lon2;
        double dist = Math.sin(KeyAppUtil.toRadians(lat1)) * Math.sin(KeyAppUtil.toRadians(lat2)) +
                Math.cos(KeyAppUtil.toRadians(lat1)) * Math.cos(KeyAppUtil.toRadians(lat2)) * Math.cos(KeyAppUtil.toRadians(theta));
        // Rounding can put the cosine just above 1 for the same point; acos would give NaN.
        dist = Math.acos(Math.min(1.0, dist));
        dist = KeyAppUtil.toDegrees(dist);
        dist = dist * 60 * 1.1515;
        // 'K' converts to kilometres and 'N' to nautical miles. Any other unit character leaves
        // the value in statute miles.
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /**
     * Returns false when there is no active network. This is an instance method, so it needs a
     * KeyAppUtil object, unlike the other helpers.
     */
    boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /** Converts decimal degrees to radians */
    private static double toRadians(double deg) {
        // For example, 180 degrees gives π, and 90 gives π/2.
        return deg * Math.PI / 180.0;
    }

    public static String getVersion() {
        // A fixed literal, not read from the package info, so the version shown changes only when
        // this string is edited.
        return "1.0.113 (2019-10-01)";
    }

    /** Converts radians to decimal degrees */
    private static double toDegrees(double rad) {
        // For example, π/2 gives 90 degrees. distanceBetween uses this to turn the central angle
        // back into degrees.
        return rad * 180.0 / Math.PI;
    }
}
