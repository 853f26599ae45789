package com.dordaro.securitycare.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.adapters.ProtectorsAdapter;
import com.dordaro.securitycare.classes.Protector;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.PhoneManager;
import com.dordaro.securitycare.utils.Refs;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The protect section: the user's protectors, kept under users/<uid>/friends with the phone as
 * key, and a button to add one from the contacts.
 */
public class ProtectFragment extends Fragment {

    private ArrayList<Protector> protectorList = new ArrayList<>();
    private ProtectorsAdapter adapter;
    private DatabaseReference friendsRef;
    /**
     * Counts the loads of the friends list, so name lookups answered after a newer load are
     * dropped.
     */
    private int loadCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_protect, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_protectors);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ProtectorsAdapter(rootView.getContext(), protectorList, getChildFragmentManager());
        recyclerView.setAdapter(adapter);

        FloatingActionButton addButton = rootView.findViewById(R.id.fab_protect);
        addButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // MainActivity.onRequestPermissionsResult opens the picker once it is granted.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, Refs.CONTACTS_PERMISSION_REQUEST_CODE);
            } else {
                // Started on the activity, as the permission path does, so the result comes back
                // through MainActivity.onActivityResult either way.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), Refs.CONTACT_CHOOSE_REQUEST_CODE);
            }
        });

        friendsRef = FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID()).child("friends");
        friendsRef.addValueEventListener(friendsListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        friendsRef.removeEventListener(friendsListener);
        super.onDestroyView();
    }

    /**
     * Rebuilds the list on every change. Each key is a phone; the name is that of the user
     * registered with it, or null when there is none.
     */
    private ValueEventListener friendsListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            int load = ++loadCount;
            protectorList.clear();
            adapter.notifyDataSetChanged();
            for (DataSnapshot friend : dataSnapshot.getChildren()) {
                String phone = friend.getKey();
                FireUtils.getDatabaseRef().child("users").orderByChild("phone").equalTo(phone).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (load != loadCount) {
                            return;
                        }
                        String name = null;
                        for (DataSnapshot user : snapshot.getChildren()) {
                            name = user.child("name").getValue(String.class);
                        }
                        protectorList.add(new Protector(name, phone));
                        adapter.notifyItemInserted(protectorList.size() - 1);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        databaseError.toException().printStackTrace();
                    }
                });
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            databaseError.toException().printStackTrace();
        }
    };

    /**
     * MainActivity hands results here while this section is shown; the contact pick is the one
     * handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Refs.CONTACT_CHOOSE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String phone = PhoneManager.convertToInternational(readPhone(data.getData()));
            if (phone.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.invalid_contact_phone), Toast.LENGTH_LONG).show();
                return;
            }
            addProtector(phone);
        }
    }

    /**
     * The first number of the picked contact, or an empty string when it has none.
     */
    private String readPhone(Uri contactUri) {
        ContentResolver resolver = getActivity().getContentResolver();
        String number = "";
        Cursor contact = resolver.query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (contact != null) {
            if (contact.moveToFirst()) {
                String id = contact.getString(0);
                Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (phones != null) {
                    if (phones.moveToFirst() && phones.getString(0) != null) {
                        number = phones.getString(0);
                    }
                    phones.close();
                }
            }
            contact.close();
        }
        return number;
    }

    /**
     * Stores the phone as a protector; when it belongs to a registered user, that user also gets
     * this user's phone under protected, so they see this user among their alerts.
     */
    private void addProtector(String phone) {
        FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID()).child("friends").child(phone).setValue(true);
        setProtected(phone, true);
    }

    /**
     * Sets this user's phone under protected to the value (true, or null to delete it) on the
     * user registered with the given phone, if there is one.
     */
    public static void setProtected(String phone, Boolean value) {
        DatabaseReference usersRef = FireUtils.getDatabaseRef().child("users");
        usersRef.orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    usersRef.child(user.getKey()).child("protected").child(SecurityCare.currentUser.getPhone()).setValue(value);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }
}
