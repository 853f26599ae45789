/*
 * Lists nearby users in a RecyclerView and draws every row in the in-alert style: red icon tint, a
 * visible red indicator, a red name and an in-alert label. The only thing each row takes from its
 * User is the name. Tapping a row opens AlertActivity with the tapped user's id, passed under the
 * same "alert_key" extra that AlertAdapter uses for an alert key.
 */
package com.dordaro.securitycare.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.AlertActivity;
import com.dordaro.securitycare.classes.User;

import java.util.ArrayList;

public class NearbyUsersAdapter extends RecyclerView.Adapter<NearbyUsersAdapter.ViewHolder> {
    private Context context;
    private ArrayList<User> userList;

    public NearbyUsersAdapter(Context context, ArrayList<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    /**
     * Holds the five views of a row, looked up once when the holder is created so binding does no
     * view searches.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private ImageView icon;
        private TextView alertUser;
        private TextView alertText;
        private ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.alert_layout);
            icon = itemView.findViewById(R.id.alert_icon);
            alertUser = itemView.findViewById(R.id.alert_user);
            alertText = itemView.findViewById(R.id.alert_text);
            indicator = itemView.findViewById(R.id.alert_indicator);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_nearby_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = userList.get(position);
        // The listener reads the adapter position at tap time. After items move, it still resolves
        // to the user now shown in that row, not the one at the bind-time position.
        View.OnClickListener listener = v -> {
            Intent alertIntent = new Intent(context, AlertActivity.class);
            alertIntent.putExtra("alert_key", userList.get(holder.getAdapterPosition()).getId());
            context.startActivity(alertIntent);
        };
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.full_red)));
        // Visibility, tints and colours are set on every bind, so a recycled view comes out in the
        // same red style whatever it showed before.
        holder.indicator.setVisibility(View.VISIBLE);
        ImageViewCompat.setImageTintList(holder.indicator, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.full_red)));
        holder.alertText.setText(context.getString(R.string.in_alert));
        holder.alertText.setTextColor(ContextCompat.getColor(context, R.color.full_red));
        holder.alertUser.setText(user.getName());
        holder.alertUser.setTextColor(ContextCompat.getColor(context, R.color.full_red));
        holder.layout.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }
}
