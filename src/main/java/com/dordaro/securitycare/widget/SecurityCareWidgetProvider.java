/*
 * Keeps a one-button home-screen widget in step with the user's status node in the database. The
 * whole layout is the tap target. onUpdate registers a long-lived listener that redraws instances
 * using this layout in standby or alert. A tap returns as a broadcast to this class, and onReceive
 * reads the status once and writes the opposite value, marking the user online when alert starts.
 * The static fields keep the listener and flag between calls within the same process.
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
import com.dordaro.securitycare.classes.Error;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.android.device.DeviceName;

public class SecurityCareWidgetProvider extends AppWidgetProvider {

    /**
     * The only action handled here; it must match the action set in getPendingSelfIntent calls, or
     * taps are ignored.
     */
    private static final String ALERT_BUTTON_CLICK = "alertButtonClickedWidget";
    /**
     * Process-wide, so it is false again after the process restarts, until a listener callback
     * sets it.
     */
    private static boolean isInAlert = false;
    /**
     * Set together with statusListener on each signed-in onUpdate, so the previous listener can be
     * removed.
     */
    private static DatabaseReference statusRef;
    private static ValueEventListener statusListener;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch standard widget broadcasts to onUpdate before the custom
        // action is checked.
        super.onReceive(context, intent);
        // Only synchronous errors are caught here; failures inside the listener callback happen
        // later, outside this block.
        try {
            if (ALERT_BUTTON_CLICK.equals(intent.getAction())) {

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Captured by the one-shot listener and filled in once the stored status is read.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                // The update below uses this ComponentName, so all instances of this provider
                // receive the same views.
                ComponentName widget = new ComponentName(context, SecurityCareWidgetProvider.class);

                String statusPath = "users/" + FireUtils.getUID() + "/status";
                // Toggles from the stored status, read here because the local flag is false in a
                // new process until a listener reports; 0 means standby and 1 means alert,
                // matching the values onDataChange reads.
                FireUtils.getDatabaseRef().child(statusPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Integer alertStatus = dataSnapshot.getValue(Integer.class);
                        // Null or 0 reads as standby and any other value as alert, the same rule
                        // onUpdate uses.
                        isInAlert = alertStatus != null && alertStatus != 0;
                        if (isInAlert) {
                            isInAlert = false;
                            views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background_widget);
                            views.setTextViewText(R.id.widget_alert, context.getResources().getString(R.string.alert));
                            // When onUpdate's listener is active, this write also fires it, so
                            // every matching instance is redrawn from the new value.
                            FireUtils.getDatabaseRef().child(statusPath).setValue(0);
                        } else{
                            isInAlert = true;
                            // Starting an alert records the user as online locally under the
                            // "online" preference key and remotely at users/<uid>/online.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("online", true).apply();
                            FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID() + "/online").setValue(true);


                            views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background_widget_alert);
                            views.setTextViewText(R.id.widget_alert, context.getResources().getString(R.string.deactivate));
                            FireUtils.getDatabaseRef().child(statusPath).setValue(1);

                        }
                        // A full update replaces the views drawn before, so the tap goes with them.
                        views.setOnClickPendingIntent(R.id.widget_layout, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, 0));
                        manager.updateAppWidget(widget, views);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // The error is only printed; neither the views nor the status change.
                        databaseError.toException().printStackTrace();
                    }
                });

            }
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareWidgetProvider.java:onReceive");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            // Adds the Error record under a new pushed key in the errors node, holding the user,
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
            // Stays registered after onUpdate returns and fires again on every status change,
            // replacing the previous update's listener.
            if (statusListener != null) {
                // Safe from null because statusRef is always assigned before statusListener is.
                statusRef.removeEventListener(statusListener);
            }
            statusRef = FireUtils.getDatabaseRef().child(statusPath);
            // The returned listener is the same object passed in and is stored for removal on the
            // next update.
            statusListener = statusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Integer alertStatus = dataSnapshot.getValue(Integer.class);

                    // Covers all instances of this provider rather than just the ids passed in,
                    // since this callback runs long after onUpdate returns.
                    for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context,
                            SecurityCareWidgetProvider.class))) {

                        // Instances whose declared initial layout is not widget_layout are
                        // skipped.
                        if (appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout == R.layout.widget_layout) {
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
     * Draws standby: plain background and the alert label, then binds the layout tap. The widget
     * ID is used only as the request code, and the update goes to all instances together.
     */
    private void widgetInStandby(Context context, AppWidgetManager manager, int appWidgetId){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            ComponentName widget = new ComponentName(context, SecurityCareWidgetProvider.class);


            views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background_widget);
            views.setTextViewText(R.id.widget_alert, context.getResources().getString(R.string.alert));
            views.setOnClickPendingIntent(R.id.widget_layout, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, appWidgetId));

            manager.updateAppWidget(widget, views);
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareWidgetProvider.java:widgetInStandby");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    /**
     * Same as widgetInStandby but with the alert background and the deactivate label.
     */
    private void widgetInAlert(Context context, AppWidgetManager manager, int appWidgetId){
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            ComponentName widget = new ComponentName(context, SecurityCareWidgetProvider.class);

            views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background_widget_alert);
            views.setTextViewText(R.id.widget_alert, context.getResources().getString(R.string.deactivate));
            views.setOnClickPendingIntent(R.id.widget_layout, getPendingSelfIntent(context, ALERT_BUTTON_CLICK, appWidgetId));

            manager.updateAppWidget(widget, views);
        }catch (Exception e){
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("SecurityCareWidgetProvider.java:widgetInAlert");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    /**
     * Wraps an explicit intent to this class in a broadcast PendingIntent. FLAG_UPDATE_CURRENT
     * reuses a matching one, meaning the same action, class and request code, and refreshes its
     * extras.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return  PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
