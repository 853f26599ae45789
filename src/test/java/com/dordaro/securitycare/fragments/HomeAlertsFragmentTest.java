/*
 * Tests for the alerts tab of the main screen and for AlertAdapter's ordering. The tab lists the
 * protected users, read from the database, with those in alert first. It also lists only those
 * entries in the static SecurityCare.nearbyUsers map whose status is in alert, and shows how many
 * nearby users there are. The first test checks rows and text, then that overlapping database
 * changes leave no duplicate rows. It also checks that leaving for another drawer section stops
 * the list from following changes.
 */
package com.dordaro.securitycare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.activities.MainActivity;
import com.dordaro.securitycare.adapters.AlertAdapter;
import com.dordaro.securitycare.classes.Alert;
import com.dordaro.securitycare.classes.User;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HomeAlertsFragmentTest extends AppTestBase {

    /**
     * Builds a User only in memory, for the static nearbyUsers map; nothing is written to the
     * database.
     */
    private static User nearby(String id, String name, int status) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setStatus(status);
        return user;
    }

    /** Each shown row as "name: status". */
    private static List<String> rows(RecyclerView list, int nameId, int statusId) {
        // Only rows laid out as children are read, so rows off screen would be missing; hence the
        // tall screen qualifier on the test.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, nameId) + ": " + text(row, statusId));
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    public void theAlertsTabListsProtectedUsersInAlertFirstAndNearbyUsersInAlert() {
        String uid = signedInUser("+5511912345678", "Ana");
        put("users/p1", user("+5511900000001", "Bia", 0, true));
        put("users/p2", user("+5511900000002", "Caio", 1, true));
        // A record without a status is listed by phone number instead of name, as not activated,
        // after all users that have a status.
        Map<String, Object> inactive = user("+5511900000003", "Duda", 0, true);
        inactive.remove("status");
        put("users/p3", inactive);
        put("users/p4", user("+5511900000004", "Gil", 0, true));
        for (String phone : new String[]{"+5511900000001", "+5511900000002", "+5511900000003", "+5511900000004"}) {
            // Protected users are linked by phone number under users/<uid>/protected.
            put("users/" + uid + "/protected/" + phone, true);
        }
        // Eva has status 1 and is shown; Fabio has status 0 and is only counted.
        SecurityCare.nearbyUsers.put("n1", nearby("n1", "Eva", 1));
        SecurityCare.nearbyUsers.put("n2", nearby("n2", "Fabio", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) main.findViewById(R.id.vp_home)).setCurrentItem(1);
        idle();

        String inAlert = app.getString(R.string.in_alert);
        // Caio (status 1) comes first, then Bia and Gil (status 0) in the order they were added,
        // then the record with no status.
        assertEquals(Arrays.asList("Caio: " + inAlert, "Bia: " + app.getString(R.string.safe), "Gil: " + app.getString(R.string.safe),
                "+5511900000003: " + app.getString(R.string.not_activated)),
                rows(main.findViewById(R.id.rv_alerts), R.id.alert_name, R.id.alert_message));
        assertEquals(Arrays.asList("Eva: " + inAlert), rows(main.findViewById(R.id.rv_nearby), R.id.alert_user, R.id.alert_text));
        // The count uses both nearby users, "2", though only Eva is listed.
        assertEquals(app.getString(R.string.plural_users_nearby, "2"),
                ((TextView) main.findViewById(R.id.tv_nearby_users)).getText().toString());

        RecyclerView alerts = main.findViewById(R.id.rv_alerts);
        ref("alerts/a1").setValue(true); // a second change while the first reload is pending
        ref("alerts/a2").setValue(true);
        idle();
        // After two changes close together, the list still has 4 rows, not a doubled set.
        assertEquals(4, alerts.getAdapter().getItemCount());

        RecyclerView.Adapter<?> shown = alerts.getAdapter();
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.drawer_menu_about, 0);
        idle();
        put("alerts/a3", true);
        assertSame(shown, alerts.getAdapter());
    }

    @Test
    public void alertsAreSortedInPlaceByStatusHighestFirstKeepingTheOrderOfEquals() {
        ArrayList<Alert> alerts = new ArrayList<>(Arrays.asList(new Alert("a", "A", 0), new Alert("b", "B", -1),
                new Alert("c", "C", 1), new Alert("d", "D", 0)));
        // The adapter itself is discarded; the test only checks that building it reordered the
        // list passed in.
        new AlertAdapter(app, alerts);
        StringBuilder keys = new StringBuilder();
        for (Alert alert : alerts) {
            keys.append(alert.getKey());
        }
        assertEquals("cadb", keys.toString());
    }
}
