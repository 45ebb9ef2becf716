/*
 * Keeps an 8 hour repeating wake-up alarm whose broadcast comes back to this receiver, and runs an
 * access synchronization each time it fires. The next and last run times are kept in Preferences
 * under "alarm.next.time" and "alarm.last.time" as epoch millisecond strings. setAlarm reuses a
 * stored next time or defaults to now plus 8 hours, and cancelAlarm removes the alarm and clears
 * that key. onReceive does nothing unless ServiceLogic reports a logged-in user. On a boot
 * broadcast it schedules the alarm 10 minutes ahead; on any other broadcast it records the times
 * and starts a sync.
 */
package fi.oblenex.service.server.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.auth.logic.ServiceLogic;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Periodically triggers synchronization of accesses with the server.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Parses the text as epoch milliseconds. Any parse failure gives defaultDate, including null
	 * (Long.parseLong throws for null) and text such as "abc".
	 */
	private static Date parseTimeOrDefault(String timestamp, Date defaultDate) {
		try {
			return new Date(Long.parseLong(timestamp));
		} catch (Exception exc) {
			return defaultDate;
		}
	}

	/**
	 * A stored next time wins over the default of now plus 8 hours. The default is used only when
	 * the key is absent or unparseable.
	 */
	private static synchronized void scheduleFirstAlarm(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, 8);
		Date defaultDate = calendar.getTime();

		Preferences prefs = Preferences.getInstance(context);

		String timestamp = prefs.getString("alarm.next.time");
		Date date = parseTimeOrDefault(timestamp, defaultDate);
		scheduleRepeatingAlarm(context, date);
	}

	/**
	 * scheduleRepeatingAlarm rewrites "alarm.next.time", so the next sync in the status line is
	 * the time just scheduled.
	 */
	public static synchronized void setAlarm(Context context) {
		AppUtil.log("AlarmReceiver", "Set AlarmReceiver...");

		Preferences prefs = Preferences.getInstance(context);

		scheduleFirstAlarm(context);

		AppUtil.log("AlarmReceiver", "Status: last sync: " + formatTime(prefs.getString("alarm.last.time")) + "; next sync: " + formatTime(prefs.getString("alarm.next.time")));
	}

	public static synchronized void cancelAlarm(Context context) {
		AppUtil.log("AlarmReceiver", "Cancelling AlarmReceiver...");

		Preferences prefs = Preferences.getInstance(context);

		// Only the "alarm.next.time" key decides whether removal happens. Clearing the next time means a
		// later setAlarm falls back to the 8 hour default.
		if (prefs.contains("alarm.next.time")) {
			// The alarm is removed before the key is cleared.
			removeAlarm(context);
			prefs.setString("alarm.next.time", null);
			AppUtil.log("AlarmReceiver", "AlarmReceiver cancelled!");
		} else {
			AppUtil.log("AlarmReceiver", "AlarmReceiver not set!");
		}
	}

	/**
	 * The result is not inspected here: PassThroughCallback only returns the message it is given.
	 */
	private void synchronizeAccesses(Context context) {
		AppUtil.log("AlarmReceiver", "synchronizeAccesses()");
		new ServerTask().synchronizeAccesses(new PassThroughCallback() {
		});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// AppUtil's context must be set first, because tasks started from here read it back
		// through AppUtil.getContext(), for example in the SynchronizeAccessesTask constructor.
		AppUtil.setContext(context);

		Preferences prefs = Preferences.getInstance(context);

		// When no user is logged in, the broadcast is ignored: no sync and no rescheduling.
		if (ServiceLogic.isLoggedIn()) {
			// Alarms set through AlarmManager do not survive a reboot, so after boot the alarm is
			// scheduled again 10 minutes from now.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 10);
				Date date = calendar.getTime();
				scheduleRepeatingAlarm(context, date);

				prefs.setString("alarm.next.time", "" + date.getTime());
			} else {
				// Every other broadcast, including the alarm itself, records "now" as the last run
				// and starts a sync. The alarm is not rescheduled because setRepeating keeps
				// firing. If it fires at 06:00, last becomes 06:00 and next becomes 14:00.
				Calendar calendar = Calendar.getInstance();
				prefs.setString("alarm.last.time", "" + calendar.getTime().getTime());

				synchronizeAccesses(context);

				calendar.add(Calendar.HOUR_OF_DAY, 8);
				prefs.setString("alarm.next.time", "" + calendar.getTime().getTime());

				AppUtil.log("AlarmReceiver", "Status: last sync: " + formatTime(prefs.getString("alarm.last.time")) + "; next sync: " + formatTime(prefs.getString("alarm.next.time")));
			}
		}
	}

	/**
	 * Renders a stored epoch millisecond string as a Date, or "n/a" when it is null or not a
	 * number.
	 */
	private static String formatTime(String timestamp) {
		try {
			Date date = new Date(Long.parseLong(timestamp));
			return date.toString();
		} catch (Exception exc) {
			return "n/a";
		}
	}

	/**
	 * Stores the start time as the next run, then registers the alarm. FLAG_CANCEL_CURRENT
	 * replaces any earlier PendingIntent with the same request code and intent, so a second call
	 * moves the schedule instead of adding another alarm. RTC_WAKEUP measures wall-clock time and
	 * wakes the device.
	 */
	private static synchronized void scheduleRepeatingAlarm(Context context, Date date) {
		AppUtil.log("AlarmReceiver", "Set alarm: starting at " + date + ", repeating every 8 hours");

		Preferences prefs = Preferences.getInstance(context);
		prefs.setString("alarm.next.time", "" + date.getTime());

		// The request code and intent must match removeAlarm's exactly, or removeAlarm would not
		// address this alarm.
		int requestCode = 234324223;
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 8 * 60 * 60 * 1000 = 28,800,000 ms. The product fits in an int before being widened to
		// long.
		long timeInterval = 8 * 60 * 60 * 1000; // 8 hours
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), timeInterval, pendingIntent);
	}

	/**
	 * Rebuilds a PendingIntent equal to the scheduled one (same request code and component), then
	 * cancels both the PendingIntent and the alarm registered with it.
	 */
	private static synchronized void removeAlarm(Context context) {
		AppUtil.log("AlarmReceiver", "Remove alarm");

		int requestCode = 234324223;
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
	}
}
