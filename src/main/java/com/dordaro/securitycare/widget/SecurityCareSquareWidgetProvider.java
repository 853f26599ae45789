/*
 * Drives a home-screen widget with an alert button inside a tappable layout and keeps it in step
 * with the user's status node in the database. onUpdate registers one long-lived listener on that
 * node, which redraws instances using the square layout in standby or alert. A button tap comes
 * back as a broadcast to this class; onReceive reads the status once and writes the opposite
 * value, also marking the user online when alert turns on. A tap on the surrounding layout opens
 * SplashActivity. The static fields carry the listener and flag between calls within one process.
 */
package com.dordaro.securitycare.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.SplashActivity;
import com.dordaro.securitycare.classes.Error;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.android.device.DeviceName;

public class SecurityCareSquareWidgetProvider extends AppWidgetProvider {

    /**
     * Actions of the broadcasts this widget sends to itself; onReceive matches them exactly, and
     * these values differ from the other widget provider's action string.
     */
    private static final String ALERT_BUTTON_CLICK = "alertButtonClickedWidgetSquare";
    private static final String SECURITY_BUTTON_CLICK = "securityButtonClickedWidgetSquare";
    /**
     * Static and process-wide, so it resets to false when the process is recreated, until
     * onDataChange or a tap sets it from the database again.
     */
    private static boolean isInAlert = false;
    /**
     * Both are assigned together and stay null until the first onUpdate with a signed-in user;
     * they let the next onUpdate remove the listener it added.
     */
    private static DatabaseReference statusRef;
    private static ValueEventListener statusListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes standard widget broadcasts, such as updates, to onUpdate; the
        // custom actions are handled by the checks below.
        super.onReceive(context, intent);
        // Exceptions thrown while setting up are logged below, but anything thrown later inside
        // the asynchronous callbacks is outside this try block.
        try {
            if (ALERT_BUTTON_CLICK.equals(intent.getAction())) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Created once and captured by the one-shot listener, which fills it in when the
                // status arrives.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_square);
                // Updating by ComponentName replaces the views on all instances of this provider
                // at once.
                ComponentName widget = new ComponentName(context, SecurityCareSquareWidgetProvider.class);

                String statusPath = "users/" + FireUtils.getUID() + "/status";
                // Toggles from the stored status, read here because the local flag is false in a
                // new process until a listener reports; 0 means standby and 1 means alert, the same
                // values onDataChange reads.
                FireUtils.getDatabaseRef().child(statusPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Integer alertStatus = dataSnapshot.getValue(Integer.class);
                        // Same reading as onUpdate: null or 0 counts as standby, and any other
                        // number as alert.
                        isInAlert = alertStatus != null && alertStatus != 0;
                        if (isInAlert){
                            isInAlert = false;
                            views.setInt(R.id.widget_square_layout, "setBackgroundResource", R.drawable.background_widget_square);
                            views.setTextViewText(R.id.widget_square_button, context.getResources().getString(R.string.alert));
                            // If onUpdate's listener is registered, this write fires it too, and
                            // the widgets are redrawn a second time from the new value.
                            FireUtils.getDatabaseRef().child(statusPath).setValue(0);
                        } else{
                            isInAlert = true;
                            // Turning alert on marks the user online in two places: the default
                            // SharedPreferences key "online" and users/<uid>/online.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("online", true).apply();
                            FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID() + "/online").setValue(true);


                            views.setInt(R.id.widget_square_layout, "setBackgroundResource", R.drawable.background_widget_square_alert);
                            views.setTextViewText(R.id.widget_square_button, context.getResources().getString(R.string.deactivate));
                            FireUtils.getDatabaseRef().child(statusPath).setValue(1);
                        }
                        // A full update replaces the views drawn before, so the taps go with them.
                        views.setOnClickPendingIntent(R.id.widget_square_button, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, 0));
                        views.setOnClickPendingIntent(R.id.widget_square_layout, getPendingSelfIntent(context, SECURITY_BUTTON_CLICK, 0));
                        manager.updateAppWidget(widget, views);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A failed read is only printed, so the widget keeps its current look and
                        // no status is written.
                        databaseError.toException().printStackTrace();
                    }
                });

            } else if (SECURITY_BUTTON_CLICK.equals(intent.getAction())){
                Intent startActivityIntent = new Intent(context, SplashActivity.class);
                // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startActivityIntent);

            }
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareSquareWidgetProvider.java:onReceive");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            // Pushes the Error record under a new unique key in the errors node, with the user,
            // device model, method, message and time.
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //Checks if there is a signed in user
        if (FireUtils.getAuth().getCurrentUser() != null) {

            String statusPath = "users/" + FireUtils.getUID() + "/status";
            // The listener stays registered and fires once now and again on every change, so
            // status set elsewhere also redraws the widget; it replaces the previous update's one.
            if (statusListener != null) {
                // statusRef is set whenever statusListener is, so removing the listener here
                // cannot hit a null reference.
                statusRef.removeEventListener(statusListener);
            }
            statusRef = FireUtils.getDatabaseRef().child(statusPath);
            // addValueEventListener returns the same listener, which is kept so it can be removed
            // later.
            statusListener = statusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Integer alertStatus = dataSnapshot.getValue(Integer.class);

                    // Loops over all current instances of this provider, not only the appWidgetIds
                    // argument, because the listener keeps firing after this call returns.
                    for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context,
                            SecurityCareSquareWidgetProvider.class))) {

                        // Only instances declared with the square layout are redrawn.
                        if (appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout == R.layout.widget_layout_square) {
                            // A missing status is standby; any non-zero status is treated as alert.
                            if (alertStatus == null || alertStatus == 0) {
                                isInAlert = false;
                                widgetInStandby(context, appWidgetManager, appWidgetId);
                            } else {
                                isInAlert = true;
                                widgetInAlert(context, appWidgetManager, appWidgetId);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });
        }
    }

    /**
     * Draws standby: plain background and the alert label, then rebinds both taps. appWidgetId
     * sets only the request code, because the update targets the whole provider; with several
     * instances, each loop pass redraws all of them.
     */
    private void widgetInStandby(Context context, AppWidgetManager manager, int appWidgetId){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_square);
            ComponentName widget = new ComponentName(context, SecurityCareSquareWidgetProvider.class);


            views.setInt(R.id.widget_square_layout, "setBackgroundResource", R.drawable.background_widget_square);

            views.setOnClickPendingIntent(R.id.widget_square_button, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, appWidgetId));
            views.setOnClickPendingIntent(R.id.widget_square_layout, getPendingSelfIntent(context, SECURITY_BUTTON_CLICK, appWidgetId));
            views.setTextViewText(R.id.widget_square_button, context.getResources().getString(R.string.alert));

            manager.updateAppWidget(widget, views);
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareSquareWidgetProvider.java:widgetInStandby");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    /**
     * Mirror of widgetInStandby with the alert background and the deactivate label; the same
     * whole-provider update applies.
     */
    private void widgetInAlert(Context context, AppWidgetManager manager, int appWidgetId){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_square);
            ComponentName widget = new ComponentName(context, SecurityCareSquareWidgetProvider.class);

            views.setInt(R.id.widget_square_layout, "setBackgroundResource", R.drawable.background_widget_square_alert);

            views.setOnClickPendingIntent(R.id.widget_square_button, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, appWidgetId));
            views.setOnClickPendingIntent(R.id.widget_square_layout, getPendingSelfIntent(context, SECURITY_BUTTON_CLICK, appWidgetId));
            views.setTextViewText(R.id.widget_square_button, context.getResources().getString(R.string.deactivate));

            manager.updateAppWidget(widget, views);
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareSquareWidgetProvider.java:widgetInAlert");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    /**
     * Builds a broadcast aimed back at this same class with the given action. FLAG_UPDATE_CURRENT
     * reuses an existing matching PendingIntent, meaning the same action, class and request code,
     * and replaces its extras.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);

        return  PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
