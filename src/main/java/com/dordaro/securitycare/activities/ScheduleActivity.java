/*
 * Lists the current user's schedules, selected by a parent field equal to the signed-in uid. A
 * value listener added in onCreate keeps the list live until onDestroy removes it. The floating
 * button opens NewScheduleActivity, forwarding the alert_key extra this screen received.
 */
package com.dordaro.securitycare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.adapters.SchedulesAdapter;
import com.dordaro.securitycare.classes.Schedule;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ScheduleActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Starts empty so the adapter set in onCreate shows nothing until the first snapshot; each
     * update replaces it with a new list.
     */
    private ArrayList<Schedule> schedules = new ArrayList<>();
    /**
     * Only passed on to NewScheduleActivity; it is null when the starting intent carries no
     * alert_key.
     */
    private String alertKey;
    private Query scheduleQuery;
    private ValueEventListener scheduleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        alertKey = getIntent().getStringExtra("alert_key");

        Toolbar toolbar = findViewById(R.id.tb_schedule);
        FloatingActionButton newSchedule = findViewById(R.id.fab_schedule);

        toolbar.setNavigationOnClickListener(v -> finish());

        newSchedule.setOnClickListener(v -> {
            Intent intent = new Intent(ScheduleActivity.this, NewScheduleActivity.class);
            intent.putExtra("alert_key", alertKey);
            startActivity(intent);
        });

        recyclerView = findViewById(R.id.rv_schedules);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ScheduleActivity.this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new SchedulesAdapter(ScheduleActivity.this, schedules));

        loadSchedules();
    }

    private void loadSchedules() {
        scheduleQuery = FireUtils.getDatabaseRef().child("schedules")
                .orderByChild("parent")
                .equalTo(FireUtils.getUID());
        // A persistent listener, so the list is rebuilt on every change to matching schedules
        // while it stays attached, which is until the screen is destroyed.
        scheduleListener = scheduleQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A fresh list and adapter per snapshot mean removed or edited schedules show up
                // without being merged with the old contents.
                schedules = new ArrayList<>();
                for (DataSnapshot sch : dataSnapshot.getChildren()) {
                    Schedule schedule = sch.getValue(Schedule.class);
                    // The database key is not part of the stored value, so it is copied onto each
                    // Schedule.
                    schedule.setKey(sch.getKey());
                    schedules.add(schedule);
                }
                recyclerView.setAdapter(new SchedulesAdapter(ScheduleActivity.this, schedules));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Load failures and permission denials end here, and the list keeps its previous
                // contents.
                Throwable exception = databaseError.toException();
                exception.printStackTrace();
                Toast.makeText(ScheduleActivity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both fields are set by loadSchedules in onCreate; removing the listener stops updates
        // arriving after the screen is gone.
        scheduleQuery.removeEventListener(scheduleListener);
        super.onDestroy();
    }
}
