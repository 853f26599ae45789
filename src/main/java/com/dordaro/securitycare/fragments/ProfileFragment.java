/*
 * Lets the signed-in user view and edit the name, city and state of their users/<uid> record.
 * onCreateView finds the four fields, wires the save button and starts a one-time read that fills
 * them, including the activation code. On save, each non-empty field is written as its own child
 * value and each empty one is flagged with an error instead, so a single save can write some
 * fields and skip others.
 */
package com.dordaro.securitycare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private EditText nameEdit;
    private EditText cityEdit;
    private EditText stateEdit;
    private EditText codeEdit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        this.nameEdit = this.rootView.findViewById(R.id.et_profile_name);
        this.cityEdit = this.rootView.findViewById(R.id.et_profile_city);
        this.stateEdit = this.rootView.findViewById(R.id.et_profile_state);
        this.codeEdit = this.rootView.findViewById(R.id.et_profile_code);

        Button btnSave = this.rootView.findViewById(R.id.bt_profile_save);
        btnSave.setOnClickListener(this);

        loadData();

        return this.rootView;
    }

    private void loadData(){
        // Requires a signed-in user, as getCurrentUser() returns null otherwise; a missing user
        // node gives a null User, which leaves the fields empty.
        FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User userData = dataSnapshot.getValue(User.class);
                if(userData == null){
                    return;
                }
                nameEdit.setText(userData.getName());
                cityEdit.setText(userData.getCity());
                stateEdit.setText(userData.getState());
                // Concatenating with "" turns the code into text, so setText never receives a
                // number, which its int overload would treat as a string resource id.
                codeEdit.setText(userData.getActivationCode()+"");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
                // On a cancelled read the fields stay as inflated, and a short toast reports the
                // error.
                Toast.makeText(rootView.getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the save button registers this listener; the id check keeps other views out.
        if(v.getId() == R.id.bt_profile_save){
            // Each field is checked on its own; an empty one gets an inline error and its database
            // child is left unchanged.
            if(this.nameEdit.getText().toString().isEmpty()){
                this.nameEdit.setError(getString(R.string.field_required_error));
            } else {
                // setValue writes just the name child, so the other fields of the user record,
                // such as the activation code, stay untouched.
                FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("name").setValue(this.nameEdit.getText().toString());
            }
            if(this.cityEdit.getText().toString().isEmpty()){
                this.cityEdit.setError(getString(R.string.field_required_error));
            } else {
                FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("city").setValue(this.cityEdit.getText().toString());
            }
            if(this.stateEdit.getText().toString().isEmpty()){
                this.stateEdit.setError(getString(R.string.field_required_error));
            } else {
                // Only this write has a success listener, so the toast appears when state is
                // saved, whether or not name or city were written, and never when state is empty.
                FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("state")
                        .setValue(this.stateEdit.getText().toString()).addOnSuccessListener(result -> {
                    Toast.makeText(rootView.getContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                });
            }
        }
    }
}
