/*
 * Sends one location report per created instance. With a user signed in and a provider on, it
 * requests fused updates every 10 s; locationChanged handles the first accepted reading and
 * removes the updates right after. Online, it saves time and coordinates locally, stamps
 * users/<uid>/lastLocationUpdate and then writes the GeoFire entry; offline, it saves only the
 * time. With both providers off it calls the backend and posts a user notification, both gated by
 * the "milis" value in the "DATA_SAVE" preferences. LocationService's 60-second upload check reads
 * the time saved here.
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
import androidx.core.app.NotificationManagerCompat;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.SplashActivity;
import com.dordaro.securitycare.api.APIResponse;
import com.dordaro.securitycare.api.APIService;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Utils;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One-shot service that takes a single non-mock fix, saves it locally and, when online, uploads
 * it, then stops: offline at once, online after a successful GeoFire write. With both providers
 * off it alerts at most once a day and stops.
 */
public class SaveDataService extends Service {

    /**
     * Separate from LocationService's channel and id 101. Reusing id 102 for every alert replaces
     * the previous alert instead of stacking a new one.
     */
    private static final String CHANNEL_ID = "securitycaresavedatanotification";
    private static final int NOTIFICATION_ID = 102;

    /**
     * Null until updates start; stopLocationUpdates checks for that.
     */
    private FusedLocationProviderClient flpc;

    /**
     * Used as both the interval and the fastest interval.
     */
    private static final int LOCATION_INTERVAL = 10000;

    /**
     * Takes the first location of each delivered list and, on API 18 and later where
     * isFromMockProvider exists, drops readings from mock providers.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Location lastLocation = locationResult.getLocations().get(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (!lastLocation.isFromMockProvider()) {
                        locationChanged(lastLocation);
                    }
                } else {
                    locationChanged(lastLocation);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed. Since the work
        // starts in onCreate, only a new instance sends a report, and further start requests to a
        // running instance do nothing.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());
        // With no signed-in user no updates or alerts are requested.
        if(FireUtils.getAuth().getCurrentUser() != null) {
            updateLocation();
        }
    }

    private void updateLocation() {
        if (FireUtils.getAuth().getCurrentUser() != null) {
            LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSProviderEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off no reading can be requested, so this branch sends the alerts
            // instead and stops.
            if (!isGPSProviderEnabled && !isNetworkProviderEnabled) {
                SharedPreferences sharedPreferences = getSharedPreferences("DATA_SAVE", MODE_PRIVATE);
                // The default of 0 makes the first check always pass. Example: last alert at
                // 1,000,000 ms and now 80,000,000 gives 79,000,000, below 86,400,000, so there is
                // no alert; at 87,500,000 the gap is 86,500,000 and the alerts go out.
                long milis = sharedPreferences.getLong("milis", 0);
                long diff = System.currentTimeMillis() - milis;
                if (diff > 86400000) { //one day
                    // The time is stored before the alerts are sent, so even a failed backend call
                    // waits a full day before the next attempt.
                    sharedPreferences.edit().putLong("milis", System.currentTimeMillis()).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        createNotificationChannel(CHANNEL_ID, getString(R.string.data_service_channel));
                    }
                    notifyGpsOff();
                    sendErrorNotification();
                }
                // Stops whether or not alerts were sent; the enqueued backend call is asynchronous
                // and is not waited for.
                stopSelf();
            } else {
                startLocationUpdates();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName) {
        // Unlike LocationService's quiet channel, this one allows a badge, vibration and lights
        // for its alerts.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.data_service_description));
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(true);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private void notifyGpsOff() {
        // A new Retrofit instance is built for each call, against the base URL from resources; the
        // request identifies the user by FireUtils.getUID().
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getString(R.string.api_base_url))
                .build();
        APIService service = retrofit.create(APIService.class);
        Call<APIResponse> call = service.notifyGPSOff(FireUtils.getUID());
        // enqueue runs the request asynchronously; the response is ignored and failures are only
        // printed.
        call.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void sendErrorNotification() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same target, flags and request code 0 as LocationService's notification intent, so both
        // notifications share one pending intent that opens SplashActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSound(null)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.gps_connection_error))
                .setLargeIcon(Utils.bitmapFromVector(getApplicationContext(), R.drawable.ic_notification))
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                .setGroup(getString(R.string.app_name))
                .setOngoing(false)
                .build();
        // The alert is not ongoing, so the user can dismiss it. On Android 8 and later it is
        // posted on the channel created just before.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(NOTIFICATION_ID, notification);
    }

    private void startLocationUpdates() {
        flpc = LocationServices.getFusedLocationProviderClient(SaveDataService.this);
        LocationRequest request = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(LOCATION_INTERVAL)
                .setFastestInterval(LOCATION_INTERVAL);
        // A null looper delivers results on the calling thread's looper, the main thread here.
        flpc.requestLocationUpdates(request, locationCallback, null);
    }

    private void stopLocationUpdates() {
        if (flpc != null) {
            flpc.removeLocationUpdates(locationCallback);
        }
    }

    private void locationChanged(Location location) {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "online" is read from the default preferences and counts as false when missing.
        boolean online = defaultSP.getBoolean("online", false);
        if (online) {
            SharedPreferences sp = getSharedPreferences("security_care_data_save", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The local save comes before any network work and stays even if the uploads below
            // fail.
            editor.putString("LOCATION.TIME", String.valueOf(System.currentTimeMillis()));
            editor.putString("LOCATION.LAT", String.valueOf(location.getLatitude()));
            editor.putString("LOCATION.LON", String.valueOf(location.getLongitude()));
            editor.apply();
            String field = "users/" + FireUtils.getUID() + "/lastLocationUpdate";
            // The GeoFire write starts in the completion listener, which runs whether the
            // timestamp write succeeded or failed, so the two writes always happen in this order.
            FireUtils.getDatabaseRef().child(field).setValue(System.currentTimeMillis())
                    .addOnCompleteListener(task -> {
                        GeoFire geoFire = new GeoFire(FireUtils.getDatabaseRef().child("locationUsers"));
                        geoFire.setLocation(FireUtils.getAuth().getCurrentUser().getUid(),
                                new GeoLocation(location.getLatitude(), location.getLongitude()), (key, error) -> {
                                    if(error != null) {
                                        error.toException().printStackTrace();
                                        Log.e("SaveDataService", error.getMessage());
                                    } else {
                                        // The service stops only once the GeoFire write reports
                                        // success; an error is just logged.
                                        stopSelf();
                                    }
                                });
                    });
        } else {
            SharedPreferences sp = getSharedPreferences("security_care_data_save", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Offline, only the time is stored and the earlier coordinates are kept.
            // LocationService reads this time, so it skips uploads for the next 60 seconds.
            editor.putString("LOCATION.TIME", String.valueOf(System.currentTimeMillis()));
            editor.apply();
            stopSelf();
        }
        // Runs right after the asynchronous writes are started, without waiting for them, so no
        // more readings are requested after the first one handled.
        stopLocationUpdates();
    }

}
