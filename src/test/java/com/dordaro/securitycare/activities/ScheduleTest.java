/*
 * Robolectric tests for the schedule list and the schedule editor, run against the test database
 * that the AppTestBase helpers (put, read, signedInUser, idle) fill and read. Each test seeds
 * records under schedules/ with the schedule() builder, opens a screen, drives its views, and then
 * checks either the shown rows or what was written back. The list screen is opened for child "w1",
 * the same child every seeded record names, so seeded records reach it. Places come from
 * ShadowAnyGeocoder, which must be given an answer before an address is typed, or the editor finds
 * no place.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.ShadowAnyGeocoder;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Config(shadows = ShadowAnyGeocoder.class)
public class ScheduleTest extends AppTestBase {

    /** A clock time as the app stores it: epoch millis of that time on 1 January 1970, local zone. */
    private static long clock(String time) throws ParseException {
        // Only hours and minutes are parsed, so the date falls on 1 January 1970; in a UTC zone
        // "09:05" gives 9*3600000 + 5*60000 = 32700000. Stored and expected values both go through
        // this method, so tests hold in any zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(time).getTime();
    }

    /**
     * Builds a record as it sits at schedules/<key>: the owner uid, the fixed child "w1", the time
     * from clock(), the status and a fixed location named "Escola". Days not listed are left out
     * rather than stored as false.
     */
    private static Map<String, Object> schedule(String parent, String time, int status, String... days) throws ParseException {
        Map<String, Object> location = new HashMap<>();
        location.put("lat", -23.56);
        location.put("lon", -46.65);
        location.put("name", "Escola");
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("parent", parent);
        schedule.put("child", "w1");
        schedule.put("time", clock(time));
        schedule.put("status", status);
        schedule.put("location", location);
        // Each day name, such as "monday", becomes its own key set to true.
        for (String day : days) {
            schedule.put(day, true);
        }
        return schedule;
    }

    private RecyclerView openSchedules() {
        // The "alert_key" extra names the child whose schedules are listed, and it matches the
        // "child" that schedule() writes.
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class,
                new Intent(app, ScheduleActivity.class).putExtra("alert_key", "w1")).setup().get();
        // idle lets the pending database callbacks fill the adapter before the rows are read.
        idle();
        return layout(activity.findViewById(R.id.rv_schedules));
    }

    private NewScheduleActivity openEditor(Intent intent) {
        NewScheduleActivity editor = Robolectric.buildActivity(NewScheduleActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void pickPlace(NewScheduleActivity editor, String address) {
        // The answer must be registered before the done action, because that action is what
        // geocodes the typed address; these coordinates are the ones aCompleteScheduleIsStored
        // expects.
        ShadowAnyGeocoder.answer(address, -23.55, -46.63);
        EditText input = editor.findViewById(R.id.places_autocomplete_search_input);
        input.setText(address);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void save(NewScheduleActivity editor) {
        ((Toolbar) editor.findViewById(R.id.tb_new_schedule)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        idle();
    }

    @Test
    public void listsTheUsersSchedulesWithTheirDaysAndTime() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        put("schedules/s1", schedule(uid, "09:05", 0, "monday", "friday"));
        put("schedules/s2", schedule(uid, "22:30", 1, "sunday", "saturday"));
        // This record belongs to another parent, so only s1 and s2 may be listed.
        put("schedules/s3", schedule("someone-else", "10:00", 0, "monday"));
        RecyclerView list = openSchedules();

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Lun, Vie", text(first, R.id.item_days));
        assertEquals("09:05", text(first, R.id.item_time));
        assertEquals("Escola", text(first, R.id.item_address));
        // Status 0 shows the switch on, and status 1 (checked on the second row) shows it off.
        assertTrue(((Switch) first.findViewById(R.id.item_switch)).isChecked());
        View second = list.getChildAt(1);
        assertEquals("Dom, Sáb", text(second, R.id.item_days));
        assertEquals("22:30", text(second, R.id.item_time));
        assertFalse(((Switch) second.findViewById(R.id.item_switch)).isChecked());
    }

    @Test
    public void aClosedListNoLongerFollowsChanges() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        // The screen is opened with no extra so that its listener can be checked once the activity
        // is gone.
        ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class).setup();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.rv_schedules);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // The activity is torn down before the write, so a later change may only reach a listener
        // that is still attached.
        screen.pause().stop().destroy();
        put("schedules/s1", schedule(uid, "09:05", 0, "monday"));
        // The adapter instance stays the same after the write, so the destroyed screen did not
        // rebuild the list from the new record.
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void theSwitchWritesTheStatus() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        put("schedules/s1", schedule(uid, "09:05", 0, "monday"));
        // The record starts at status 0, so one click must turn it to 1.
        openSchedules().getChildAt(0).findViewById(R.id.item_switch).performClick();
        idle();
        assertEquals(1, (int) read("schedules/s1/status").getValue(Integer.class));
        // The time is read back to show that toggling writes the status and leaves the rest of the
        // record as it was.
        assertEquals(clock("09:05"), (long) read("schedules/s1/time").getValue(Long.class));
    }

    @Test
    public void aLongPressDeletesAfterConfirming() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        put("schedules/s1", schedule(uid, "09:05", 0, "monday"));
        put("schedules/s2", schedule(uid, "10:00", 0, "tuesday"));
        RecyclerView list = openSchedules();
        // performLongClick returns true only when a listener handled the press.
        assertTrue(list.getChildAt(0).findViewById(R.id.item_layout).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("schedules/s1").getValue());
        // The list is laid out again so that its children reflect the removal, leaving s2 alone.
        assertEquals(1, layout(list).getChildCount());
    }

    @Test
    public void aTapOpensTheScheduleWithItsDaysAndTime() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        put("schedules/s1", schedule(uid, "09:05", 0, "monday", "friday"));
        RecyclerView list = openSchedules();
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        // The started intent is reused to open the editor, so whatever extras the list put on it
        // reach the editor unchanged.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(NewScheduleActivity.class.getName(), edit.getComponent().getClassName());

        NewScheduleActivity editor = openEditor(edit);
        assertTrue(((ToggleButton) editor.findViewById(R.id.tg_monday)).isChecked());
        assertTrue(((ToggleButton) editor.findViewById(R.id.tg_friday)).isChecked());
        assertFalse(((ToggleButton) editor.findViewById(R.id.tg_sunday)).isChecked());
        TimePicker time = editor.findViewById(R.id.timepicker);
        // clock("09:05") must come back as hour 9 and minute 5 on the picker.
        assertEquals(9, time.getHour());
        assertEquals(5, time.getMinute());
    }

    @Test
    public void savingNeedsAPlaceAndADay() {
        signedInUser("+5511900000001", "Ana");
        NewScheduleActivity editor = openEditor(new Intent(app, NewScheduleActivity.class).putExtra("alert_key", "w1"));
        // With no place and no day, the place is checked first.
        save(editor);
        assertEquals(app.getString(R.string.select_address_error), ShadowToast.getTextOfLatestToast());
        // An address the geocoder does not find is no place.
        ShadowAnyGeocoder.reset();
        EditText input = editor.findViewById(R.id.places_autocomplete_search_input);
        input.setText("Rua Sem Fim");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An address that is not found leaves the editor without a place, so the next save still
        // reports the missing address.
        assertEquals(app.getString(R.string.find_address_error), ShadowToast.getTextOfLatestToast());
        save(editor);
        assertEquals(app.getString(R.string.select_address_error), ShadowToast.getTextOfLatestToast());
        pickPlace(editor, "Rua Augusta, 500");
        save(editor);
        // With a place but no day toggled, the day check fails next.
        assertEquals(app.getString(R.string.select_day_error), ShadowToast.getTextOfLatestToast());
        // None of the three failed saves wrote anything under schedules.
        assertNull(read("schedules").getValue());
    }

    @Test
    public void aCompleteScheduleIsStored() throws ParseException {
        String uid = signedInUser("+5511900000001", "Ana");
        NewScheduleActivity editor = openEditor(new Intent(app, NewScheduleActivity.class).putExtra("alert_key", "w1"));
        pickPlace(editor, "Rua Augusta, 500");
        // Only Wednesday is toggled; the record must still store the other days, as false.
        editor.findViewById(R.id.tg_wednesday).performClick();
        TimePicker time = editor.findViewById(R.id.timepicker);
        time.setHour(7);
        time.setMinute(30);
        save(editor);

        // The key is generated on save, so the single child is taken by iteration.
        DataSnapshot stored = read("schedules").getChildren().iterator().next();
        assertEquals(uid, stored.child("parent").getValue(String.class));
        assertEquals("w1", stored.child("child").getValue(String.class));
        assertEquals(true, stored.child("wednesday").getValue(Boolean.class));
        // Unlike schedule(), which omits unlisted days, the editor writes every day it does not
        // set as false.
        assertEquals(false, stored.child("monday").getValue(Boolean.class));
        assertEquals(clock("07:30"), (long) stored.child("time").getValue(Long.class));
        assertEquals("Rua Augusta, 500", stored.child("location/name").getValue(String.class));
        assertEquals(-23.55, stored.child("location/lat").getValue(Double.class), 1e-9);
        assertEquals(-46.63, stored.child("location/lon").getValue(Double.class), 1e-9);
        // A successful save closes the editor.
        assertTrue(editor.isFinishing());
    }
}
