/*
 * Shows one watched user, whose key arrives as the "alert_key" extra, with their name, phone, safe
 * or alert status, last update time, address and a map pin. Three database listeners drive the
 * screen. The one on users/<key> fills the text and buttons and stores the push token and online
 * flag. The one on that user's lastLocationUpdate ends a pending refresh. The one on
 * locationUsers/<key> is attached only once the map is ready; it moves the pin and
 * reverse-geocodes the address. refresh() asks the backend to push a fresh location to the device.
 * If an online user's lastLocationUpdate does not change within 15 seconds, an offline panel
 * appears. onDestroy detaches all three listeners from the same paths.
 */
package com.dordaro.securitycare.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.api.APIResponse;
import com.dordaro.securitycare.api.APIService;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.dordaro.securitycare.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AlertActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    private MapView mapView;

    // User information
    private String userToken = null, phone;
    private Button alertButton, alertCallButton;
    private TextView nameAlert, phoneAlert, addressAlert, timeAlert, statusAlert;

    private GoogleMap googleMap;

    private Marker marker;

    /**
     * isFirstTime makes the name and phone fill in only once. sendRequestToUpdate makes the first
     * location snapshot trigger exactly one refresh. isRefreshing is true between a sent refresh
     * and the next change of lastLocationUpdate.
     */
    private boolean isFirstTime = true, sendRequestToUpdate = true, isRefreshing = false, isUserOnline = false;

    // User status. (0 is safe, 1 is in alert)
    private int alertStatus = 0;

    private ImageView refreshButton;
    private ProgressBar refreshProgress;

    /**
     * The watched user's key, taken from the intent extra; every database path on this screen is
     * built from it.
     */
    private String keyProtected;

    // The database listeners of this screen, removed when it is destroyed.
    private ValueEventListener userListener, updateListener, locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);
        keyProtected = getIntent().getStringExtra("alert_key");
        Toolbar toolbar = findViewById(R.id.tb_alert);
        alertButton = findViewById(R.id.bt_alert);
        alertCallButton = findViewById(R.id.bt_alert_call);
        FloatingActionButton fabMaps = findViewById(R.id.fab_maps),
                fabWaze = findViewById(R.id.fab_waze);
        mapView = findViewById(R.id.mv_alert);

        nameAlert = findViewById(R.id.tv_alert_name);
        phoneAlert = findViewById(R.id.tv_alert_phone);
        addressAlert = findViewById(R.id.tv_alert_address);
        timeAlert = findViewById(R.id.tv_alert_date);
        statusAlert = findViewById(R.id.tv_alert_status);

        refreshButton = findViewById(R.id.iv_alert_refresh);
        refreshProgress = findViewById(R.id.pb_alert_refresh);

        toolbar.setNavigationOnClickListener(this);
        fabMaps.setOnClickListener(this);
        fabWaze.setOnClickListener(this);
        alertButton.setOnClickListener(this);
        alertCallButton.setOnClickListener(this);

        // Runs on attach and again on every change to the user node, so the status text, buttons
        // and stored token always follow the database.
        final DatabaseReference databaseRef = FireUtils.getDatabaseRef().child("users").child(keyProtected);
        userListener = databaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userToken = dataSnapshot.child("tokenId").getValue(String.class);
                // A missing or null "online" field counts as offline.
                isUserOnline = dataSnapshot.child("online").getValue(Boolean.class) != null ? dataSnapshot.child("online").getValue(Boolean.class) : false;
                if (isFirstTime) {
                    nameAlert.setText(dataSnapshot.child("name").getValue(String.class));

                    phone = dataSnapshot.child("phone").getValue(String.class);
                    if (phone != null) {
                        // Brazilian numbers are split as country code, two-digit area code, five
                        // digits and the rest. For example, "+5512345678901" becomes "+55 (12)
                        // 34567-8901". Other numbers are shown as stored.
                        if (phone.startsWith("+55")) {
                            String brDDD = phone.substring(3, 5);
                            String brFirstPart = phone.substring(5, 10);
                            String brSecondPart = phone.substring(10);
                            String formattedNumber = phone.substring(0, 3) +  " ("
                                    + brDDD + ") " + brFirstPart + "-" + brSecondPart;
                            phoneAlert.setText(formattedNumber);
                        } else {
                            phoneAlert.setText(phone);
                        }
                    }

                    isFirstTime = false;
                }

                // Status 0 shows the safe text and the schedule button. Any other value shows the
                // alert text and the emergency call button instead.
                Integer status = dataSnapshot.child("status").getValue(Integer.class);
                alertStatus = status;
                Long lastUpdate = dataSnapshot.child("lastLocationUpdate").getValue(Long.class);

                if (status == 0) {
                    statusAlert.setText(getString(R.string.safe));
                    statusAlert.setTextColor(getResources().getColor(R.color.green));
                    alertButton.setVisibility(View.VISIBLE);
                    alertCallButton.setVisibility(View.GONE);
                } else {
                    statusAlert.setText(getString(R.string.in_alert));
                    statusAlert.setTextColor(getResources().getColor(R.color.full_red));
                    alertButton.setVisibility(View.GONE);
                    alertCallButton.setVisibility(View.VISIBLE);
                }
                // A user who never sent a location has no time to show.
                if (lastUpdate != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.getDefault());
                    String lastUpdateText = getString(R.string.last_updated, sdf.format(new Date(lastUpdate)));
                    timeAlert.setText(lastUpdateText);
                }

                // This is set on every snapshot; each call replaces the previous listener, so only
                // one is active.
                phoneAlert.setOnClickListener(v -> {
                    if (ActivityCompat.checkSelfPermission(AlertActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The request code must match the check in onRequestPermissionsResult,
                        // which calls callPhone() once the permission is granted.
                        ActivityCompat.requestPermissions(AlertActivity.this, new String[]{Manifest.permission.CALL_PHONE}, Refs.PERMISSION_REQUEST_CODE);
                    } else {
                        callPhone();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });

        // Fires whenever the user's device writes a new update time, and also once on attach. It
        // ends the refreshing state so the delayed check in refresh() does not show the offline
        // panel.
        updateListener = databaseRef.child("lastLocationUpdate").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isRefreshing = false;
                setRefresh();
                hideOffline();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });


        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        refreshButton.setOnClickListener(v -> refresh());
    }

    /**
     * Sends the backend call that asks the watched device to report its location, and swaps the
     * refresh icon for a spinner until an answer or timeout. The Retrofit client is built on each
     * call from the api_base_url string.
     */
    private void refresh() {
        hideOffline();
        if (userToken != null) {
            setRefreshing();
            isRefreshing = true;
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            APIService service = new Retrofit.Builder()
                    .baseUrl(getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(APIService.class);

            service.updateTarget(userToken).enqueue(new Callback<APIResponse>() {
                @Override
                public void onResponse(@NonNull Call<APIResponse> call, @NonNull Response<APIResponse> response) {
                    // For an online user, the panel appears only if no new lastLocationUpdate has
                    // cleared isRefreshing within 15 seconds. For an offline user, no reply is
                    // expected, so the button simply comes back after 5 seconds.
                    if (isUserOnline) {
                        new Handler().postDelayed(() -> {
                            if (isRefreshing) {
                                showOffline();
                                setRefresh();
                            }
                        }, 15000);
                    } else {
                        new Handler().postDelayed(() -> setRefresh(), 5000);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<APIResponse> call, @NonNull Throwable t) {
                    // On a network failure the button comes back at once, and the offline panel
                    // stays hidden.
                    t.printStackTrace();
                    setRefresh();
                }
            });
        }
    }

    /**
     * Offers three ways to reach the user, picked by list index: 0 dials the raw stored number, 1
     * opens a web messaging link, 2 opens an SMS composer. Options 1 and 2 use the number as
     * displayed, not the raw field.
     */
    private void callPhone() {
        String[] options = {getString(R.string.call), getString(R.string.whatsapp), getString(R.string.sms)};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlertActivity.this);
        alertDialog.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0:
                    Intent cellIntent = new Intent(Intent.ACTION_DIAL);
                    cellIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(cellIntent);
                    break;
                case 1:
                    String userPhone = phoneAlert.getText().toString();
                    // Strips the formatting added above, so "+55 (12) 34567-8901" becomes
                    // "5512345678901".
                    userPhone = userPhone.replaceAll("[\\-\\+\\(\\)\\. ]","");
                    Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" + userPhone);
                    Intent whatsapp = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(whatsapp);
                    break;
                case 2:
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("smsto:"));
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", phoneAlert.getText().toString());
                    smsIntent.putExtra("sms_body","");
                    startActivity(smsIntent);
                    break;
            }
        });
        alertDialog.show();
    }

    /**
     * The map is only usable from this callback on. That is why the location listener, which needs
     * googleMap, is attached from here and not in onCreate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        initMap();
    }

    private void initMap() {
        // Only zoom and scroll gestures remain; the on-screen buttons, rotation, toolbar, indoor
        // picker and own-location layer are all turned off.
        UiSettings uiSettings =  googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);

        googleMap.setMyLocationEnabled(false);

        startUpdate();
    }

    private void startUpdate() {
        // Location is stored as an array under "l", with index 0 the latitude and index 1 the
        // longitude.
        locationListener = FireUtils.getDatabaseRef().child("locationUsers").child(keyProtected).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Double lat = snapshot.child("l/0").getValue(Double.class),
                        lng = snapshot.child("l/1").getValue(Double.class);
                // Nothing to show until the user has a stored location.
                if (lat == null || lng == null) {
                    return;
                }

                // The pin is created once, and its icon follows alertStatus at that moment; later
                // status changes only move it. If alertStatus is neither 0 nor 1, no pin is made
                // and the next snapshot tries again.
                if (marker == null) {
                    if (alertStatus == 0) {
                        marker = googleMap.addMarker(new MarkerOptions()
                                .icon(Utils.bitmapDescriptorFromVector(AlertActivity.this, R.drawable.pin_safe))
                                .position(new LatLng(lat, lng))
                        );
                    } else if (alertStatus == 1) {
                        marker = googleMap.addMarker(new MarkerOptions()
                                .icon(Utils.bitmapDescriptorFromVector(AlertActivity.this, R.drawable.pin_alert))
                                .position(new LatLng(lat, lng))
                        );
                    }
                } else {
                    marker.setPosition(new LatLng(lat, lng));
                }

                // Every location update re-centres the camera on the pin at zoom 15, overriding
                // any panning the user has done.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))
                        .zoom(15.0f)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                Locale locale = Locale.getDefault();
                Geocoder geocoder = new Geocoder(AlertActivity.this, locale);
                // Asks for at most one address. An empty result shows the not-found text. An
                // IOException is only logged, leaving the previous address on screen.
                try {
                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                    if (addresses.size() > 0) {
                        addressAlert.setText(addresses.get(0).getAddressLine(0));
                        Log.e("CC", String.valueOf(addresses.get(0).getCountryCode()));
                    } else {
                        addressAlert.setText(getString(R.string.find_address_error));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ERROR", e.getLocalizedMessage());
                }

                // The first location shown triggers one refresh, so opening the screen also asks
                // the device for a current position.
                if (sendRequestToUpdate) {
                    sendRequestToUpdate = false;
                    refresh();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * MapView needs each activity lifecycle event forwarded to it. The methods below pass them on
     * in the matching order relative to super.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // Removes the listeners from the same paths they were added to. locationListener stays
        // null if the map never became ready, so it is checked first.
        DatabaseReference databaseRef = FireUtils.getDatabaseRef().child("users").child(keyProtected);
        databaseRef.removeEventListener(userListener);
        databaseRef.child("lastLocationUpdate").removeEventListener(updateListener);
        if (locationListener != null) {
            FireUtils.getDatabaseRef().child("locationUsers").child(keyProtected).removeEventListener(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Refs.PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone();
            } else {
                Toast.makeText(this, getString(R.string.call_permission_error), Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Picks the country code from the mobile network first, then the SIM, and falls back to the
     * device locale. All are lowercased to match the database keys.
     */
    private void callPolice() {
        String country = Locale.getDefault().getCountry().toLowerCase();

        // Try to get country by network
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String countryNetwork = telephonyManager.getNetworkCountryIso().toLowerCase();
            String countrySim = telephonyManager.getSimCountryIso().toLowerCase();

            if (!countryNetwork.isEmpty()) {
                country = countryNetwork;
            } else if (!countrySim.isEmpty()) {
                country = countrySim;
            }
        }

        // Reads info/emergency_numbers once and keeps only the child whose key equals the country
        // code. That number opens in the dialer; if no key matches, nothing happens.
        FireUtils.getDatabaseRef().child("info/emergency_numbers").orderByKey().equalTo(country).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getChildrenCount() > 0) {
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        Intent cellIntent = new Intent(Intent.ACTION_DIAL);
                        cellIntent.setData(Uri.parse("tel:" + dataSnapshot.getValue(String.class)));
                        startActivity(cellIntent);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * The toolbar's navigation icon has no matching case, so it reaches default and closes the
     * screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_maps:
                // If the navigation app is not installed, startActivity throws
                // ActivityNotFoundException and the user is sent to its store page instead. There
                // is nowhere to go before the first location placed the marker.
                if (marker == null) {
                    break;
                }
                try {
                    LatLng target = marker.getPosition();
                    Uri navigationIntentUri = Uri.parse("google.navigation:q=" + target.latitude + "," + target.longitude);//creating intent with latlng
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    startActivity(intent);
                }
                break;
            // Works like the case above for the second navigation app: a web link opens in its
            // package, and the store page is the fallback if it is not installed.
            case R.id.fab_waze:
                if (marker == null) {
                    break;
                }
                try {
                    LatLng target = marker.getPosition();
                    Uri navigationIntentUri = Uri.parse("https://waze.com/ul?q=" + target.latitude + "," + target.longitude);//creating intent with latlng
                    Intent wazeIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                    wazeIntent.setPackage("com.waze");
                    startActivity(wazeIntent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                }
                break;
            // Opens the schedule screen for the same watched user by passing the key on.
            case R.id.bt_alert:
                Intent scheduleActivity = new Intent(AlertActivity.this, ScheduleActivity.class);
                scheduleActivity.putExtra("alert_key", keyProtected);
                startActivity(scheduleActivity);
                break;
            case R.id.bt_alert_call:
                callPolice();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Shows the refresh icon and hides the spinner; setRefreshing does the opposite.
     */
    private void setRefresh() {
        refreshButton.setVisibility(View.VISIBLE);
        refreshProgress.setVisibility(View.GONE);
    }

    private void setRefreshing() {
        refreshButton.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The offline panel is shown only by the 15-second check in refresh(). New location updates,
     * or a new refresh, hide it again.
     */
    private void showOffline() {
        findViewById(R.id.rl_alert_offline).setVisibility(View.VISIBLE);
    }

    private void hideOffline() {
        findViewById(R.id.rl_alert_offline).setVisibility(View.GONE);
    }
}
