/*
 * Shows the user's own position and nearby users on a map, and lets the user switch an alert
 * state, send an okay notice or open a quiz. Fused location fixes flow through locationChanged. It
 * stores the fix in SecurityCare.userLocation and in preferences, redraws the own pin, moves the
 * camera and centers a GeoFire query of radius 1 over locationUsers. Each user who enters that
 * query gets a database listener whose status chooses the icon of their pin. The alert slider
 * writes users/uid/status, and only after that write succeeds does it flip isInAlert, the slider's
 * look, the warning topic and a stored flag. Location updates start only after onMapReady has set
 * googleMap, and they stop in onPause.
 */
package com.dordaro.securitycare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.activities.AlertActivity;
import com.dordaro.securitycare.activities.MainActivity;
import com.dordaro.securitycare.activities.QuizActivity;
import com.dordaro.securitycare.api.APIResponse;
import com.dordaro.securitycare.api.APIService;
import com.dordaro.securitycare.api.DefaultResponse;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.service.SaveDataService;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.dordaro.securitycare.utils.Utils;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ng.max.slideview.SlideView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as the map's ready callback and marker click handler. It also implements the platform
 * LocationListener, whose fixes go through treatLocation.
 */
public class HomeMapFragment extends Fragment implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener {

    /**
     * Inflated layout whose context most methods use, so those methods only work after
     * onCreateView has run.
     */
    View rootView;

    /**
     * Request code for the location settings dialog, matched again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 500;
    private boolean isInAlert = false; //used to switch button functions

    //GoogleMaps vars
    private MapView mapView;
    /**
     * Stays null until onMapReady. putMarker checks for null; setupGeofire, locationChanged and
     * treatLocation assume the map is set.
     */
    private GoogleMap googleMap;
    /**
     * While true, the next camera move zooms to 15 and clears the flag. Later moves keep whatever
     * zoom the user has chosen.
     */
    private boolean justOpened = true;
    /**
     * Built lazily from the first fix. Later fixes only move its center, so only one query and one
     * set of listeners exist.
     */
    private GeoQuery geoQuery = null;
    /**
     * Nearby users' pins keyed by uid. Pins are added in onDataChange, removed in onKeyExited and
     * searched by onMarkerClick.
     */
    private HashMap<String, Marker> markerList = new HashMap<>();
    /**
     * Latest User object per nearby uid. onMarkerClick reads it to decide whether a pin opens
     * AlertActivity.
     */
    private HashMap<String, User> userList = new HashMap<>();
    /**
     * Listener attached to users/uid for each nearby user, kept so onKeyExited and onDestroy can
     * detach exactly that listener.
     */
    private HashMap<String, ValueEventListener> listenerList = new HashMap<>();
    /**
     * Replaced on every startLocationUpdates call; stopLocationUpdates removes the callback from
     * the latest client.
     */
    private FusedLocationProviderClient flpc;
    private static final int LOCATION_INTERVAL = 30 * 1000; //Locations are requested every 30 seconds

    //Views
    private SlideView slideView;

    /**
     * The user's own pin. Only putMarker and removeMarker touch it.
     */
    private Marker marker;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeMapFragment() {
    }

    /**
     * Inflates the layout, pushes the stored location and starts the map loading asynchronously.
     * It then wires the slider and the three buttons and applies the initial topic and slider
     * setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Runs before any fix arrives in this fragment, so it can only publish coordinates already
        // saved in preferences by an earlier locationUpdate.
        updateCurrentLocation();

        // Gets the MapView from the XML layout and creates it
        mapView = rootView.findViewById(R.id.map_map);
        // The MapView must get onCreate with the saved state before getMapAsync. The remaining
        // lifecycle calls are forwarded further below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        slideView = rootView.findViewById(R.id.slideView);

        // A completed slide gives a 100 ms vibration when an activity is attached, then toggles
        // the alert state through alertClick.
        slideView.setOnSlideCompleteListener(view -> {
            if (getActivity() != null) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                if (vibrator != null) {
                    vibrator.vibrate(100);
                }
            }

            alertClick();
        });

        FloatingActionButton myLocationButton = rootView.findViewById(R.id.fab_my_location);
        FloatingActionButton buttonOkay = rootView.findViewById(R.id.fab_okay);
        FloatingActionButton buttonSad = rootView.findViewById(R.id.fab_sad);

        // Does nothing until a fix is known. Otherwise it zooms the camera to 15 on that fix and
        // starts SaveDataService.
        myLocationButton.setOnClickListener(view -> {
            if (SecurityCare.userLocation != null) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(SecurityCare.userLocation.getLatitude(), SecurityCare.userLocation.getLongitude()))
                        .zoom(15)
                        .build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                this.getContext().startService(new Intent(this.getContext(), SaveDataService.class));
            }
        });

        buttonOkay.setOnClickListener(view -> {
            // A default of 0 means no okay push has been recorded yet, which the check below
            // treats as allowed.
            long lastOkPush = PreferenceManager.getDefaultSharedPreferences(rootView.getContext()).getLong("lastOkPush", 0);
            // Shows only the delay toast when a push was recorded less than 60000 ms ago.
            // Example: lastOkPush 1000, now 30000 gives a 29000 ms gap, so toast only. A stored 0
            // or a gap of one minute or more sends the request, whose answer records lastOkPush.
            if (System.currentTimeMillis() - lastOkPush < 60000 && lastOkPush != 0) {
                Toast.makeText(rootView.getContext(), R.string.ok_button_delay, Toast.LENGTH_LONG).show();
            } else {
                // A new Retrofit client is built on each press, using the base URL resource and a
                // Gson converter.
                Retrofit retrofit = new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(getString(R.string.api_base_url))
                        .build();

                APIService service = retrofit.create(APIService.class);

                // Sends the current uid. Retrofit calls onResponse for any HTTP reply, so the
                // toast and the new lastOkPush follow error status codes as well.
                service.notifyUserOkay(FireUtils.getUID()).enqueue(new Callback<DefaultResponse>() {
                    @Override
                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                        Toast.makeText(rootView.getContext(), R.string.notified_protectors, Toast.LENGTH_LONG).show();
                        PreferenceManager.getDefaultSharedPreferences(rootView.getContext()).edit().putLong("lastOkPush", System.currentTimeMillis()).apply();
                    }

                    @Override
                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                        // A failure only logs. lastOkPush is left unchanged, so the next press
                        // sends the request again right away.
                        t.printStackTrace();
                    }
                });
            }
        });

        // Opens the quiz screen with no extras.
        buttonSad.setOnClickListener((view) -> {
            Intent intent = new Intent(rootView.getContext(), QuizActivity.class);
            startActivity(intent);
        });

        // isInAlert is still false here, so the slider first shows the normal look until
        // loadAlertStatus or getStatus corrects it.
        registerListeners();
        return rootView;
    }

    /**
     * Subscribes to the protected topic and paints the slider from isInAlert. It then stores 1
     * under Refs.SP_CODE_STATUS in the default preferences of the application context.
     */
    private void registerListeners() {
        //Subscribe to protected topic
        FirebaseMessaging.getInstance().subscribeToTopic("protected");

        if (!isInAlert) {
            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_color)));
            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.full_red)));
            slideView.setText(getString(R.string.alert_button_active));
        } else {
            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_red)));
            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.white)));
            slideView.setText(getString(R.string.alert_button_inactive));
        }

        //Proximity service (CODE STATUS)
        PreferenceManager.getDefaultSharedPreferences(rootView.getContext().getApplicationContext())
                .edit()
                .putInt(Refs.SP_CODE_STATUS, 1)
                .apply();
    }

    /**
     * Keeps the map and checks whether the GPS or network provider is on. If either is, initMap
     * runs at once; otherwise Play services checks the location settings before initMap is called.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        //Check location enabled
        LocationManager service = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (enabled || networkEnabled) {
            initMap();
            return;
        }

        // A default request is enough here, because it only tells the settings check that location
        // is needed.
        LocationRequest request = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        SettingsClient client = LocationServices.getSettingsClient(rootView.getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener((response) -> initMap())
                .addOnFailureListener(e -> {
                    // A resolvable failure shows the system dialog, whose answer comes back under
                    // REQUEST_CHECK_SETTINGS. Other failures leave the map uninitialized and start
                    // no location updates.
                    if (e instanceof ResolvableApiException) {
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) { }
                    }
                });
    }

    /**
     * Needs a network connection, then writes the opposite of the current status. Local state, the
     * slider, the topic and the pin change only inside a successful completion, so a failed write
     * leaves them all as they were.
     */
    private void alertClick(){
        if (!Utils.isNetworkAvailable(rootView.getContext())) {
            Toast.makeText(rootView.getContext(), getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isInAlert){
            // Leaving alert writes 0. It then republishes the stored location, stops warning
            // pushes and restores the normal slider.
            FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID())
                    .child("status")
                    .setValue(0)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            updateCurrentLocation();

                            FirebaseMessaging.getInstance().unsubscribeFromTopic("warning");

                            SecurityCare.currentUser.setStatus(0);

                            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_color)));
                            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.full_red)));
                            slideView.setText(getString(R.string.alert_button_active));

                            isInAlert = false;

                            PreferenceManager.getDefaultSharedPreferences(rootView.getContext().getApplicationContext())
                                    .edit()
                                    .putBoolean(Refs.SP_ALERT_STATUS, false)
                                    .apply();

                            // isInAlert is already false here, so putMarker redraws the own pin
                            // with the normal icon.
                            putMarker();
                        }
                    });
        } else {
            // Entering alert writes 1. switchToOnline runs before updateCurrentLocation so that
            // isOnline is true and the stored coordinates reach GeoFire rather than only a
            // timestamp.
            FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID())
                    .child("status")
                    .setValue(1)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            switchToOnline();
                            updateCurrentLocation();

                            FirebaseMessaging.getInstance().subscribeToTopic("warning");

                            SecurityCare.currentUser.setStatus(1);

                            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_red)));
                            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.white)));
                            slideView.setText(getString(R.string.alert_button_inactive));

                            isInAlert = true;

                            PreferenceManager.getDefaultSharedPreferences(rootView.getContext().getApplicationContext())
                                    .edit()
                                    .putBoolean(Refs.SP_ALERT_STATUS, true)
                                    .apply();

                            // isInAlert is already true here, so the own pin is redrawn with the
                            // alert icon.
                            putMarker();
                        }
                    });
        }
    }

    /**
     * Marks the user online in four places: MainActivity when it is the host, the in-memory user,
     * users/uid/online in the database and the online preference.
     */
    private void switchToOnline(){
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToOnline();
        }

        SecurityCare.currentUser.setOnline(true);
        FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID() + "/online").setValue(true);

        SecurityCare.currentUser.setOnline(true);
        //Proximity service (CODE STATUS)
        PreferenceManager.getDefaultSharedPreferences(rootView.getContext())
                .edit()
                .putBoolean("online", true)
                .apply();

    }

    /**
     * When online, it copies the coordinates saved by locationUpdate into locationUsers/uid
     * through GeoFire and, once that succeeds, stamps lastLocationUpdate with server time. When
     * offline it only writes the stamp. With either saved key missing, an online user gets no
     * write at all.
     */
    private void updateCurrentLocation(){
        if (SecurityCare.currentUser.isOnline()){
            SharedPreferences prefs = rootView.getContext().getSharedPreferences("security_care_data_save", Context.MODE_PRIVATE);

            if (prefs.contains("LOCATION.LAT") && prefs.contains("LOCATION.LON")) {
                // The values are stored as strings by locationUpdate, so they are parsed back
                // here; for example "-23.5" becomes -23.5. The "0" default is never used because
                // contains was checked first.
                double latitude = Double.valueOf(prefs.getString("LOCATION.LAT", "0"));
                double longitude = Double.valueOf(prefs.getString("LOCATION.LON", "0"));

                new GeoFire(FireUtils.getDatabaseRef().child("locationUsers"))
                        .setLocation(FireUtils.getUID(), new GeoLocation(latitude, longitude), (key, error) -> {
                            if (error != null) {
                                error.toException().printStackTrace();
                            } else {
                                FireUtils.getDatabaseRef()
                                        .child("users")
                                        .child(FireUtils.getAuth().getCurrentUser().getUid())
                                        .child("lastLocationUpdate")
                                        .setValue(ServerValue.TIMESTAMP)
                                        .addOnFailureListener(Throwable::printStackTrace);
                            }
                        });
            }
        } else {
            FireUtils.getDatabaseRef()
                    .child("users")
                    .child(FireUtils.getAuth().getCurrentUser().getUid())
                    .child("lastLocationUpdate")
                    .setValue(ServerValue.TIMESTAMP)
                    .addOnFailureListener(Throwable::printStackTrace);
        }
    }

    /**
     * Keeps exactly one own pin by removing the previous one first. No pin is drawn until a
     * location is known and the map is ready. Icon follows isInAlert.
     */
    private void putMarker(){
        removeMarker();

        if (SecurityCare.userLocation != null && googleMap != null){
            if (isInAlert) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .icon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_me_alert))
                        .position(new LatLng(SecurityCare.userLocation.getLatitude(), SecurityCare.userLocation.getLongitude())));
            } else {
                marker = googleMap.addMarker(new MarkerOptions()
                        .icon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_me))
                        .position(new LatLng(SecurityCare.userLocation.getLatitude(), SecurityCare.userLocation.getLongitude())));
            }
        }
    }
    /**
     * Only removes the pin from the map; the field keeps its reference until putMarker assigns a
     * new one.
     */
    private void removeMarker(){
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * Saves the current fix as strings in security_care_data_save for updateCurrentLocation. It
     * reads SecurityCare.userLocation, so callers assign that field first.
     */
    private void locationUpdate() {
        SharedPreferences.Editor editor = rootView.getContext().getSharedPreferences("security_care_data_save", Context.MODE_PRIVATE).edit();
        editor.putString("LOCATION.LAT", String.valueOf(SecurityCare.userLocation.getLatitude()));
        editor.putString("LOCATION.LON", String.valueOf(SecurityCare.userLocation.getLongitude()));
        editor.apply();
    }

    /**
     * Sets this fragment as the marker click listener each time. The first call creates a GeoFire
     * query of radius 1 around the fix; later calls only recenter it, and GeoFire then reports
     * users entering or leaving the moved area.
     */
    private void setupGeofire(Location location) {
        googleMap.setOnMarkerClickListener(this);

        if (geoQuery == null) {
            DatabaseReference locationUsersRef = FireUtils.getDatabaseRef().child("locationUsers");
            geoQuery = new GeoFire(locationUsersRef)
                    .queryAtLocation(new GeoLocation(location.getLatitude(), location.getLongitude()), 1);

            geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String key, GeoLocation location) {
                    // The own uid is skipped, so the own pin comes only from putMarker.
                    if (!key.equals(FireUtils.getUID())) {

                        // The listener stays attached while the user is inside the query, so each
                        // status change recolors their pin live.
                        ValueEventListener listener = FireUtils.getDatabaseRef().child("users").child(key).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                User user = dataSnapshot.getValue(User.class);

                                // A missing users node gives null, and no pin is drawn for that
                                // key.
                                if (user == null) {
                                    return;
                                }

                                user.setId(dataSnapshot.getKey());
                                userList.put(key, user);
                                // The same User is mirrored into the shared
                                // SecurityCare.nearbyUsers map for other code to read.
                                SecurityCare.nearbyUsers.put(key, user);

                                // Status 0 gets the normal user pin and any other value gets the
                                // alert pin. An existing pin only changes its icon, so the drop
                                // animation plays just once per entry.
                                if (user.getStatus() == 0) {
                                    if (markerList.containsKey(key)) {
                                        markerList.get(key).setIcon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_users));
                                    } else {
                                        // Placed at the position reported when the key entered.
                                        // Later positions reach the pin through onKeyMoved.
                                        Marker m = googleMap.addMarker(new MarkerOptions()
                                                .icon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_users))
                                                .position(new LatLng(location.latitude, location.longitude)));

                                        markerList.put(key, m);
                                        dropPinEffect(m);
                                    }
                                } else {
                                    if (markerList.containsKey(key)) {
                                        markerList.get(key).setIcon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_me_alert));
                                    } else {
                                        Marker m = googleMap.addMarker(new MarkerOptions()
                                                .icon(Utils.bitmapDescriptorFromVector(rootView.getContext(), R.drawable.ic_pin_me_alert))
                                                .position(new LatLng(location.latitude, location.longitude)));
                                        markerList.put(key, m);
                                        dropPinEffect(m);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                databaseError.toException().printStackTrace();
                            }
                        });

                        listenerList.put(key, listener);
                    }
                }

                @Override
                public void onKeyExited(String key) {
                    // Clears the cached user and pin. Detaching the listener stops later data
                    // changes from recreating a pin for a user who has left.
                    userList.remove(key);
                    SecurityCare.nearbyUsers.remove(key);

                    if (markerList.containsKey(key)) {
                        if (markerList.get(key) != null) {
                            markerList.get(key).remove();
                            markerList.remove(key);
                        }
                    }

                    if (listenerList.containsKey(key)) {
                        if (listenerList.get(key) != null) {
                            FireUtils.getDatabaseRef().child("users").child(key).removeEventListener(listenerList.get(key));
                            listenerList.remove(key);
                        }
                    }
                }

                @Override
                public void onKeyMoved(String key, GeoLocation location) {
                    if (markerList.containsKey(key)) {
                        if (markerList.get(key) != null) {
                            markerList.get(key).setPosition(new LatLng(location.latitude, location.longitude));
                        }
                    }
                }

                @Override
                public void onGeoQueryReady() {}

                @Override
                public void onGeoQueryError(DatabaseError error) {
                    error.toException().printStackTrace();
                }
            });
        } else {
            geoQuery.setCenter(new GeoLocation(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Platform LocationListener callback. On API levels above 17, where isFromMockProvider is
     * available, fixes from mock providers are dropped.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (Build.VERSION.SDK_INT > 17) {
            if (!location.isFromMockProvider()) {
                treatLocation(location);
            }
        } else {
            treatLocation(location);
        }
    }

    /**
     * Same steps as locationChanged: update the query, keep or reset the zoom, save the fix,
     * redraw the own pin and animate the camera.
     */
    private void treatLocation(Location location) {
        setupGeofire(location);
        float zoom = 15f;

        // Example: on the first fix the zoom is 15 and justOpened becomes false. If the user then
        // zooms to 12, the next fix keeps 12.
        if (!justOpened) {
            zoom = googleMap.getCameraPosition().zoom;
        } else {
            justOpened = false;
        }

        SecurityCare.userLocation = location;
        locationUpdate();
        putMarker();

        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(zoom)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Turns off zoom buttons, rotation, tilt, compass, toolbar and indoor picker, leaving pinch
     * zoom and scrolling. It then starts updates, applies the cached alert status and checks the
     * last quiz entry.
     */
    private void initMap() {
        //MAPA
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        startLocationUpdates(); //GPS PERMISSION MUST be enabled (User consent for giving app permission to access users GPS)
        loadAlertStatus();
        getLastScore();

        // Removing first keeps repeated calls from registering authListener twice.
        FireUtils.getAuth().removeAuthStateListener(authListener);
        FireUtils.getAuth().addAuthStateListener(authListener);

    }

    /**
     * Stops fused location updates as soon as no user is signed in.
     */
    private FirebaseAuth.AuthStateListener authListener = firebaseAuth -> {
        if (FireUtils.getAuth().getCurrentUser() == null) {
            stopLocationUpdates();
        }
    };

    /**
     * Paints the slider from the in-memory status. Only 0 and 1 are handled; any other value
     * leaves the slider and isInAlert untouched, and only status 1 redraws the pin.
     */
    private void loadAlertStatus() {
        if (SecurityCare.currentUser.getStatus() == 0) {
            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_color)));
            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.full_red)));
            slideView.setText(getString(R.string.alert_button_active));
            isInAlert = false;
        } else if (SecurityCare.currentUser.getStatus() == 1) {
            slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_red)));
            slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.white)));
            slideView.setText(getString(R.string.alert_button_inactive));
            isInAlert = true;

            putMarker();
        }
    }

    /**
     * Maps the clicked pin back to its uid. Only a nearby user in status 1 opens AlertActivity
     * with alert_key, and returning true consumes the click; the own pin and normal pins return
     * false, leaving the map's default handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String key = getKeyByValue(markerList, marker);

        if (key != null) {
            if (userList.containsKey(key) && userList.get(key) != null) {
                if (userList.get(key).getStatus() == 1) {
                    Intent intent = new Intent(getActivity(), AlertActivity.class);
                    intent.putExtra("alert_key", key);
                    startActivity(intent);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear scan that returns the first key whose value equals the given one, or null when none
     * matches. The cast assumes String keys, as markerList has.
     */
    private <T, E> String getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return (String) entry.getKey();
            }
        }
        return null;
    }

    /**
     * A confirmed settings dialog runs initMap. A declined one reports the uid to notifyGPSOff and
     * ignores the reply. Other request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    initMap();
                } else {
                    Retrofit retrofit = new Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(getString(R.string.api_base_url))
                            .build();

                    APIService service = retrofit.create(APIService.class);
                    service.notifyGPSOff(FireUtils.getUID())
                            .enqueue(new retrofit2.Callback<APIResponse>() {
                                @Override
                                public void onResponse(Call<APIResponse> call, Response<APIResponse> response) { }

                                @Override
                                public void onFailure(Call<APIResponse> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Each resume rereads the alert status from the database through getStatus, so changes made
     * elsewhere show up here.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        // Paired with stopLocationUpdates in onPause, so fused updates only run while the fragment
        // is resumed. Before the map is ready, initMap starts them instead.
        if (googleMap != null) {
            startLocationUpdates();//garantir que a AtualizacaoLocalizacao esta ON
        }
        getStatus();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Updates stop before the map pauses, so no fix moves the camera while the fragment is hidden.
     */
    @Override
    public void onPause() {
        stopLocationUpdates();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    /**
     * Ends the nearby watch: the GeoQuery and each nearby user's listener would otherwise keep
     * firing against the dead views.
     */
    @Override
    public void onDestroy() {
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        for (Map.Entry<String, ValueEventListener> entry : listenerList.entrySet()) {
            FireUtils.getDatabaseRef().child("users").child(entry.getKey()).removeEventListener(entry.getValue());
        }
        // Detaching here keeps the auth listener from calling stopLocationUpdates after the
        // fragment is destroyed.
        FireUtils.getAuth().removeAuthStateListener(authListener);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * One-time read of users/uid/status. 0 applies the normal state and any other value applies
     * the alert state, mirroring alertClick's success paths without writing the status back.
     */
    private void getStatus() {
        FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID()).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int status = dataSnapshot.getValue(Integer.class);

                if (status == 0){
                    isInAlert = false;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("warning");

                    slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_color)));
                    slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.full_red)));
                    slideView.setText(getString(R.string.alert_button_active));

                    PreferenceManager.getDefaultSharedPreferences(rootView.getContext().getApplicationContext())
                            .edit()
                            .putBoolean(Refs.SP_ALERT_STATUS, false)
                            .apply();

                    putMarker();
                } else {
                    isInAlert = true;
                    // Entering alert from this read also republishes the stored coordinates, when
                    // the user is online.
                    updateCurrentLocation();

                    FirebaseMessaging.getInstance().subscribeToTopic("warning");

                    slideView.setSlideBackgroundColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.slide_red)));
                    slideView.setTextColor(ColorStateList.valueOf(rootView.getResources().getColor(R.color.white)));
                    slideView.setText(getString(R.string.alert_button_inactive));

                    PreferenceManager.getDefaultSharedPreferences(rootView.getContext().getApplicationContext())
                            .edit()
                            .putBoolean(Refs.SP_ALERT_STATUS, true)
                            .apply();

                    putMarker();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * Drops a pin by animating its vertical anchor with a BounceInterpolator over 1500 ms, one
     * frame every 15 ms. At t=0 the interpolation is 0, so v=1 and the anchor is 15, drawing the
     * pin well above its point. Once the interpolation reaches 1, v becomes 0, the anchor becomes
     * 1 (the pin's tip), and the info window opens.
     */
    private void dropPinEffect(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1500;

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = elapsed / (float) duration;
                // Math.max keeps v at 0 if the interpolation ever passes 1, which also ends the
                // frame loop.
                float v = Math.max(1 - interpolator.getInterpolation(t), 0);
                marker.setAnchor(0.5f, 1 + 14 * v);

                if (v > 0.0) {
                    handler.postDelayed(this, 15);
                } else {
                    marker.showInfoWindow();
                }
            }
        });
    }

    /**
     * Provider changes are ignored; providers are only checked once, in onMapReady.
     */
    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * A fresh client first applies the last known fix, if any, then requests balanced-power
     * updates every 30 s to locationCallback. A null looper delivers callbacks on the calling
     * thread. Callers run only once googleMap is set: initMap, or onResume after the map is ready.
     */
    private void startLocationUpdates() {
        flpc = LocationServices.getFusedLocationProviderClient(rootView.getContext());

        flpc.getLastLocation()
                .addOnSuccessListener((location) -> {
                    if (location != null) {
                        if (Build.VERSION.SDK_INT > 17) {
                            if (!location.isFromMockProvider()) {
                                locationChanged(location);
                            }
                        } else {
                            locationChanged(location);
                        }

                        // Resetting the flag after the last known fix makes the first live update
                        // zoom to 15 again, even though locationChanged has just cleared it.
                        justOpened = true;
                    }
                });

        LocationRequest loactionRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(LOCATION_INTERVAL)
                .setFastestInterval(LOCATION_INTERVAL);

        flpc.requestLocationUpdates(loactionRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        if (flpc != null) {
            flpc.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Requires googleMap to be set, since both setupGeofire and the camera move use it. Any zoom
     * the user chose is kept after the first fix.
     */
    private void locationChanged(Location location) {
        setupGeofire(location);

        float zoom = 15f;

        if (!justOpened) {
            zoom = googleMap.getCameraPosition().zoom;
        } else {
            justOpened = false;
        }

        SecurityCare.userLocation = location;
        locationUpdate();
        putMarker();

        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(zoom)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Takes the first location in each result and drops mock fixes on API levels above 17.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Location location = locationResult.getLocations().get(0);

                if (Build.VERSION.SDK_INT > 17) {
                    if (!location.isFromMockProvider()) {
                        locationChanged(location);
                    }
                } else {
                    locationChanged(location);
                }
            }
        }
    };

    /**
     * Reads the newest entry under sad/uid ordered by createdAt. If the value returned by
     * Utils.compareTwoTimeStamps is above 12, a dialog offers to open QuizActivity. With no
     * entries nothing is shown, and a cancelled read is ignored.
     */
    private void getLastScore() {
        try {
            FireUtils.getDatabaseRef().child("sad/" + FireUtils.getUID()).orderByChild("createdAt").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        try {
                            // An exception while reading this entry is caught just below and shown
                            // in an error dialog with its message.
                            Long createdAt = snap.child("createdAt").getValue(Long.class);
                            long diffHours = Utils.compareTwoTimeStamps(new Date().getTime(), createdAt);

                            if (diffHours > 12) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                                builder.setMessage("O seu \u00faltimo teste foi h\u00e1 mais de 12 horas. Deseja refazer?")
                                        .setTitle("Aviso");

                                builder.setNegativeButton("N\u00e3o", null);
                                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(rootView.getContext(), QuizActivity.class);
                                        startActivity(intent);
                                    }
                                });

                                builder.show();
                            }
                        } catch (Exception e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                            builder.setMessage("Ocorreu um erro inesperado: " + e.getMessage()).setTitle("Ops");
                            builder.show();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            // An exception while setting up the query shows a generic error dialog instead of
            // propagating.
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setMessage("Ocorreu um erro inesperado").setTitle("Ops");
            builder.show();
        }
    }
}
