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
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Places the widget as a launcher does for a signed-in user in alert and offline, checks
     * it is drawn in alert, taps it twice (clear, raise), then changes the status elsewhere.
     */
    private void togglesAndFollowsTheStatus(AppWidgetProvider provider, int layout, int textId, String click) {
        String uid = signIn("+5511912345678");
        put("users/" + uid, user("+5511912345678", "Ana", 1, false));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider.getClass());
        info.initialLayout = layout;
        int id = 7;
        widgets.putWidgetInfo(id, info);
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        assertEquals(app.getString(R.string.deactivate), text(widgets, id, textId));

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

        put("users/" + uid + "/status", 0);
        assertEquals(app.getString(R.string.alert), text(widgets, id, textId));
    }

    private static String text(ShadowAppWidgetManager widgets, int id, int textId) {
        return ((TextView) widgets.getViewFor(id).findViewById(textId)).getText().toString();
    }

    @Test
    public void theWideWidgetTogglesTheStatusAndRedrawsOnChange() {
        togglesAndFollowsTheStatus(new SecurityCareWidgetProvider(), R.layout.widget_layout,
                R.id.widget_alert, "alertButtonClickedWidget");
    }

    @Test
    public void theSquareWidgetTogglesTheStatusAndRedrawsOnChange() {
        togglesAndFollowsTheStatus(new SecurityCareSquareWidgetProvider(), R.layout.widget_layout_square,
                R.id.widget_square_button, "alertButtonClickedWidgetSquare");
    }

    @Test
    public void theSquareWidgetsBodyOpensTheApp() {
        new SecurityCareSquareWidgetProvider().onReceive(app, new Intent("securityButtonClickedWidgetSquare"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
