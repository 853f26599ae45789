/*
 * Hosts the signed-in part of the app. onCreate writes the messaging token, starts a live listener
 * that mirrors activationStatus into preferences, and starts LocationService. It then applies the
 * user's online flag to preferences and the switch, and may show a one-time prompt. Navigation
 * keeps its state in two static fields, navItemIndex for the section and CURRENT_ITEM for the
 * fragment tag. Every path that changes them then calls loadHomeFragment, which swaps fragments by
 * posting to a Handler. Logout signs out and finishes with RESULT_OK, and the back key steps from
 * the drawer to home and then out.
 */
package com.dordaro.securitycare.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.fragments.AboutFragment;
import com.dordaro.securitycare.fragments.HomeFragment;
import com.dordaro.securitycare.fragments.ProfileFragment;
import com.dordaro.securitycare.fragments.ProtectFragment;
import com.dordaro.securitycare.service.LocationService;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaredrummler.android.device.DeviceName;

import java.util.Locale;

/**
 * Drawer host for the home, protect, profile and about sections. It also relays activity results
 * to HomeFragment and ProtectFragment and handles the contacts permission request.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tag of the shown section's fragment. loadHomeFragment and onActivityResult look the fragment
     * up by it.
     */
    public static String CURRENT_ITEM;
    /**
     * Section index: 0 home, 1 protect, 2 profile, 3 about. Being static, it outlives recreation,
     * and selectNavMenu also uses it as a position in the drawer menu.
     */
    private static int navItemIndex = 0;
    private static final String ITEM_HOME = "home";
    private static final String ITEM_ABOUT = "about";
    private static final String ITEM_PROFILE = "profile";
    private static final String ITEM_PROTECT = "protect";
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Handler handler;
    private Switch offlineSwitch;
    /**
     * Kept with statusListener so that onDestroy can detach the live listener from the same node.
     */
    private DatabaseReference statusRef;
    private ValueEventListener statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView)findViewById(R.id.tv_main_version)).setText(getString(R.string.version, "1.7.6"));

        // One try covers three steps. If saveTokenId or startCodeUpdates throws, the later steps
        // are skipped, the error is pushed under errors, and onCreate carries on with the UI.
        try {
            saveTokenId();
            startCodeUpdates();
            startService(new Intent(MainActivity.this, LocationService.class));
        } catch (Exception e) {
            //Logging to Firebase
            com.dordaro.securitycare.classes.Error error = new com.dordaro.securitycare.classes.Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("MainActivity.java:onCreate");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }

        toolbar = findViewById(R.id.tb_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nv_main);
        offlineSwitch = findViewById(R.id.switch_offline);

        // Codes ending in "k12", in any letter case, are forced online and the switch is hidden.
        if (SecurityCare.currentUser.getActivationCode().toLowerCase().endsWith("k12")) {
            // Changes only the in-memory user. Nothing goes to the database unless the switch is
            // toggled.
            SecurityCare.currentUser.setOnline(true);
            offlineSwitch.setVisibility(View.GONE);
        }
        // Copies the online flag, forced or stored, into preferences under "online".
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("online", SecurityCare.currentUser.isOnline()).apply();

        // Created on the main thread before setupNavView and the first loadHomeFragment, both of
        // which post fragment swaps to it.
        handler = new Handler();

        setupNavView();

        // After recreation the fragment manager restores the shown fragment, so only a fresh start
        // loads home.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_ITEM = ITEM_HOME;
            loadHomeFragment();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.first_time_message));
        // OK jumps to the protect section, index 1; not now only dismisses.
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            navItemIndex = 1;
            CURRENT_ITEM = ITEM_PROTECT;
            loadHomeFragment();
        });

        builder.setNegativeButton(getString(R.string.not_now), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        // The flag is cleared as soon as the dialog shows, so a later onCreate that reads it skips
        // the prompt.
        if (SecurityCare.isFirstTime) {
            builder.show();
            SecurityCare.isFirstTime = false;
        }

        // Set before the listener is attached, so the initial state triggers no database write and
        // no toast.
        offlineSwitch.setChecked(SecurityCare.currentUser.isOnline());
        offlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A toggle updates three copies in turn: the in-memory user, the user's online node,
            // and the online preference.
            SecurityCare.currentUser.setOnline(isChecked);
            FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID() + "/online").setValue(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("online", SecurityCare.currentUser.isOnline()).apply();
            if (isChecked) {
                Toast.makeText(this, R.string.status_online, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.status_offline, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Mirrors the user's activationStatus node into the preference Refs.SP_CODE_STATUS for as long
     * as the listener stays registered.
     */
    private void startCodeUpdates() {
        try {
            // Stays registered and fires again on every change to activationStatus, until this
            // screen is destroyed.
            statusRef = FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("activationStatus");
            statusListener = statusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String status = null;
                    try {
                        // Example: a stored string "2" reads directly. A stored number 2 makes the
                        // String read throw, and the Long fallback gives "2". Either way, 2 is
                        // saved as an int.
                        status = dataSnapshot.getValue(String.class);
                    } catch (DatabaseException e) {
                        // the status may be stored as a number
                        status = String.valueOf(dataSnapshot.getValue(Long.class));
                    }
                    // A missing node gives null and leaves the stored code status unchanged.
                    if (status != null) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(Refs.SP_CODE_STATUS, Integer.valueOf(status)).apply();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });
        } catch (Exception e) {
            //Logging to Firebase
            com.dordaro.securitycare.classes.Error error = new com.dordaro.securitycare.classes.Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("MainActivity.java:startCodeUpdates");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when startCodeUpdates threw before registering, so there is nothing to remove.
        if (statusListener != null) {
            statusRef.removeEventListener(statusListener);
        }
        super.onDestroy();
    }

    /**
     * Chooses the drawer menu by language, then wires up item selection and the hamburger toggle.
     */
    private void setupNavView() {
        Log.e("DEBUG", Locale.getDefault().toString());
        // Takes the first two characters of the locale string. pt_BR gives pt and drawer_menu;
        // es_AR, en_US or any other value gives drawer_menu_es.
        String language = Locale.getDefault().toString().substring(0, 2);

        switch (language) {
            case "pt":
                navigationView.inflateMenu(R.menu.drawer_menu);
                break;
            default:
                navigationView.inflateMenu(R.menu.drawer_menu_es);
                break;
        }

        // Section items set both navigation fields. Link items open pages, in a Custom Tab or, for
        // community, in the external browser. Links and logout leave both fields as they are, so
        // the loadHomeFragment call below finds the shown fragment by its tag and only closes the
        // drawer.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.drawer_menu_about:
                    navItemIndex = 3;
                    CURRENT_ITEM = ITEM_ABOUT;
                    break;
                case R.id.drawer_menu_about_us:
                    openChromeView("https://site.example/acerca-de");
                    break;
                case R.id.drawer_menu_community:
                    openBrowser("https://blog.example");
                    break;
                case R.id.drawer_menu_contact:
                    openChromeView("https://site.example/contacto");
                    break;
                case R.id.drawer_menu_home:
                    navItemIndex = 0;
                    CURRENT_ITEM = ITEM_HOME;
                    break;
                case R.id.drawer_menu_logout:
                    // Signing out first means LoginActivity finds no user on its next start.
                    // RESULT_OK, relayed by Login2Activity when that screen started this one,
                    // tells LoginActivity to stay and clear its field.
                    FireUtils.getAuth().signOut();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.drawer_menu_privacy:
                    openChromeView("https://site.example");
                    break;
                case R.id.drawer_menu_profile:
                    navItemIndex = 2;
                    CURRENT_ITEM = ITEM_PROFILE;
                    break;
                case R.id.drawer_menu_protect:
                    navItemIndex = 1;
                    CURRENT_ITEM = ITEM_PROTECT;
                    break;
                default:
                    navItemIndex = 0;
            }

            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
            } else {
                menuItem.setChecked(true);
            }
            menuItem.setChecked(true);

            loadHomeFragment();
            return true;
        });

        // Ties the toolbar's navigation button to the drawer. syncState sets the indicator to the
        // drawer's current state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Shows the section named by navItemIndex and CURRENT_ITEM, after first marking it in the
     * drawer.
     */
    private void loadHomeFragment() {
        selectNavMenu();

        // A fragment already tagged CURRENT_ITEM means the section is on screen, so selecting it
        // again only closes the drawer.
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_ITEM) != null) {
            drawerLayout.closeDrawers();
            return;
        }

        // Reads navItemIndex when it runs, not when it is posted, so the latest selection wins.
        Runnable mPendingRunnable = () -> {
            // update the main content by replacing fragments
            Fragment fragment = getHomeFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fl_main, fragment, CURRENT_ITEM);
            // commitAllowingStateLoss does not throw if the activity's state was already saved by
            // the time the posted swap runs.
            fragmentTransaction.commitAllowingStateLoss();
        };

        if (mPendingRunnable != null) {
            // Posting lets the drawer start closing now; the swap runs on a later turn of the main
            // loop.
            handler.post(mPendingRunnable);
        }

        drawerLayout.closeDrawers();
        // Rebuilds the options menu for the new section.
        invalidateOptionsMenu();
    }

    private void selectNavMenu() {
        // Checks the menu item by its position, not by its id.
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }

    private Fragment getHomeFragment() {
        // Any index outside 1 to 3 falls back to HomeFragment.
        switch (navItemIndex) {
            case 3:
                return new AboutFragment();
            case 2:
                return new ProfileFragment();
            case 1:
                return new ProtectFragment();
            case 0:
            default:
                return new HomeFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then returns to home, then does the default back. The last
        // finishes with the default RESULT_CANCELED, which LoginActivity, directly or through
        // Login2Activity, takes as a reason to close too.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        if (navItemIndex != 0) {
            navItemIndex = 0;
            CURRENT_ITEM = ITEM_HOME;
            loadHomeFragment();
            return;
        }

        super.onBackPressed();
    }

    private void saveTokenId() {
        try {
            // Writes the instance ID token to the user's tokenId once the token arrives. The try
            // covers only starting the request; a failure inside the callback never reaches the
            // catch.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult ->
                    FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("tokenId").setValue(instanceIdResult.getToken()));
        } catch (Exception e) {
            //Logging to Firebase
            com.dordaro.securitycare.classes.Error error = new com.dordaro.securitycare.classes.Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("MainActivity.java:saveTokenId");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to HomeFragment or ProtectFragment, and only while it is the shown
        // section. Other sections do not receive them.
        Fragment current = getSupportFragmentManager().findFragmentByTag(CURRENT_ITEM);

        if (current != null) {
            if (current instanceof HomeFragment || current instanceof ProtectFragment) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Refs.CONTACTS_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The contact pick, whose result reaches ProtectFragment through
                // onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), Refs.CONTACT_CHOOSE_REQUEST_CODE);
            } else {
                Toast.makeText(this, getString(R.string.request_contacts_permission), Toast.LENGTH_LONG).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openBrowser(String url) {
        // ACTION_VIEW hands the URL to whichever app handles it, outside this app.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void openChromeView(String url) {
        // Opens the URL in a Custom Tab over this activity.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    public void switchToOnline() {
        // If the switch was off, turning it on fires its change listener, which writes the online
        // flag to the database and preferences and shows the toast. If it is already on, nothing
        // happens.
        offlineSwitch.setChecked(true);
    }
}
