/*
 * Creates or edits a schedule, made of weekday toggles, a 24-hour time and a place picked through
 * autocomplete and geocoded to coordinates, and writes it to "schedules/<key>" in the database.
 * onCreate wires each widget so that every change is copied straight into the shared schedule
 * field. It then replaces that field with the object passed as the "schedule_obj" extra, or with a
 * new one that gets a parent, a child and a freshly pushed key. placeSelected gates saving and is
 * set either by loading an existing schedule or by a successful geocode. saveSchedule shows a
 * blocking overlay while the write runs and closes the screen on success.
 */
package com.dordaro.securitycare.activities;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.classes.LatLon;
import com.dordaro.securitycare.classes.Schedule;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class NewScheduleActivity extends AppCompatActivity {

    private ToggleButton sunday, monday, tuesday, wednesday, thursday, friday, saturday;
    private TimePicker timePicker;
    private EditText etAutocomplete;
    private AutocompleteSupportFragment acsf;
    private boolean placeSelected = false;
    /**
     * This initial object is always replaced in onCreate, either by the passed extra or by a new
     * Schedule.
     */
    private Schedule schedule = new Schedule();

    @Override
    protected void onStart() {
        // The Places SDK is set up with the API key from the string resources every time the
        // activity starts.
        Places.initialize(getApplicationContext(), getString(R.string.google_api));
        Places.createClient(this);
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_schedule);

        Toolbar toolbar = findViewById(R.id.tb_new_schedule);
        toolbar.inflateMenu(R.menu.new_schedule_toolbar);
        // Only the save item has an action; returning false leaves the click reported as
        // unhandled.
        toolbar.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.menu_save){
                saveSchedule();
            }
            return false;
        });
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        sunday = findViewById(R.id.tg_sunday);
        monday = findViewById(R.id.tg_monday);
        tuesday = findViewById(R.id.tg_tuesday);
        wednesday = findViewById(R.id.tg_wednesday);
        thursday = findViewById(R.id.tg_thursday);
        friday = findViewById(R.id.tg_friday);
        saturday = findViewById(R.id.tg_saturday);

        // These lambdas read the schedule field when they run, not when they are created, so they
        // act on whichever object onCreate assigns further down.
        sunday.setOnClickListener(v -> schedule.setSunday(sunday.isChecked()));
        monday.setOnClickListener(v -> schedule.setMonday(monday.isChecked()));
        tuesday.setOnClickListener(v -> schedule.setTuesday(tuesday.isChecked()));
        wednesday.setOnClickListener(v -> schedule.setWednesday(wednesday.isChecked()));
        thursday.setOnClickListener(v -> schedule.setThursday(thursday.isChecked()));
        friday.setOnClickListener(v -> schedule.setFriday(friday.isChecked()));
        saturday.setOnClickListener(v -> schedule.setSaturday(saturday.isChecked()));

        timePicker = findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            try {
                onTimeSet(hourOfDay, minute);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });

        acsf = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // Only the ID and address are requested; the address text is all that is later geocoded to
        // coordinates.
        acsf.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.ADDRESS));

        // This is the search box inside the fragment's own view, kept so its hint can show the
        // chosen address.
        etAutocomplete = acsf.getView().findViewById(R.id.places_autocomplete_search_input);

        acsf.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.e("DEBUG", place.toString());
                try {
                    // Forward geocoding returns at most one match. An IOException from the lookup
                    // is only logged, and placeSelected keeps its previous value.
                    List<Address> addressList = new Geocoder(NewScheduleActivity.this).getFromLocationName(place.getAddress(), 1);
                    // An address the geocoder cannot find leaves placeSelected as it was.
                    if (addressList.isEmpty()) {
                        Toast.makeText(NewScheduleActivity.this, getString(R.string.find_address_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Address address = addressList.get(0);
                    Log.e("DEBUG", address.toString());
                    etAutocomplete.setHint(place.getAddress());
                    acsf.setText(place.getAddress());
                    LatLon latLon = new LatLon();
                    latLon.setLat(address.getLatitude());
                    latLon.setLon(address.getLongitude());
                    schedule.setLocation(latLon);
                    // The name is set on the LatLon just stored, so the saved location carries
                    // both coordinates and the picked address text.
                    schedule.getLocation().setName(place.getAddress());
                    placeSelected = true;
                } catch (IOException e) {
                    Log.e("Error", e.getMessage());
                }
            }

            @Override
            public void onError(Status status) {
                if(status.getStatusMessage() != null)
                    Log.e("DEBUG", status.getStatusMessage());
            }
        });

        // getParcelableExtra returns null when no "schedule_obj" extra is present, which selects
        // the new-schedule path.
        schedule = getIntent().getParcelableExtra("schedule_obj");
        if(schedule != null){
            loadSchedule();
        }else{
            schedule = new Schedule();
            schedule.setParent(FireUtils.getUID());
            schedule.setChild(getIntent().getStringExtra("alert_key"));
            // push().getKey() only generates a unique key on the client; nothing is written until
            // saveSchedule.
            String scheduleKey = FireUtils.getDatabaseRef().child("schedules").push().getKey();
            schedule.setKey(scheduleKey);

            // Set default time...
            try {
                // The picker's listener fires only on changes, so the current hour and minute are
                // stored here to give a new schedule a time even if the picker is never touched.
                Date currentTime = new Date(System.currentTimeMillis());
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(currentTime);
                onTimeSet(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The time is zero-padded and parsed as "HH:mm", which yields that time of day on the epoch
     * date in the default time zone. For 7:05 the text is "07:05"; in a UTC zone that gives
     * 7×3,600,000 + 5×60,000 = 25,500,000 ms, and other zones shift it by their offset.
     */
    private void onTimeSet(int hourOfDay, int minute) throws ParseException {
        String h = (hourOfDay < 10) ? "0" + hourOfDay : String.valueOf(hourOfDay);
        String m = (minute < 10) ? "0" + minute : String.valueOf(minute);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date d = format.parse(h + ":" + m);
        schedule.setTime(d.getTime());
    }

    /**
     * Needs the toggles, picker and fragment to be assigned already. An existing schedule already
     * has a location, which is why saving is allowed without picking a place again.
     */
    private void loadSchedule() {
        placeSelected = true;
        // Hours and minutes are read back through Date in the default zone, mirroring how
        // onTimeSet stored them.
        Date time = new Date(schedule.getTime());
        timePicker.setCurrentHour(time.getHours());
        timePicker.setCurrentMinute(time.getMinutes());
        // setChecked does not fire the click listeners, and the schedule already holds these
        // values.
        sunday.setChecked(schedule.isSunday());
        monday.setChecked(schedule.isMonday());
        tuesday.setChecked(schedule.isTuesday());
        wednesday.setChecked(schedule.isWednesday());
        thursday.setChecked(schedule.isThursday());
        friday.setChecked(schedule.isFriday());
        saturday.setChecked(schedule.isSaturday());

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Reverse geocoding supplies the text shown in the search box; if no address is found,
            // the box is left empty, but the stored location is kept.
            List<Address> addressList = geocoder.getFromLocation(schedule.getLocation().getLat(), schedule.getLocation().getLon(), 1);
            if (addressList.size() > 0) {
                acsf.setText(addressList.get(0).getAddressLine(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The place is checked before the days, so only the first missing piece is reported. The day
     * check reads the toggles rather than the schedule.
     */
    private void saveSchedule() {
        if(!placeSelected){
            Toast.makeText(this, getString(R.string.select_address_error), Toast.LENGTH_LONG).show();
        }else if(!sunday.isChecked() && !monday.isChecked() && !tuesday.isChecked() && !wednesday.isChecked() && !thursday.isChecked() && !friday.isChecked() && !saturday.isChecked()){
            Toast.makeText(this, getString(R.string.select_day_error), Toast.LENGTH_LONG).show();
        }else{
            showBlock(this.getString(R.string.saving));
            // setValue overwrites the whole node at the schedule's key, so editing an existing
            // schedule replaces it in place.
            FireUtils
                    .getDatabaseRef()
                    .child("schedules")
                    .child(schedule.getKey())
                    .setValue(schedule)
                    .addOnCompleteListener(task -> {
                        // The overlay is hidden on both outcomes; only success closes the screen.
                        hideBlock();
                        if(task.isSuccessful()){
                            finish();
                        }else{
                            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            task.getException().printStackTrace();
                        }
                    });
        }
    }

    private void showBlock(String message){
        findViewById(R.id.new_schedule_block).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.block_text)).setText(message);
    }

    private void hideBlock(){
        findViewById(R.id.new_schedule_block).setVisibility(View.GONE);
    }


}
