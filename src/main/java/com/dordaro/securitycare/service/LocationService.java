/*
 * Runs a foreground service that, while a user is signed in and a GPS or network provider is on,
 * receives fused location updates and publishes them to the "locationUsers" GeoFire node under the
 * user's id. onCreate shows the ongoing notification and then starts updates. Each callback drops
 * mock readings, and treatLocation uploads at most once per 60 seconds and only when the
 * default-preferences flag "online" is true. The last upload time and coordinates go into the
 * "security_care_data_save" preferences, the same file and keys SaveDataService writes, so a save
 * there also delays the next upload here.
 */
package com.dordaro.securitycare.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.SplashActivity;
import com.dordaro.securitycare.utils.FireUtils;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;

public class LocationService extends Service {

    /**
     * Channel and id differ from SaveDataService's (id 102), so the two services' notifications do
     * not replace each other.
     */
    private static final String CHANNEL_ID = "securitycarelocationnotification";
    private static final int NOTIFICATION_ID = 101;

    /**
     * Null until startLocationUpdates runs; it stays null when no user is signed in or both
     * providers are off.
     */
    private FusedLocationProviderClient flpc;

    /**
     * Updates are requested every 30 s and accepted no faster than every 20 s. The 30 s max wait
     * lets the provider batch readings for no longer than one interval before delivering them.
     */
    private static final int LOCATION_INTERVAL = 30000;
    private static final int LOCATION_FASTEST_INTERVAL = 20000;
    private static final int LOCATION_MAX_WAIT = 30000;

    /**
     * Passes only the first location of each delivered list to locationChanged; other readings in
     * a batched list are not used.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Location lastLocation = locationResult.getLocations().get(0);
                locationChanged(lastLocation);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Because all
        // setup is in onCreate, a recreated instance repeats it, while a start request to an
        // already running instance does nothing more than this.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(getApplicationContext());
        // Without a signed-in user nothing is set up, neither notification nor updates, since the
        // upload needs the user's id.
        if (FireUtils.getAuth().getCurrentUser() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later a notification needs an existing channel; creating it
                // again with the same id keeps the existing channel.
                createNotificationChannel(CHANNEL_ID, getString(R.string.location_service_channel));
            }
            // Goes into the foreground before requesting updates, so the notification is showing
            // while location is tracked.
            showForegroundNotif();
            LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSProviderEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // If neither provider is enabled, no updates are requested and this instance stays
            // idle until it is recreated.
            if(isGPSProviderEnabled || isNetworkProviderEnabled) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopLocationUpdates checks for a null client, so this also works when updates were never
        // started.
        stopLocationUpdates();
        stopForeground(true);
        try {
            Intent i = new Intent(this, LocationService.class);
            // Requests a new start of this service, which runs onCreate again. When Android
            // refuses a start from the background it throws IllegalStateException, which is only
            // printed here.
            startService(i);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showForegroundNotif() {
        String appName = getString(R.string.app_name);
        String serviceRunning = getString(R.string.being_protected);
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens SplashActivity as a launcher entry in a new task; request
        // code 0 with FLAG_UPDATE_CURRENT reuses and updates any matching pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSound(null)
                .setContentTitle(appName)
                .setContentText(serviceRunning)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setColorized(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setGroup(getString(R.string.app_name))
                .setGroupSummary(false)
                .setOngoing(true)
                .build();
        // Promotes the service to the foreground with an ongoing notification the user cannot
        // swipe away.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.location_service_description));
        channel.setLightColor(Color.GREEN);
        // The channel is kept quiet: private on the lock screen, with no badge, vibration, lights
        // or sound.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private void startLocationUpdates() {
        flpc = LocationServices.getFusedLocationProviderClient(LocationService.this);
        LocationRequest request = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(LOCATION_INTERVAL)
                .setFastestInterval(LOCATION_FASTEST_INTERVAL)
                .setMaxWaitTime(LOCATION_MAX_WAIT);
        // A null looper delivers callbacks on the calling thread's looper, which is the main
        // thread here because onCreate runs on it.
        flpc.requestLocationUpdates(request, locationCallback, null);
    }

    private void stopLocationUpdates() {
        if (flpc != null) {
            flpc.removeLocationUpdates(locationCallback);
        }
    }

    private void locationChanged(Location location) {
        // isFromMockProvider exists from API 18 on; below that the check is skipped and every
        // reading is passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!location.isFromMockProvider()) {
                treatLocation(location);
            }
        } else {
            treatLocation(location);
        }
    }

    private void treatLocation(Location location) {
        SharedPreferences sp = getSharedPreferences("security_care_data_save", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The stored time is a string of epoch milliseconds. When it is absent it counts as 0, so
        // the first reading always passes the 60-second check.
        long locationEpochTime = sp.contains("LOCATION.TIME") ? Long.valueOf(sp.getString("LOCATION.TIME", "")) : 0L;
        long currentEpochTime = System.currentTimeMillis();

        // Example: last upload at 1,000,000 ms and a reading at 1,050,000 gives 50,000, so the
        // reading is dropped; at 1,061,000 the gap is 61,000 and the reading is uploaded.
        if (currentEpochTime - locationEpochTime > 60000) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean online = defaultSP.getBoolean("online", false);
            // When "online" is false or missing the reading is dropped and the stored time is left
            // alone, so the next reading is checked again.
            if (online) {
                GeoFire geoFire = new GeoFire(FireUtils.getDatabaseRef().child("locationUsers"));
                // setLocation runs asynchronously and only logs errors. The stored values below
                // are written without waiting for it, so a failed write still starts a new
                // 60-second wait.
                geoFire.setLocation(FireUtils.getAuth().getCurrentUser().getUid(),
                        new GeoLocation(location.getLatitude(), location.getLongitude()), (key, error) -> {
                            if(error != null) {
                                error.toException().printStackTrace();
                                Log.e("SaveDataService", error.getMessage());
                            }
                        });
                editor.putString("LOCATION.TIME", String.valueOf(currentEpochTime));
                editor.putString("LOCATION.LAT", String.valueOf(location.getLatitude()));
                editor.putString("LOCATION.LON", String.valueOf(location.getLongitude()));
                editor.apply();
            }
        }
    }

}
