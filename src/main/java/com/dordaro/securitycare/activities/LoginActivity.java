/*
 * Drives the phone step of sign-in and the resume of an existing session. doLogin starts phone
 * verification. The callback field either maps a failure to an error message or, once a code is
 * sent, looks the number up in users and hands the phone and verification id to the next screen
 * through SecurityCare's static fields. onStart skips the phone step when Firebase already has a
 * user, after first starting getData. getData reloads the record, subscribes to a messaging topic
 * taken from the activation code and writes device details. Results from child screens either keep
 * this screen with an empty field or close it.
 */
package com.dordaro.securitycare.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.classes.DebugInfo;
import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.dordaro.securitycare.utils.StringFilter;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hbb20.CountryCodePicker;
import com.jaredrummler.android.device.DeviceName;

import java.util.concurrent.TimeUnit;

/**
 * First login step. It sends an SMS code to the number built from the country picker and the phone
 * field. A known number then opens Login2Activity and a new one opens RegisterActivity. All child
 * screens share one request code.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private CountryCodePicker ccp;
    private EditText phoneEdit;
    private ProgressBar progressBar;
    /**
     * Callbacks for verifyPhoneNumber. The progress bar shown in doLogin is hidden in
     * onVerificationFailed and in both outcomes of the lookup started in onCodeSent.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {

        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            progressBar.setVisibility(View.INVISIBLE);

            // Checked in order and the first match wins. Only the API-unavailable case uses a
            // toast; every other case puts its message on the phone field.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                phoneEdit.setError(getString(R.string.invalid_phone_error));
            } else if (e instanceof FirebaseTooManyRequestsException) {
                phoneEdit.setError(getString(R.string.request_limit_error));
            } else if (e instanceof FirebaseApiNotAvailableException) {
                Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            } else if (e instanceof FirebaseNetworkException) {
                phoneEdit.setError(getString(R.string.no_connection_error));
            } else {
                phoneEdit.setError(getString(R.string.unknown_error));
            }
            e.printStackTrace();
        }

        @Override
        public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            // Looks for any users record whose phone equals the picker's country code and typed
            // number joined after a plus sign. This is the same string that doLogin sent for
            // verification.
            FireUtils.getDatabaseRef().child("users").orderByChild("phone").equalTo(ccp.getFullNumberWithPlus()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Both are stored before either child starts. Login2Activity prefills its
                    // phone field from this user and builds its credential from this id.
                    SecurityCare.currentUser.setPhone(ccp.getFullNumberWithPlus());
                    SecurityCare.verificationId = verificationId;
                    // Any count above zero, duplicates included, counts as a known number. Zero
                    // opens registration.
                    if (dataSnapshot.getChildrenCount() > 0) {
                        startActivityForResult(new Intent(LoginActivity.this, Login2Activity.class), Refs.MAIN_ACTIVITY_REQUEST_CODE);
                    } else {
                        startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), Refs.MAIN_ACTIVITY_REQUEST_CODE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    progressBar.setVisibility(View.INVISIBLE);
                    phoneEdit.setError(getString(R.string.unknown_error));
                    databaseError.toException().printStackTrace();
                }
            });
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time this screen starts, so a signed-in session skips the phone step. getData
        // only starts an asynchronous read, so MainActivity is launched without waiting for it.
        if (FireUtils.getAuth().getCurrentUser() != null) {
            getData();
            startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), Refs.MAIN_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ccp = findViewById(R.id.ccp_login);
        phoneEdit = findViewById(R.id.et_login);
        Button loginButton = findViewById(R.id.bt_login);
        progressBar = findViewById(R.id.pb_login);

        // Registering the field lets getFullNumberWithPlus combine the picker's country code with
        // the typed number, and auto-formatting formats the digits as they are typed.
        ccp.setAutoDetectedCountry(true);
        ccp.setNumberAutoFormattingEnabled(true);
        ccp.registerCarrierNumberEditText(phoneEdit);
        loginButton.setOnClickListener(this);
    }

    /**
     * Reloads the signed-in user's record into SecurityCare.currentUser, then subscribes to a
     * messaging topic and refreshes the user's debugInfo node.
     */
    private void getData() {
        try {
            // The id is set first because the read path below is built from it.
            SecurityCare.currentUser.setId(FireUtils.getAuth().getCurrentUser().getUid());
            FireUtils.getDatabaseRef().child("users").child(SecurityCare.currentUser.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The loaded record replaces the whole currentUser object, including the id
                    // set above. An account without a record (registration cut short) keeps the
                    // user it has, and nothing is written for it.
                    User user = dataSnapshot.getValue(User.class);
                    if (user == null) {
                        return;
                    }
                    SecurityCare.currentUser = user;

                    // A null or empty code gets the literal default written to the user's
                    // activationCode. The local copy and the topic subscription follow only after
                    // that write succeeds. A stored code is passed through StringFilter.filter
                    // before it is used as the topic, while the default is used as the topic
                    // unchanged.
                    if (SecurityCare.currentUser.getActivationCode() == null || SecurityCare.currentUser.getActivationCode().isEmpty()) {
                        String path = "users/" + FireUtils.getUID() + "/activationCode";
                        FireUtils.getDatabaseRef().child(path).setValue("protecao").addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                SecurityCare.currentUser.setActivationCode("protecao");
                                FirebaseMessaging.getInstance().subscribeToTopic("protecao");
                            }
                        });
                    } else {
                        String path = SecurityCare.currentUser.getActivationCode();
                        FirebaseMessaging.getInstance().subscribeToTopic(StringFilter.filter(path));
                    }
                    // setValue replaces the whole debugInfo node, so each load keeps only the
                    // latest app version, device name, SDK level and access time in milliseconds.
                    DebugInfo debugInfo = new DebugInfo();
                    debugInfo.setAppVersion("1.7.6");
                    debugInfo.setDeviceModel(DeviceName.getDeviceName());
                    debugInfo.setDeviceVersion(Build.VERSION.SDK_INT);
                    debugInfo.setLastAccess(System.currentTimeMillis());
                    FireUtils.getDatabaseRef().child("users").child(FireUtils.getUID()).child("debugInfo").setValue(debugInfo);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });
        } catch (Exception e) {
            //Logging to Firebase
            com.dordaro.securitycare.classes.Error error = new com.dordaro.securitycare.classes.Error();
            // Only exceptions thrown while setting up the read land here; failures of the read
            // itself go to onCancelled. Each one is pushed as a new child under errors, holding
            // the uid, device name, location label, message and time.
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("LoginActivity.java:getData");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the login button registers this activity as its click listener.
        if (view.getId() == R.id.bt_login) {
            doLogin();
        }
    }

    /**
     * Checks only that the field is not empty. The number actually sent comes from the picker,
     * which reads phoneEdit through registerCarrierNumberEditText.
     */
    private void doLogin() {
        if (phoneEdit.getText().toString().isEmpty()) {
            phoneEdit.setError(getString(R.string.field_required_error));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        String phoneNumber = ccp.getFullNumberWithPlus();
        // Uses a two-minute timeout. Passing the activity scopes the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 2, TimeUnit.MINUTES, LoginActivity.this, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Refs.MAIN_ACTIVITY_REQUEST_CODE) {
            // RESULT_OK comes back on logout or from the back arrow in Login2Activity, and
            // means stay and clear the field. Any other result closes this screen too.
            if (resultCode == RESULT_OK) {
                phoneEdit.setText("");
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
