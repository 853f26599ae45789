/*
 * Exercises the two location services for a signed-in user. LocationService runs in the foreground
 * and uploads fixes under locationUsers/<uid>. SaveDataService takes one fix, stores it locally,
 * uploads it and stops itself. Each test first sets the online preference and the GPS provider
 * state, then creates the service and feeds fixes through the shadow location manager. Time rules
 * are checked by moving Robolectric's clock past the request interval and by rewinding the
 * wall-clock times saved in SharedPreferences.
 */
package com.dordaro.securitycare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class ServicesTest extends AppTestBase {

    private ShadowLocationManager locations(boolean gpsOn) {
        // Only GPS can be enabled; the network provider is always off, so every fix in these tests
        // arrives through simulateLocation on GPS.
        ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return shadow;
    }

    private void online(boolean online) {
        // commit, not apply, so the flag is written before the service is created and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("online", online).commit();
    }

    private static void fix(ShadowLocationManager shadow, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both timestamps come from the current clocks, so each fix is as recent as the clock the
        // test has advanced to.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow.simulateLocation(location);
        idle();
    }

    private static Double latitude(String uid) {
        // The first element of the stored l list holds the latitude; null when nothing was
        // uploaded for this user.
        return read("locationUsers/" + uid + "/l/0").getValue(Double.class);
    }

    @Test
    public void locationServiceWritesAnOnlineUsersFixAtMostOnceAMinute() {
        String uid = signIn("+5511912345678");
        online(true);
        ShadowLocationManager gps = locations(true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // 101 is the id of the service's foreground notification.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        fix(gps, -23.5, -46.6);
        assertEquals(-23.5, latitude(uid), 1e-9);
        // The first upload writes a g value next to l.
        assertNotNull(read("locationUsers/" + uid + "/g").getValue(String.class));

        // Past the 30 s request interval, so the fix reaches the service, but within the minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        fix(gps, -22.9, -43.2);
        // Still the first latitude: a second fix within a minute of the last upload is not
        // written.
        assertEquals(-23.5, latitude(uid), 1e-9);

        // A minute after the first upload (the wall clock does not follow Robolectric's clock).
        SharedPreferences saved = app.getSharedPreferences("security_care_data_save", Context.MODE_PRIVATE);
        // Rewinds the saved upload time by 61000 ms, e.g. a stored T becomes T - 61000, so over a
        // minute has passed by the wall clock; the key must already hold a number, which the first
        // upload wrote.
        saved.edit().putString("LOCATION.TIME", String.valueOf(Long.parseLong(saved.getString("LOCATION.TIME", "")) - 61000)).commit();
        // Another 40 s clears the request interval again, so the third fix reaches the service.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        fix(gps, -22.9, -43.2);
        assertEquals(-22.9, latitude(uid), 1e-9);
    }

    @Test
    public void locationServiceWritesNothingOfflineUntilAK12CodeForcesOnline() {
        String uid = signedInUser("+5511912345678", "Ana");
        online(false);
        ShadowLocationManager gps = locations(true);
        // With the flag false, the fix below is not uploaded.
        Robolectric.buildService(LocationService.class).create();
        fix(gps, -23.5, -46.6);
        assertNull(latitude(uid));

        // A K12 activation code with online false is the state in which starting MainActivity
        // turns the user online, as the write below shows.
        SecurityCare.currentUser.setActivationCode("escuelak12");
        SecurityCare.currentUser.setOnline(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Moves past the request interval so the new fix reaches the still-running service.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        fix(gps, -22.9, -43.2);
        assertEquals(-22.9, latitude(uid), 1e-9);
    }

    @Test
    public void saveDataStoresAndUploadsOneFixThenStops() {
        String uid = signedInUser("+5511912345678", "Ana");
        online(true);
        ShadowLocationManager gps = locations(true);
        SaveDataService service = Robolectric.buildService(SaveDataService.class).create().get();
        fix(gps, -23.5, -46.6);
        // The latitude is kept as a String in the security_care_data_save preferences, e.g. -23.5
        // is stored as "-23.5".
        assertEquals("-23.5", app.getSharedPreferences("security_care_data_save", Context.MODE_PRIVATE).getString("LOCATION.LAT", null));
        // lastLocationUpdate must hold a real millisecond time; any value above 1000 passes.
        assertTrue(read("users/" + uid + "/lastLocationUpdate").getValue(Long.class) > 1000L);
        assertEquals(-23.5, latitude(uid), 1e-9);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void saveDataStopsAfterAnOfflineFix() {
        signedInUser("+5511912345678", "Ana");
        online(false);
        ShadowLocationManager gps = locations(true);
        SaveDataService service = Robolectric.buildService(SaveDataService.class).create().get();
        fix(gps, -23.5, -46.6);
        // Offline, the service still stops after its single fix.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void saveDataWarnsOfLocationOffAtMostOnceADay() throws InterruptedException {
        signedInUser("+5511912345678", "Ana");
        locations(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        SaveDataService service = Robolectric.buildService(SaveDataService.class).create().get();
        // With GPS off, the service stops at once and posts notification 102 with the GPS-error
        // text.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.gps_connection_error),
                notifications.getNotification(102).extras.getCharSequence("android.text").toString());
        // The server answers notify_gps_off on its own threads, so the test waits for the log line
        // instead of only idling.
        waitUntil(() -> gpsOffNotices() == 1);

        manager.cancelAll();
        // A second start within the same day posts no notification, which cancelAll would
        // otherwise have left visible.
        Robolectric.buildService(SaveDataService.class).create();
        assertNull(notifications.getNotification(102));

        // A day later (the wall clock does not follow Robolectric's clock).
        SharedPreferences sent = app.getSharedPreferences("DATA_SAVE", Context.MODE_PRIVATE);
        // Rewinds the saved warning time by 86400001 ms, one day plus 1 ms, so the next start
        // counts as a new day.
        sent.edit().putLong("milis", sent.getLong("milis", 0) - 86400001L).commit();
        Robolectric.buildService(SaveDataService.class).create();
        assertNotNull(notifications.getNotification(102));
        waitUntil(() -> gpsOffNotices() >= 2);
        // The pause and idle give any extra notice time to arrive, so a count of exactly 2 shows
        // each qualifying start sent one.
        Thread.sleep(300);
        idle();
        assertEquals(2, gpsOffNotices());
    }

    private static long gpsOffNotices() {
        // notifyProtectors logs one such line per protector, or a single line when there are none,
        // so this count equals the requests only for a user with at most one protector.
        return ShadowLog.getLogsForTag("ApiServer").stream().filter(l -> l.msg.contains("has the GPS off")).count();
    }
}
