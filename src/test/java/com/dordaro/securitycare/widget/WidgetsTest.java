/*
 * Checks both home-screen widget providers by calling onReceive directly with update and click
 * intents and reading the views Robolectric keeps for each widget id. Both providers share one
 * scenario. The label offers to raise the alert in standby and to deactivate it while the user is
 * in alert. A tap flips status and online in the database. A status change made elsewhere redraws
 * the widget through one update addressed by provider, which the Launcher shadow routes to the
 * placed widget.
 */
package com.dordaro.securitycare.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.SplashActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetsTest.Launcher.class)
public class WidgetsTest extends AppTestBase {

    /** Robolectric drops updates addressed by provider; a launcher applies them to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Counts provider-addressed updates so the scenario can assert that one database change
         * caused exactly one redraw; being static, it is reset before that check.
         */
        static int updates;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updates++;
            // Forwards to the per-id overload for each id registered for that provider, which
            // Robolectric applies to the stored views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Places the widget as a launcher does for a signed-in user with no status yet, checks it is
     * drawn in standby, then in alert once the user is stored in alert and offline and the widget
     * updates again, taps it twice (clear, raise), then changes the status elsewhere.
     */
    private void togglesAndFollowsTheStatus(AppWidgetProvider provider, int layout, int textId, String click, int tapId) {
        String uid = signIn("+5511912345678");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider.getClass());
        info.initialLayout = layout;
        // Any id works; 7 is registered with the provider's class and layout so that updates for
        // it are drawn.
        int id = 7;
        widgets.putWidgetInfo(id, info);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // The update intent lists only this id, as a launcher sends after placing the widget.
        provider.onReceive(app, update);
        idle();
        // With no status yet the user counts as standby, so the label offers to raise the alert.
        assertEquals(app.getString(R.string.alert), text(widgets, id, textId));
        put("users/" + uid, user("+5511912345678", "Ana", 1, false));
        provider.onReceive(app, update);
        idle();
        assertEquals(app.getString(R.string.deactivate), text(widgets, id, textId));

        // Each tap toggles. From alert it sets status 0 and online false; from standby it sets
        // status 1 and online true, in both the database and the online preference.
        provider.onReceive(app, new Intent(click));
        idle();
        assertEquals(0, (int) read("users/" + uid + "/status").getValue(Integer.class));
        assertEquals(false, read("users/" + uid + "/online").getValue(Boolean.class));
        assertEquals(app.getString(R.string.alert), text(widgets, id, textId));

        provider.onReceive(app, new Intent(click));
        idle();
        assertEquals(1, (int) read("users/" + uid + "/status").getValue(Integer.class));
        assertEquals(true, read("users/" + uid + "/online").getValue(Boolean.class));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("online", false));
        assertEquals(app.getString(R.string.deactivate), text(widgets, id, textId));

        // Reset just before the outside write so the count covers only the redraw that write
        // causes.
        Launcher.updates = 0;
        put("users/" + uid + "/status", 0);
        // A status write made outside the widget redraws it to standby through exactly one
        // provider-addressed update.
        assertEquals(app.getString(R.string.alert), text(widgets, id, textId));
        assertEquals(1, Launcher.updates);

        // As after a restart: no listener, the flag false, the alert raised meanwhile; a tap
        // clears it, and the view the launcher rebuilds from the tap's update still takes taps.
        FirebaseDatabase.reset();
        put("users/" + uid, user("+5511912345678", "Ana", 1, false));
        provider.onReceive(app, new Intent(click));
        idle();
        assertEquals(0, (int) read("users/" + uid + "/status").getValue(Integer.class));
        // Rebuilding the view from the last RemoteViews checks that the update sent after the tap
        // still sets a click handler on the tap target.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertTrue(widgets.getViewFor(id).findViewById(tapId).hasOnClickListeners());
    }

    private static String text(ShadowAppWidgetManager widgets, int id, int textId) {
        return ((TextView) widgets.getViewFor(id).findViewById(textId)).getText().toString();
    }

    @Test
    public void theWideWidgetTogglesTheStatusAndRedrawsOnChange() {
        // The wide widget shows its label in widget_alert and takes taps on the whole layout.
        togglesAndFollowsTheStatus(new SecurityCareWidgetProvider(), R.layout.widget_layout,
                R.id.widget_alert, "alertButtonClickedWidget", R.id.widget_layout);
    }

    @Test
    public void theSquareWidgetTogglesTheStatusAndRedrawsOnChange() {
        // The square widget's button is both the label and the tap target.
        togglesAndFollowsTheStatus(new SecurityCareSquareWidgetProvider(), R.layout.widget_layout_square,
                R.id.widget_square_button, "alertButtonClickedWidgetSquare", R.id.widget_square_button);
    }

    @Test
    public void theSquareWidgetsBodyOpensTheApp() {
        // The square widget's body intent opens SplashActivity instead of changing the status.
        new SecurityCareSquareWidgetProvider().onReceive(app, new Intent("securityButtonClickedWidgetSquare"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
