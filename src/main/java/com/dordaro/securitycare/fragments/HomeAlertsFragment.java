/*
 * Shows two lists. One holds alerts for the phones this user protects, read from Firebase; the
 * other holds nearby users whose status is 1, taken from the shared SecurityCare.nearbyUsers map.
 * Any change under the alerts node, and each swipe-to-refresh, reruns loadData, which reads the
 * protected phone keys and then fires one query per phone; each answer appends to the current
 * alertList and rebinds the adapter. alertsListener is registered in onCreateView and removed in
 * onDestroyView, and setUserVisibleHint refreshes the nearby count and list when the page becomes
 * visible.
 */
package com.dordaro.securitycare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.adapters.AlertAdapter;
import com.dordaro.securitycare.adapters.NearbyUsersAdapter;
import com.dordaro.securitycare.classes.Alert;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.utils.FireUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

public class HomeAlertsFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView nearbyRecyclerView;
    private TextView nearbyText;
    private AlertAdapter adapter;
    private View rootView;
    /**
     * Phone keys read from users/<uid>/protected and replaced on each load; listener answers keep
     * an Alert only for a phone that is still in this list.
     */
    private ArrayList<String> protectedList;
    /**
     * Rows of the load in progress; each loadData swaps in a new list, which is how listener
     * recognises and drops answers from older loads.
     */
    private ArrayList<Alert> alertList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        SwipeRefreshLayout refresher = this.rootView.findViewById(R.id.alerts_srl);
        refresher.setOnRefreshListener(() -> {
            loadData();
            // The spinner stops right away; loadData runs asynchronously and its results arrive
            // later through the listeners.
            refresher.setRefreshing(false);
        });

        this.alertList = new ArrayList<>();
        this.recyclerView = rootView.findViewById(R.id.rv_alerts);
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this.rootView.getContext());
        recyclerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(recyclerLayoutManager);
        this.adapter = new AlertAdapter(this.rootView.getContext(), this.alertList);
        this.recyclerView.setAdapter(this.adapter);


        // Only nearby users with status 1 are listed, while the count text below uses the size of
        // the whole map.
        ArrayList<User> nearbyInAlert = new ArrayList<>();
        Iterator<User> in = SecurityCare.nearbyUsers.values().iterator();
        while(in.hasNext()){
            User currUser = in.next();
            if(currUser.getStatus() == 1){
                nearbyInAlert.add(currUser);
            }
        }

        this.nearbyRecyclerView = this.rootView.findViewById(R.id.rv_nearby);
        LinearLayoutManager nearbyLayoutManager = new LinearLayoutManager(this.rootView.getContext());
        nearbyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.nearbyRecyclerView.setLayoutManager(nearbyLayoutManager);
        this.nearbyRecyclerView.setAdapter(new NearbyUsersAdapter(rootView.getContext(), nearbyInAlert));


        this.nearbyText = this.rootView.findViewById(R.id.tv_nearby_users);
        // Picks the text by map size, e.g. three users gives plural_users_nearby formatted with
        // "3".
        if(SecurityCare.nearbyUsers.size() == 0){
            nearbyText.setText(getString(R.string.no_users_nearby));
        } else if(SecurityCare.nearbyUsers.size() == 1){
            nearbyText.setText(getString(R.string.singular_user_nearby));
        } else if(SecurityCare.nearbyUsers.size() > 1){
            nearbyText.setText(getString(R.string.plural_users_nearby, String.valueOf(SecurityCare.nearbyUsers.size())));
        }

        // A Firebase value listener fires once with the current data when it is registered, which
        // triggers the first loadData, so no direct call is made here.
        registerUpdates();

        return this.rootView;
    }

    private void loadData(){
        // Needs a signed-in user, since getCurrentUser() returns null otherwise.
        String uid = FireUtils.getAuth().getCurrentUser().getUid();
        FireUtils.getDatabaseRef().child("users").child(uid).child("protected").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Fresh lists make any answers still pending from an earlier load fail the
                // identity check in listener.
                protectedList = new ArrayList<>();
                alertList = new ArrayList<>();
                for(DataSnapshot iterator : dataSnapshot.getChildren()){
                    // Snapshot child keys are already unique, so the contains check only guards
                    // against repeats.
                    if(!protectedList.contains(iterator.getKey())){
                        protectedList.add(iterator.getKey());
                    }
                }

                for(String phone : protectedList){
                    // One single-value query per phone, each answered by its own listener;
                    // limitToFirst(1) reads at most one matching user.
                    FireUtils.getDatabaseRef().child("users").orderByChild("phone").equalTo(phone).limitToFirst(1).addListenerForSingleValueEvent(listener(phone, alertList));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * The listener for one phone's query of the load that owns rows. An empty result adds nothing,
     * since the loop body never runs; an answer that comes after a later load replaced the list is
     * dropped.
     */
    private ValueEventListener listener(String phoneRef, ArrayList<Alert> rows) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(rows != alertList){
                    return;
                }
                for(DataSnapshot iterator : snapshot.getChildren()){
                    String name = iterator.child("name").getValue(String.class);
                    // status is read as an Integer so a missing field comes back as null rather
                    // than failing on unboxing.
                    Integer status = iterator.child("status").getValue(Integer.class);
                    String key = iterator.getKey();

                    // A row is added only if the phone is still protected in the current load.
                    if(protectedList.contains(phoneRef)){
                        if(status != null){
                            alertList.add(new Alert(key, name, status));
                        } else {
                            // A matched user without a status is shown by phone, with an empty key
                            // and status -1.
                            alertList.add(new Alert("", phoneRef, -1));
                        }
                    }
                    // The adapter is rebuilt and rebound after each child, so the list shows rows
                    // as they arrive.
                    adapter = new AlertAdapter(rootView.getContext(), alertList);
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                error.toException().printStackTrace();
            }
        };
    }

    private void registerUpdates(){
        DatabaseReference dbRef = FireUtils.getDatabaseRef().child("alerts");
        // Removing first keeps repeated calls from registering alertsListener twice.
        dbRef.removeEventListener(this.alertsListener);
        dbRef.addValueEventListener(this.alertsListener);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener here pairs with registerUpdates, so it stops calling loadData once
        // the view it fills is gone.
        FireUtils.getDatabaseRef().child("alerts").removeEventListener(this.alertsListener);
        super.onDestroyView();
    }

    /**
     * Field initialisers run during construction, before onCreateView, so alertsListener is
     * already set when registerUpdates uses it.
     */
    private ValueEventListener alertsListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            loadData();
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            error.toException().printStackTrace();
        }
    };

    /**
     * When the page becomes visible, this recomputes the nearby text and the status-1 list from
     * SecurityCare.nearbyUsers, which may have changed since onCreateView, the same way
     * onCreateView does.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if(SecurityCare.nearbyUsers.size() == 0){
                nearbyText.setText(getString(R.string.no_users_nearby));
            } else if(SecurityCare.nearbyUsers.size() == 1){
                nearbyText.setText(getString(R.string.singular_user_nearby));
            } else if(SecurityCare.nearbyUsers.size() > 1){
                nearbyText.setText(getString(R.string.plural_users_nearby, String.valueOf(SecurityCare.nearbyUsers.size())));
            }


            ArrayList<User> nextList = new ArrayList<>();
            Iterator<User> in = SecurityCare.nearbyUsers.values().iterator();
            while(in.hasNext()){
                User currUser = in.next();
                if(currUser.getStatus() == 1){
                    nextList.add(currUser);
                }
            }

            this.nearbyRecyclerView.setAdapter(new NearbyUsersAdapter(rootView.getContext(), nextList));
        }
    }
}
