/*
 * Binds each Protector's name and phone into a row, and a null name marks someone not registered,
 * who is shown with an error label. Opening the bottom sheet goes through two static fields on
 * SecurityCare, a flag and the selected phone, which other code can read. Deleting writes to the
 * database and to the protected-entry helper but leaves protectorList untouched, so the list on
 * screen changes only if its owner updates it.
 */
package com.dordaro.securitycare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.classes.Protector;
import com.dordaro.securitycare.fragments.BottomSheetFragment;
import com.dordaro.securitycare.fragments.ProtectFragment;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

/**
 * Lists the signed-in user's protectors. A tap on an unregistered protector opens a bottom sheet,
 * and the delete icon removes the protector, and that user's reverse protected entry, from the
 * database.
 */
public class ProtectorsAdapter extends RecyclerView.Adapter<ProtectorsAdapter.ViewHolder> {
    private Context context;
    /**
     * Used only to show the bottom sheet fragment.
     */
    private FragmentManager fm;
    private ArrayList<Protector> protectorList;

    public ProtectorsAdapter(Context context, ArrayList<Protector> protectorList, FragmentManager fm) {
        this.context = context;
        this.protectorList = protectorList;
        this.fm = fm;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        TextView nameText, phoneText;
        ImageView deleteButton;

        ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.protector_layout);
            nameText = itemView.findViewById(R.id.protector_name);
            phoneText = itemView.findViewById(R.id.protector_phone);
            deleteButton = itemView.findViewById(R.id.protector_delete);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_protector_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (protectorList.get(position).getName() == null) {
            holder.nameText.setText(context.getString(R.string.not_registered_error));
            holder.layout.setOnClickListener(v -> {
                // While the shared flag is set, further taps do nothing, so a second sheet is
                // never stacked on the first; this adapter only sets the flag and never clears it.
                if (!SecurityCare.isBottomSheetOpen) {
                    SecurityCare.isBottomSheetOpen = true;
                    // The phone is handed over in a static field because the fragment is created
                    // without arguments.
                    SecurityCare.phoneNumberRef = protectorList.get(holder.getAdapterPosition()).getPhone();
                    BottomSheetFragment bottomSheetFragment = new BottomSheetFragment();
                    bottomSheetFragment.show(fm, bottomSheetFragment.getTag());
                }
            });
        } else holder.nameText.setText(protectorList.get(position).getName());
        holder.phoneText.setText(protectorList.get(position).getPhone());
        holder.deleteButton.setOnClickListener(v -> {
            // The path is users/<signed-in uid>/friends/<protector phone>, so the phone number is
            // the key of the friend entry. A signed-in user is required here, because getUid is
            // called on the current user directly.
            DatabaseReference protectorRef = FireUtils.getDatabaseRef()
                    .child("users")
                    .child(FireUtils.getAuth().getCurrentUser().getUid())
                    .child("friends")
                    .child(protectorList.get(holder.getAdapterPosition()).getPhone());
            // Writing null deletes the node. Success shows a toast, while failure only prints the
            // stack trace and tells the user nothing.
            protectorRef.setValue(null).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(context, context.getString(R.string.deleted_contact_message), Toast.LENGTH_SHORT).show();
                } else {
                    task.getException().printStackTrace();
                }
            });
            // The user registered with that phone stops protecting this user: their protected
            // entry for this user's phone is deleted too.
            ProtectFragment.setProtected(protectorList.get(holder.getAdapterPosition()).getPhone(), null);
        });
    }

    @Override
    public int getItemCount() {
        return protectorList.size();
    }
}
