/*
 * Shows schedules as rows with their location name, chosen weekdays, time of day and an on/off
 * switch. The switch and the long-press delete write straight to the top-level "schedules" node
 * under each schedule's key and never notify the adapter, so rows reflect those writes only when
 * the list's owner rebinds. A plain tap opens NewScheduleActivity with the whole Schedule object
 * as the "schedule_obj" extra.
 */
package com.dordaro.securitycare.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.NewScheduleActivity;
import com.dordaro.securitycare.classes.Schedule;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DatabaseReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SchedulesAdapter extends RecyclerView.Adapter<SchedulesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Schedule> schedules;

    public SchedulesAdapter(Context context, ArrayList<Schedule> schedules) {
        this.context = context;
        this.schedules = schedules;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout;
        private TextView address;
        private TextView days;
        private TextView time;
        private Switch status;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_layout);
            address = itemView.findViewById(R.id.item_address);
            days = itemView.findViewById(R.id.item_days);
            time = itemView.findViewById(R.id.item_time);
            status = itemView.findViewById(R.id.item_switch);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_schedule_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Schedule schedule = schedules.get(position);

        // Days are appended in Sunday-to-Saturday order, each followed by ", ", and the trailing
        // separator is cut off below. For a schedule on Monday and Friday with short names Mon and
        // Fri the text is "Mon, Fri"; with no days it stays empty.
        String dayParser = "";
        if (schedule.isSunday()) {
            dayParser += context.getString(R.string.sunday_short) + ", ";
        }
        if (schedule.isMonday()) {
            dayParser += context.getString(R.string.monday_short) + ", ";
        }
        if (schedule.isTuesday()) {
            dayParser += context.getString(R.string.tuesday_short) + ", ";
        }
        if (schedule.isWednesday()) {
            dayParser += context.getString(R.string.wednesday_short) + ", ";
        }
        if (schedule.isThursday()) {
            dayParser += context.getString(R.string.thursday_short) + ", ";
        }
        if (schedule.isFriday()) {
            dayParser += context.getString(R.string.friday_short) + ", ";
        }
        if (schedule.isSaturday()) {
            dayParser += context.getString(R.string.saturday_short) + ", ";
        }
        if (dayParser.length() > 0 && dayParser.endsWith(", ")) {
            dayParser = dayParser.substring(0, dayParser.length() - 2);
        }
        holder.days.setText(dayParser);
        // getTime is read as epoch milliseconds, and only the hour and minute in the device's
        // default time zone are shown, in 24-hour form; for example, 9000000 ms shows 02:30 when
        // the zone is UTC.
        Date date = new Date(schedule.getTime());
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        holder.time.setText(dateFormat.format(date));
        holder.address.setText(schedule.getLocation().getName());
        // Status 0 means the schedule is on and checks the switch; any other value leaves it off.
        if (schedule.getStatus() == 0) holder.status.setChecked(true);
        else holder.status.setChecked(false);
        // A click listener is used rather than a checked-change listener, which would also fire on
        // the setChecked call above during binding, so only a user tap writes. The tapped schedule
        // is updated locally first, then only its status is written to schedules/<key>/status.
        holder.status.setOnClickListener(v -> {
            Schedule tappedSchedule = schedules.get(holder.getAdapterPosition());
            if (((Switch) v).isChecked()) tappedSchedule.setStatus(0);
            else tappedSchedule.setStatus(1);
            DatabaseReference schedulesRef = FireUtils.getDatabaseRef().child("schedules");
            schedulesRef.child(tappedSchedule.getKey()).child("status").setValue(tappedSchedule.getStatus());
        });
        holder.layout.setOnClickListener(v -> {
            Intent scheduleIntent = new Intent(context, NewScheduleActivity.class);
            scheduleIntent.putExtra("schedule_obj", schedules.get(holder.getAdapterPosition()));
            context.startActivity(scheduleIntent);
        });
        // Deletion asks for confirmation first and removes schedules/<key> only on Yes. Returning
        // true consumes the long press, so the regular tap does not also open the editor.
        holder.layout.setOnLongClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.delete_question));
            builder.setMessage(context.getString(R.string.item_delete_question));
            builder.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
                DatabaseReference scheduleRef = FireUtils.getDatabaseRef().child("schedules");
                scheduleRef.child(schedules.get(holder.getAdapterPosition()).getKey()).removeValue();
            });
            builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }
}
