/*
 * Tests for the map and alert controls on the home screen of MainActivity. The first test feeds a
 * GPS fix through the shadowed LocationManager and checks the user's own pin, a pin for a nearby
 * user in alert found through GeoFire under locationUsers, and the saved location. It also checks
 * the marker click that opens that alert. Other tests slide the alert control on and off, press
 * the okay button, which is limited to once a minute, and handle location that is switched off.
 * The last two check when the quiz prompt is offered, based on the age of the last score. Api
 * calls are checked through log lines under the tag "ApiServer".
 */
package com.dordaro.securitycare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.activities.AlertActivity;
import com.dordaro.securitycare.activities.MainActivity;
import com.dordaro.securitycare.activities.QuizActivity;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import ng.max.slideview.SlideView;

public class HomeMapFragmentTest extends AppTestBase {

    private void providers(boolean on) {
        // Both the GPS and network providers are set together, so the app sees location as wholly
        // on or off.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static GoogleMap map(MainActivity main) {
        // The callback writes into a one-slot array; idle runs it, and null is returned if the map
        // was never delivered.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static Marker pinAt(GoogleMap map, double lat, double lon) {
        for (Marker marker : map.getMarkers()) {
            // Exact double comparison works here because pins are placed from the same literals
            // the test passes.
            if (marker.getPosition().latitude == lat && marker.getPosition().longitude == lon) {
                return marker;
            }
        }
        return null;
    }

    private static boolean hasLog(String text) {
        return ShadowLog.getLogsForTag("ApiServer").stream().anyMatch(item -> item.msg.contains(text));
    }

    private static void slide(SlideView view) {
        // The down, move and up events share one timestamp; the move and up land at the full
        // width, so the slide runs end to end.
        long now = SystemClock.uptimeMillis();
        float end = view.getWidth();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, end, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, end, y, 0));
        idle();
    }

    @Test
    public void aFixPinsTheUserAndANearbyAlertWhosePinOpensIt() throws Exception {
        signedInUser("+5511912345678", "Ana");
        put("users/near", user("+5511900000001", "Bia", 1, true));
        put("users/far", user("+5511900000002", "Caio", 1, true));
        GeoFire geoFire = new GeoFire(ref("locationUsers"));
        // About 0.15 km from the fix below, so it falls inside the query.
        geoFire.setLocation("near", new GeoLocation(-23.551, -46.634), (key, error) -> { });
        geoFire.setLocation("far", new GeoLocation(-23.6, -46.634), (key, error) -> { }); // 5 km: outside the 1 km query
        idle();
        providers(true);
        MainActivity main = launch();
        GoogleMap map = map(main);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.633);
        fix.setTime(System.currentTimeMillis());
        // A single fix must place the user's pin, start the nearby query and save the location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The nearby pin arrives asynchronously, so the test polls until it appears.
        waitUntil(() -> pinAt(map, -23.551, -46.634) != null);

        Marker own = pinAt(map, -23.55, -46.633);
        assertNotNull(own);
        // Only the user's own pin and the near user's pin exist; the far user gets no pin.
        assertEquals(2, map.getMarkers().size());
        SharedPreferences saved = app.getSharedPreferences("security_care_data_save", Context.MODE_PRIVATE);
        // The fix is saved as strings, "-23.55" and "-46.633", under the LOCATION keys.
        assertEquals("-23.55", saved.getString("LOCATION.LAT", null));
        assertEquals("-46.633", saved.getString("LOCATION.LON", null));

        // A click on the user's own pin is not consumed, while a click on an alert pin is consumed
        // and opens that alert.
        assertFalse(map.clickMarker(own));
        assertTrue(map.clickMarker(pinAt(map, -23.551, -46.634)));
        Intent alert = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The alert is identified by the GeoFire key of its user.
        assertEquals("near", alert.getStringExtra("alert_key"));

        // Once the home section is left, someone arriving nearby gets no pin on its map.
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.drawer_menu_about, 0);
        idle();
        put("users/late", user("+5511900000003", "Duda", 1, true));
        geoFire.setLocation("late", new GeoLocation(-23.5505, -46.634), (key, error) -> { });
        idle();
        // The late arrival adds no third pin.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void slidingRaisesTheAlertAndSlidingAgainClearsIt() {
        String uid = signedInUser("+5511912345678", "Ana");
        put("users/" + uid + "/online", false);
        // Both the stored record and the in-memory current user start offline, so the first slide
        // must set online to true.
        SecurityCare.currentUser.setOnline(false);
        SlideView slider = launch().findViewById(R.id.slideView);
        // A zero width would make the slide move nowhere.
        assertTrue(slider.getWidth() > 0);

        slide(slider);
        // The first slide writes status 1, marks the user online and subscribes to the "warning"
        // topic.
        assertEquals(1, (int) read("users/" + uid + "/status").getValue(Integer.class));
        assertEquals(true, read("users/" + uid + "/online").getValue());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("warning"));

        // The second slide reverses it: status 0 and no "warning" subscription.
        slide(slider);
        assertEquals(0, (int) read("users/" + uid + "/status").getValue(Integer.class));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("warning"));
    }

    private static long okays(String uid) {
        // Counts the api log lines that report this uid as okay.
        return ShadowLog.getLogsForTag("ApiServer").stream().filter(item -> item.msg.contains(uid + ") is okay")).count();
    }

    @Test
    public void okayReachesTheApiAndTellsTheUserAtMostOnceAMinute() throws Exception {
        String uid = signedInUser("+5511912345678", "Ana");
        View okay = launch().findViewById(R.id.fab_okay);
        okay.performClick();
        // The first press reaches the api and toasts that the protectors were notified.
        waitUntil(() -> app.getString(R.string.notified_protectors).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, okays(uid));

        okay.performClick();
        idle();
        // A second press within the minute only shows the delay toast.
        assertEquals(app.getString(R.string.ok_button_delay), ShadowToast.getTextOfLatestToast());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Moving lastOkPush back 60001 ms, one more than a minute, lets the next press through,
        // raising the count to 2.
        preferences.edit().putLong("lastOkPush", preferences.getLong("lastOkPush", 0) - 60001).commit();
        okay.performClick();
        waitUntil(() -> okays(uid) == 2);
    }

    @Test
    public void locationOffAsksForTheSettingsAndACancelReportsGpsOff() throws Exception {
        String uid = signedInUser("+5511912345678", "Ana");
        providers(false);
        MainActivity main = launch();

        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // Request code 500 asks to resolve the location settings; the settings screen is also
        // started.
        assertEquals(500, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A cancel on that request makes the app log that this user has the GPS off.
        shadowOf(main).callOnActivityResult(500, Activity.RESULT_CANCELED, null);
        waitUntil(() -> hasLog(uid + ") has the GPS off"));
    }

    private void lastScoreHoursAgo(String uid, int hours) {
        Map<String, Object> score = new HashMap<>();
        // Hours are turned into milliseconds, so 13 gives a createdAt 46800000 ms in the past.
        score.put("createdAt", System.currentTimeMillis() - hours * 3600_000L);
        score.put("score", 7);
        put("sad/" + uid + "/s1", score);
    }

    @Test
    public void aScoreOver12HoursOldOffersTheQuizAgain() {
        // A score 13 hours old shows the quiz dialog, and its positive button opens QuizActivity.
        lastScoreHoursAgo(signedInUser("+5511912345678", "Ana"), 13);
        providers(true);
        MainActivity main = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(QuizActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecentScoreOffersNoQuiz() {
        // A score 12 hours old shows no dialog at all.
        lastScoreHoursAgo(signedInUser("+5511912345678", "Ana"), 12);
        providers(true);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
