/*
 * Second login step: it takes the SMS code, signs in with the verification id that LoginActivity
 * stored in SecurityCare, and once signed in loads the user record and opens MainActivity. The
 * verify button only starts sign-in. Moving on is driven by the auth state listener, which
 * Firebase also calls right after registration, so a session that is already signed in moves on at
 * once. The listener removes itself after its first signed-in call, and onDestroy removes it
 * again. MainActivity's result is passed straight back to LoginActivity.
 */
package com.dordaro.securitycare.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

public class Login2Activity extends AppCompatActivity {
    private TextView phoneEdit;
    private EditText codeEdit;
    private ProgressBar progressBar;
    /**
     * Runs on auth changes. While signed in, it writes the instance ID token under the user's
     * tokenId and separately reads the user's node once. Only that read, not the token write,
     * leads to the start of MainActivity.
     */
    private FirebaseAuth.AuthStateListener listener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            // Hidden on every call, including the signed-out call that comes right after
            // registration.
            progressBar.setVisibility(View.INVISIBLE);
            if (FireUtils.getAuth().getCurrentUser() != null) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                    FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).child("tokenId").setValue(instanceIdResult.getToken()).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            task.getException().printStackTrace();
                        }
                    });
                });
                FireUtils.getDatabaseRef().child("users").child(FireUtils.getAuth().getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Replaces the shared user with the stored record before MainActivity
                        // starts, because MainActivity reads its activation code and online flag.
                        SecurityCare.currentUser = dataSnapshot.getValue(User.class);
                        startActivityForResult(new Intent(Login2Activity.this, MainActivity.class), Refs.MAIN_ACTIVITY_REQUEST_CODE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(Login2Activity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        databaseError.toException().printStackTrace();
                    }
                });
                // Here this is the listener itself. Removing it keeps later auth changes, such as
                // a sign-out, from starting MainActivity a second time.
                FireUtils.getAuth().removeAuthStateListener(this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        ((Toolbar)findViewById(R.id.tb_login2)).setNavigationOnClickListener(view -> {
            // LoginActivity treats RESULT_OK as "stay and clear the phone field" rather than
            // closing.
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.tv_login2_disclaimer).setOnClickListener(view -> openChromeView(getString(R.string.politics_url)));
        FireUtils.getAuth().addAuthStateListener(listener);
        progressBar = findViewById(R.id.pb_login2);
        phoneEdit = findViewById(R.id.et_login2_phone);
        codeEdit = findViewById(R.id.et_login2_code);
        Button verify = findViewById(R.id.bt_login2);

        // LoginActivity sets this phone on the shared user in onCodeSent before starting this
        // screen.
        phoneEdit.setText(SecurityCare.currentUser.getPhone());

        verify.setOnClickListener(view -> {
            if (phoneEdit.getText().toString().isEmpty()) {
                phoneEdit.setError(getString(R.string.field_required_error));
                return;
            }

            if (codeEdit.getText().toString().isEmpty()) {
                codeEdit.setError(getString(R.string.field_required_error));
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            // Pairs the verification id saved in LoginActivity's onCodeSent with the typed code.
            // Success needs no handling here, since the auth listener reacts to the new user.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(SecurityCare.verificationId, codeEdit.getText().toString());
            FireUtils.getAuth().signInWithCredential(credential).addOnCompleteListener(task -> {
                // On failure the spinner stops and the error goes on the code field, leaving both
                // fields for another try.
                if (!task.isSuccessful()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    codeEdit.setError(getString(R.string.login_code_error));
                    task.getException().printStackTrace();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        // A screen left before sign-in finished must not keep listening.
        FireUtils.getAuth().removeAuthStateListener(listener);
        super.onDestroy();
    }

    /**
     * Opens the URL in a Custom Tab over this activity.
     */
    public void openChromeView(String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relays MainActivity's result unchanged so LoginActivity can decide. RESULT_OK from
        // logout keeps it open. Any other result, including the default RESULT_CANCELED from the
        // back key, closes it too.
        if (requestCode == Refs.MAIN_ACTIVITY_REQUEST_CODE) {
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
