/*
 * Drives the local-notification manager's static calls inside Robolectric with the clock pinned to
 * chosen dates in GMT+8. It then checks the outcome in two places: the entities read back through
 * DBFetcher, and the alarms held by the shadow AlarmManager, keyed by the request code each
 * alarm's intent carries. Each test calls now() first, so scheduling runs against that instant,
 * and fires() turns an alarm's trigger back into a readable date for comparison. The boot and
 * firing tests also broadcast or fire alarms and idle the main looper, so the app's receivers run
 * before the assertions.
 */
package com.ralnevan.android.cn.localnotification;

import static com.ralnevan.android.cn.localnotification.RalnevanLocalNotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ralnevan.android.cn.localnotification.db.DBFetcher;
import com.ralnevan.android.cn.localnotification.db.DBHelper;
import com.sydelix.alliance.utils.RalnevanResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/** The app's clock is the host's (instrumented), so each test sets the date it runs on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnevan.android.cn.localnotification.")
public class RalnevanLocalNotificationManagerTest {

    /**
     * One day in milliseconds, the repeat interval expected of a daily alarm; a weekly one is 7 *
     * DAY.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Minute-precision pattern used both to set the clock in now() and to render alarm times in
     * fires(), so expected strings compare exactly.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private long now;

    @Before
    public void chinaTime() {
        // Every wall time in the tests is GMT+8. The formatter was built during field
        // initialisation under the previous default zone, so its zone is reset too, or parsed and
        // printed times would drift from the notes' hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        format.setTimeZone(TimeZone.getDefault());
    }

    @After
    public void closeStore() {
        // Closes the shared helper instance after each test so an open database does not carry
        // into the next one.
        DBHelper.getInstance(app).close();
    }

    /**
     * Pins the clock: the parsed instant is kept in now for fires() and set as SystemClock's
     * current time, which the instrumented app reads when it works out start times.
     */
    private void now(String date) throws Exception {
        now = format.parse(date).getTime();
        SystemClock.setCurrentTimeMillis(now);
    }

    /**
     * Builds a notification starting at hour:minute with the title Energy; the 7 is passed through
     * unchanged.
     */
    private static RalnevanLocalNotification note(int hour, int minute, String text) {
        RalnevanLocalNotification n = new RalnevanLocalNotification();
        n.setStartTime(hour, minute);
        n.setNotification("Energy", text, 7);
        return n;
    }

    private static RalnevanLocalNotification note(int hour, int minute) {
        return note(hour, minute, "Your energy is full");
    }

    /** The scheduled alarms by request code. */
    private Map<Integer, ScheduledAlarm> scheduled() {
        Map<Integer, ScheduledAlarm> map = new TreeMap<Integer, ScheduledAlarm>();
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keyed by the "code" extra of the intent behind each alarm's PendingIntent, or -1 if
            // absent; a later alarm with the same code replaces the earlier one in the map.
            map.put(shadowOf(a.operation).getSavedIntent().getIntExtra("code", -1), a);
        }
        return map;
    }

    private String fires(ScheduledAlarm a) {
        // Treats triggerAtTime as elapsed-realtime: its distance from the current elapsedRealtime,
        // added to the pinned wall time, gives the firing moment. Example: pinned at 12:00 with a
        // trigger 5,400,000 ms ahead, the result is 13:30 that day.
        return format.format(a.triggerAtTime - SystemClock.elapsedRealtime() + now);
    }

    /**
     * Checks both the firing time and the repeat interval, where 0 means a one-time alarm.
     */
    private void assertAlarm(ScheduledAlarm a, String fires, long interval) {
        assertEquals(fires, fires(a));
        assertEquals(interval, a.interval);
    }

    @Test
    public void eachKindStoresItsEntityAndSetsItsAlarm() throws Exception {
        now("2027-01-27 12:00"); // a Wednesday
        // One of each kind at 13:30, ninety minutes ahead: a one-time, a daily, a daily delayed by
        // two days and a Friday weekly; each call must report true.
        assertTrue(setOnce(app, 1, note(13, 30)));
        assertTrue(setRepeatingEveryDay(app, 2, note(13, 30)));
        assertTrue(setRepeatingEveryDay(app, 3, note(13, 30), 2));
        assertTrue(setRepeatingDayOfWeek(app, 4, EVERY_FRIDAY, note(13, 30)));
        assertEquals(4, new DBFetcher(app).getAllNotifications().size());
        Map<Integer, ScheduledAlarm> a = scheduled();
        assertAlarm(a.get(1), "2027-01-27 13:30", 0);
        assertAlarm(a.get(2), "2027-01-27 13:30", DAY);
        // The delay of 2 counts from the start day: Wednesday the 27th plus two days is Friday the
        // 29th, still at 13:30, and daily from then on.
        assertAlarm(a.get(3), "2027-01-29 13:30", DAY);
        // Friday is two days on, so the weekly alarm coincides with the delayed daily one but
        // repeats every 7 days.
        assertAlarm(a.get(4), "2027-01-29 13:30", 7 * DAY);
    }

    @Test
    public void emptyTitleOrTextOrNegativeTimeIsRefused() throws Exception {
        now("2027-01-27 12:00");
        RalnevanLocalNotification noTitle = note(13, 0);
        // Each of the three is refused for a different reason: an empty title, a null text, a
        // negative hour.
        noTitle.setNotification("", "Your energy is full", 7);
        assertFalse(setOnce(app, 1, noTitle));
        assertFalse(setRepeatingEveryDay(app, 2, note(13, 0, null)));
        assertFalse(setRepeatingDayOfWeek(app, 3, EVERY_MONDAY, note(-1, 0)));
        // A refused call leaves nothing behind, neither an entity nor an alarm.
        assertTrue(new DBFetcher(app).getAllNotifications().isEmpty());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void weekdayComesThisOrNextWeekAndAPastTimeMovesOneRepeat() throws Exception {
        now("2027-01-27 12:00"); // a Wednesday
        // At 12:00 on Wednesday, 9:00 has passed. Saturday lies ahead this week (Jan 30) and
        // Monday only next week (Feb 1). Wednesday itself moves one repeat, 7 days, to Feb 3, and
        // the daily one moves one day to Jan 28.
        setRepeatingDayOfWeek(app, 1, EVERY_SATURDAY, note(9, 0));
        setRepeatingDayOfWeek(app, 2, EVERY_MONDAY, note(9, 0));
        setRepeatingDayOfWeek(app, 3, EVERY_WEDNESDAY, note(9, 0));
        setRepeatingEveryDay(app, 4, note(9, 0));
        setOnce(app, 5, note(9, 0));
        Map<Integer, ScheduledAlarm> a = scheduled();
        assertEquals("2027-01-30 09:00", fires(a.get(1)));
        assertEquals("2027-02-01 09:00", fires(a.get(2)));
        assertEquals("2027-02-03 09:00", fires(a.get(3)));
        assertEquals("2027-01-28 09:00", fires(a.get(4)));
        assertNull("a past one-time notification is dropped", a.get(5));
    }

    @Test
    public void delayCountsTheDaysAcrossAMonthAndAYearEnd() throws Exception {
        now("2026-12-30 12:00");
        // Registered on Dec 30 with a 5-day delay, then again on Jan 2 with the same code. The
        // alarm still counts from the first registration: Dec 30 plus 5 is Jan 4, across the year
        // end.
        setRepeatingEveryDay(app, 1, note(9, 0), 5);
        now("2027-01-02 12:00");
        setRepeatingEveryDay(app, 1, note(9, 0), 5);
        assertEquals("2027-01-04 09:00", fires(scheduled().get(1)));
        now("2027-01-30 12:00");
        // The same holds across a month end: Jan 30 plus 4 days is Feb 3, although the second call
        // comes on Feb 1.
        setRepeatingEveryDay(app, 2, note(9, 0), 4);
        now("2027-02-01 12:00");
        setRepeatingEveryDay(app, 2, note(9, 0), 4);
        assertEquals("2027-02-03 09:00", fires(scheduled().get(2)));
    }

    @Test
    public void firedAlarmPostsTheNotificationAndForgetsAOneTimeOne() throws Exception {
        RalnevanResource.getInstance().initialize(app); // as LCMSDK.init does
        now("2027-01-27 12:00");
        // Built with the two-argument setNotification, unlike note(), so that form is covered as
        // well.
        RalnevanLocalNotification once = new RalnevanLocalNotification();
        once.setStartTime(13, 0);
        once.setNotification("Energy", "Your energy is full");
        setOnce(app, 1, once);
        setRepeatingEveryDay(app, 2, note(13, 0, "Daily reward"));
        Map<Integer, ScheduledAlarm> a = scheduled();
        // The daily alarm fires first and the one-time one last; the checks below expect the
        // one-time notification's title and text under notification id 0.
        shadowOf(alarmManager).fireAlarm(a.get(2));
        shadowOf(alarmManager).fireAlarm(a.get(1));
        // Runs the work the fired alarms queued on the main thread, so the notifications are
        // posted before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(0);
        assertNotNull("a channel, without which Android 8 and later show nothing", manager.getNotificationChannel(n.getChannelId()));
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the drawable named ralnevan_icon in the app's own package.
        assertEquals(app.getResources().getIdentifier("ralnevan_icon", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens this activity class.
        assertEquals("com.melteza.android.unity3d.LCMPermissionAskActivity", opens.getComponent().getClassName());
        DBFetcher store = new DBFetcher(app);
        // After firing, the one-time entity is deleted while the daily one is kept for its next
        // repeat.
        assertNull(store.getNotificationByRequestCode(1));
        assertNotNull(store.getNotificationByRequestCode(2));
    }

    @Test
    public void removingCancelsTheAlarmAndTheEntity() throws Exception {
        now("2027-01-27 12:00");
        for (int code = 1; code <= 3; code++) {
            setRepeatingEveryDay(app, code, note(13, 0));
        }
        // The first removal of code 2 reports true; a second finds nothing and reports false.
        assertTrue(removeLocalNotification(app, 2));
        assertFalse(removeLocalNotification(app, 2));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), scheduled().keySet());
        // removeAllNotification returns how many it cleared: the two left, codes 1 and 3.
        assertEquals(2, removeAllNotification(app));
        assertTrue(scheduled().isEmpty());
        assertTrue(new DBFetcher(app).getAllNotifications().isEmpty());
    }

    @Test
    public void bootSetsEveryStoredNotificationAgain() throws Exception {
        now("2027-01-27 12:00");
        setOnce(app, 1, note(13, 0));
        setRepeatingDayOfWeek(app, 2, EVERY_FRIDAY, note(13, 0));
        // Closing the store and cancelling every alarm mimics a device restart: only what was
        // saved in the database survives.
        DBHelper.getInstance(app).close();
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(a.operation); // a restart clears the alarms
        }
        // The boot broadcast must rebuild both alarms from the stored entities; idling the main
        // looper lets the receiver run before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, ScheduledAlarm> a = scheduled();
        // At 12:00 the one-time 13:00 is still ahead and comes back; the Friday weekly returns on
        // Jan 29 with its 7-day interval.
        assertAlarm(a.get(1), "2027-01-27 13:00", 0);
        assertAlarm(a.get(2), "2027-01-29 13:00", 7 * DAY);
    }

    @Test
    public void reRegisteringKeepsOneEntityAndTheFirstStartDate() throws Exception {
        now("2027-01-27 12:00");
        setOnce(app, 1, note(13, 0));
        // Same code again: the entity is replaced, so its text becomes Daily reward and the count
        // stays at two.
        setOnce(app, 1, note(13, 0, "Daily reward"));
        setRepeatingEveryDay(app, 2, note(9, 0), 3);
        now("2027-01-28 12:00");
        // Re-registering code 2 a day later keeps its first start day, 27, so the 3-day delay
        // still ends on Jan 30 rather than Jan 31.
        setRepeatingEveryDay(app, 2, note(9, 0), 3);
        DBFetcher store = new DBFetcher(app);
        assertEquals(2, store.getAllNotifications().size());
        assertEquals("Daily reward", store.getNotificationByRequestCode(1).getText());
        assertEquals(27, store.getNotificationByRequestCode(2).getDay());
        // Each code keeps one alarm: re-registering replaces rather than adds.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals("2027-01-30 09:00", fires(scheduled().get(2)));
    }
}
