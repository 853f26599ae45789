/*
 * Gates app start-up. It requests any missing location permission and finishes when one is
 * refused; with a network connection, it then compares this build's version with
 * minimumVersion/android in the database. A build at or above the minimum continues. For a
 * signed-in user, the record is loaded into SecurityCare.currentUser and the device locale saved
 * to it before LoginActivity opens; a signed-out user goes straight to LoginActivity. An older
 * build sends the user to the store listing instead. Database errors and a missing connection skip
 * the remaining checks and open LoginActivity.
 */
package com.dordaro.securitycare.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.dordaro.securitycare.utils.Utils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();

        // Initializes Firebase and sets the auth language from the device locale each time the
        // screen starts.
        FirebaseApp.initializeApp(this);
        FireUtils.getAuth().useAppLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPermissions();

    }

    /**
     * Collects the fine and coarse location permissions that are not yet granted and asks for them
     * in one request; with none missing, it goes straight to continueTo.
     */
    private void checkPermissions()
    {
        ArrayList<String> askPermission = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            askPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            askPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (askPermission.size() > 0)
        {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    askPermission.toArray(new String[0]), Refs.PERMISSION_REQUEST_CODE);
        }
        else
        {
            continueTo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only this screen's own request code is handled; the superclass call below runs for every
        // result.
        if (requestCode == Refs.PERMISSION_REQUEST_CODE)
        {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated like a refusal.
            if (grantResults.length > 0)
            {
                boolean denied = false;

                // One refusal is enough: fine granted but coarse denied still shows the error and
                // finishes.
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        denied = true;
                    }
                }

                if (denied)
                {
                    Toast.makeText(this, getString(R.string.permission_error), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    continueTo();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.permission_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void continueTo()
    {
        if (Utils.isNetworkAvailable(this))
        {
            FireUtils.getDatabaseRef().child("minimumVersion")
                    .child("android")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // version code of this build
                            int version = 64;
                            int currentVersion = dataSnapshot.getValue(Integer.class);

                            // With this build at 64, a stored minimum of 60 or 64 lets start-up
                            // continue, while 65 shows the outdated message.
                            if (version >= currentVersion)
                            {
                                if (FireUtils.getAuth().getCurrentUser() != null)
                                {
                                    loadUserData();
                                }
                                else
                                {
                                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                                    finish();
                                }

                            }
                            else
                            {
                                // The splash screen finishes first. Then the store app is opened
                                // through a market: link, falling back to the web page of the
                                // listing when no app handles that scheme.
                                Toast.makeText(SplashActivity.this, getString(R.string.outdated_version_error), Toast.LENGTH_SHORT).show();
                                finish();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // A failed version read does not block the user, who goes on to
                            // LoginActivity without the check.
                            DatabaseException e = databaseError.toException();
                            e.printStackTrace();
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        }
                    });

        }
        else
        {
            // Without a connection, the version check and user load are skipped.
            Toast.makeText(this, getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Reads the signed-in user's record once and, on success, stores the locale in its lang field
     * before LoginActivity opens.
     */
    private void loadUserData()
    {
        FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Replaces the shared current user with the stored record. An account without a
                // record (registration cut short) is signed out, so that it registers again.
                SecurityCare.currentUser = dataSnapshot.getValue(User.class);
                if (SecurityCare.currentUser == null) {
                    SecurityCare.currentUser = new User();
                    FireUtils.getAuth().signOut();
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                String locale = Locale.getDefault().toString();
                // keep at most the "ll_CC" part of the locale
                String localeStr = locale.substring(0, Math.min(5, locale.length()));
                FireUtils.getDatabaseRef().child("users/" + FireUtils.getUID() + "/lang")
                        .setValue(localeStr).addOnCompleteListener(task -> {
                    // LoginActivity opens once the write completes, whether it succeeded or not.
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DatabaseException e = databaseError.toException();
                e.printStackTrace();
                // A failed read also ends at LoginActivity, leaving SecurityCare.currentUser as it
                // was.
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
