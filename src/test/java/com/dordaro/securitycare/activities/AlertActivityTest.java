/*
 * Robolectric tests of the screen that shows one watched user, opened with alert_key w1.
 * openAlertScreen stores the user record and its location, sets the single address every Geocoder
 * returns, builds the activity and drains the main looper; openAlert only unwraps the controller.
 * The tests read the shown views, click buttons, and check the started intents, toasts, dialogs
 * and the ApiServer log lines that carry the user's token.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.ShadowAnyGeocoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Config(shadows = ShadowAnyGeocoder.class)
public class AlertActivityTest extends AppTestBase {

    /**
     * Opens the detail of user w1, located in São Paulo. Without a device token the screen sends no
     * refresh, so only the refresh test gives one.
     */
    private AlertActivity openAlert(String phone, int status, String token) {
        return openAlertScreen(phone, status, token).get();
    }

    /**
     * tokenId is written even when null, and the location carries both the g and l keys. The
     * address answer is set before the activity is built, so any lookup the screen makes finds it.
     */
    private ActivityController<AlertActivity> openAlertScreen(String phone, int status, String token) {
        Map<String, Object> watched = user(phone, "Bia", status, true);
        watched.put("tokenId", token);
        put("users/w1", watched);
        Map<String, Object> location = new HashMap<>();
        location.put("g", "6gyf4bf8m");
        location.put("l", Arrays.asList(-23.56, -46.65));
        put("locationUsers/w1", location);
        ShadowAnyGeocoder.answer("Av. Paulista, 1000", -23.56, -46.65);
        ActivityController<AlertActivity> alert = Robolectric.buildActivity(AlertActivity.class,
                new Intent(app, AlertActivity.class).putExtra("alert_key", "w1")).setup();
        // idle() runs whatever setup left queued on the main looper, so the views are filled
        // before the caller reads them.
        idle();
        return alert;
    }

    private static String text(AlertActivity alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    /**
     * Counts ApiServer log lines that mention tok-w1, that is, the refresh requests sent for this
     * user.
     */
    private static long updateRequests() {
        return ShadowLog.getLogsForTag("ApiServer").stream().filter(log -> log.msg.contains("tok-w1")).count();
    }

    @Test
    public void showsTheWatchedUser() {
        AlertActivity alert = openAlert("+5511912345678", 0, null);
        assertEquals("Bia", text(alert, R.id.tv_alert_name));
        // Status 0 reads as safe, and a stored Brazilian number is formatted: +5511912345678 is
        // shown as +55 (11) 91234-5678.
        assertEquals("+55 (11) 91234-5678", text(alert, R.id.tv_alert_phone));
        assertEquals(app.getString(R.string.safe), text(alert, R.id.tv_alert_status));
        assertEquals("Av. Paulista, 1000", text(alert, R.id.tv_alert_address));
    }

    @Test
    public void aUserWithNoLocationYetOpensAndNavigationWaitsForIt() {
        // Only the user record is stored, with no lastLocationUpdate, no locationUsers entry and
        // no address answer, so the screen opens with nothing to navigate to.
        Map<String, Object> watched = user("+5511912345678", "Bia", 0, true);
        watched.remove("lastLocationUpdate");
        put("users/w1", watched);
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class,
                new Intent(app, AlertActivity.class).putExtra("alert_key", "w1")).setup().get();
        idle();
        alert.findViewById(R.id.fab_maps).performClick();
        alert.findViewById(R.id.fab_waze).performClick();
        // Neither navigation button may start an activity while the location is unknown.
        assertNull(shadowOf(alert).getNextStartedActivity());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheUser() {
        ActivityController<AlertActivity> alert = openAlertScreen("+5511912345678", 0, null);
        // Once the screen is destroyed, a status change to 1 must not reach it, so it still reads
        // safe.
        alert.pause().stop().destroy();
        put("users/w1/status", 1);
        assertEquals(app.getString(R.string.safe), text(alert.get(), R.id.tv_alert_status));
    }

    @Test
    public void aNumberFromElsewhereIsShownAsStored() {
        // A number from outside Brazil is not reformatted.
        assertEquals("+14155550100", text(openAlert("+14155550100", 0, null), R.id.tv_alert_phone));
    }

    @Test
    public void refreshReachesTheApiAndAnUnansweredOneShowsTheOfflineBanner() throws InterruptedException {
        AlertActivity alert = openAlert("+5511912345678", 0, "tok-w1");
        View offline = alert.findViewById(R.id.rl_alert_offline);
        // The first location snapshot asks once; 15 s after the answer no new lastLocationUpdate came.
        waitUntil(() -> updateRequests() == 1);
        // Each poll advances the main looper's clock by 15 s, so the banner's delay elapses
        // without real waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return offline.getVisibility() == View.VISIBLE;
        });
        put("users/w1/lastLocationUpdate", 2000L);
        assertEquals(View.GONE, offline.getVisibility());

        // The location moves first; the refresh tap then shows the progress bar and must send
        // exactly one more request.
        put("locationUsers/w1/l", Arrays.asList(-23.57, -46.66));
        alert.findViewById(R.id.iv_alert_refresh).performClick();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.pb_alert_refresh).getVisibility());
        waitUntil(() -> updateRequests() == 2);
        // The pause and the final idle give any extra request time to be logged, so the check for
        // 2 would catch a duplicate.
        Thread.sleep(200);
        idle();
        assertEquals(2, updateRequests());
    }

    @Test
    public void thePhoneOffersCallWhatsAppAndSmsOnceCallingIsAllowed() {
        AlertActivity alert = openAlert("+5511912345678", 0, null);
        alert.findViewById(R.id.tv_alert_phone).performClick();
        // Tapping the phone asks for CALL_PHONE with request code 201. The test feeds the answers
        // itself through onRequestPermissionsResult: denial gives a toast and no dialog, and a
        // grant opens the choice dialog whose item 0 dials.
        assertEquals(201, shadowOf(alert).getLastRequestedPermission().requestCode);
        alert.onRequestPermissionsResult(201, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.call_permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        alert.onRequestPermissionsResult(201, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent dial = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+5511912345678", dial.getDataString());
        // WhatsApp takes the shown number without its separators.
        alert.onRequestPermissionsResult(201, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("https://api.whatsapp.com/send?phone=5511912345678",
                shadowOf(alert).getNextStartedActivity().getDataString());
    }

    @Test
    public void callPoliceDialsTheNumberOfTheNetworkCountry() {
        AlertActivity alert = openAlert("+5511912345678", 1, null);
        assertEquals(app.getString(R.string.in_alert), text(alert, R.id.tv_alert_status));
        assertEquals(View.GONE, alert.findViewById(R.id.bt_alert).getVisibility());
        // The network country is set after setup and before the tap, and br must give tel:190.
        shadowOf((TelephonyManager) alert.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("br");
        View call = alert.findViewById(R.id.bt_alert_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        idle();
        Intent dial = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:190", dial.getDataString());
    }

    @Test
    public void theSchedulesButtonOpensTheUsersSchedules() {
        View button = openAlert("+5511912345678", 0, null).findViewById(R.id.bt_alert);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The intent is read from the application's shadow rather than the activity's; it carries
        // the same alert_key w1.
        Intent schedules = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedules.getComponent().getClassName());
        assertEquals("w1", schedules.getStringExtra("alert_key"));
    }
}
