/*
 * Shows alerts in a RecyclerView, ordered once at construction by descending status. Each row gets
 * the alert's name and a status label whose text and colour depend on that status. Tapping a row
 * opens AlertActivity with the tapped alert's key under "alert_key". The list passed in is shared
 * with the caller and reordered in place.
 */
package com.dordaro.securitycare.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.AlertActivity;
import com.dordaro.securitycare.classes.Alert;

import java.util.ArrayList;
import java.util.Collections;

public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Alert> alertList;

    public AlertAdapter(Context context, ArrayList<Alert> alertList) {
        this.context = context;
        this.alertList = alertList;
        // Sorting runs only here. Items added to or moved in the shared list later keep whatever
        // order they get until a new adapter is built.
        sortAlerts();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(alertList.get(position).getName());
        // Status 1 shows as in alert in red, 0 as safe in green, and any other value as not
        // activated in grey.
        if(alertList.get(position).getStatus() == 1) {
            holder.status.setText(context.getString(R.string.in_alert));
            holder.status.setTextColor(context.getResources().getColor(R.color.full_red));
        }
        else if(alertList.get(position).getStatus() == 0) {
            holder.status.setText(context.getString(R.string.safe));
            holder.status.setTextColor(context.getResources().getColor(R.color.green));
        }
        else {
            holder.status.setText(context.getString(R.string.not_activated));
            holder.status.setTextColor(context.getResources().getColor(R.color.dark_grey));
        }
        // The position is read again at tap time rather than captured at bind time, so a row that
        // has moved since binding still opens its own alert.
        holder.linearLayout.setOnClickListener(v -> {
            Intent alertIntent = new Intent(context, AlertActivity.class);
            alertIntent.putExtra("alert_key", alertList.get(holder.getAdapterPosition()).getKey());
            context.startActivity(alertIntent);
        });
    }

    @Override
    public int getItemCount() {
        return alertList.size();
    }

    private void sortAlerts() {
        // Subtracting status1 from status2 puts higher statuses first, so statuses 0, 1, 2 end up
        // as 2, 1, 0; Collections.sort is stable, so equal statuses keep their relative order.
        Collections.sort(alertList, (a1, a2) -> {
            int status1 = a1.getStatus();
            int status2 = a2.getStatus();
            return status2 - status1;
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linearLayout;
        private TextView name, status;

        ViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.alert_layout);
            name = itemView.findViewById(R.id.alert_name);
            status = itemView.findViewById(R.id.alert_message);
        }
    }
}
