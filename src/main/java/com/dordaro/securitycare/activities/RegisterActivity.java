/*
 * Registers a new account in two asynchronous stages. Pressing the register button checks that all
 * six form fields are filled and sends the typed security code to a REST API through Retrofit. An
 * accepted answer stores the returned code and activation status, then signs in with a phone
 * credential built from the shared verification id and the typed SMS code. The auth state listener
 * is added in onCreate and removed in onDestroy. It reacts to that sign-in by filling the shared
 * SecurityCare.currentUser from the form, writing it under users/<uid> and opening MainActivity
 * for a result. The verification callback must set codeRef and the activation status before
 * sign-in, because the listener reads both when it builds the record.
 */
package com.dordaro.securitycare.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.api.APIResponse;
import com.dordaro.securitycare.api.APIService;
import com.dordaro.securitycare.utils.FireUtils;
import com.dordaro.securitycare.utils.Refs;
import com.dordaro.securitycare.utils.StringFilter;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves as the click listener for the register button and both help icons, all routed through
 * onClick.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout layout;
    private TextView phoneEdit;
    private EditText nameEdit, stateEdit, cityEdit, codeEdit, securityCodeEdit;
    /**
     * Code returned by the verification API. It stays null until a response with error 0; once
     * set, it is stored as the activation code in place of the typed security code.
     */
    private String codeRef = null;
    private ProgressBar progressBar;
    /**
     * Does work only when a user is signed in; a signed-out callback just hides the progress bar
     * and leaves the listener attached.
     */
    private FirebaseAuth.AuthStateListener listener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

            progressBar.setVisibility(View.INVISIBLE);

            if (FireUtils.getAuth().getCurrentUser() != null)
            {
                String phone = phoneEdit.getText().toString();
                String name = nameEdit.getText().toString();
                String securityCode = securityCodeEdit.getText().toString();

                // The auth uid is both the user id and the key of the database record written
                // below.
                SecurityCare.currentUser.setId(FireUtils.getAuth().getCurrentUser().getUid());
                SecurityCare.currentUser.setPhone(phone);
                SecurityCare.currentUser.setName(name);
                // One timestamp feeds three fields, so a record created at 1000 ms has createdAt,
                // limitDate and lastUpdatedCode all equal to 1000.
                SecurityCare.currentUser.setCreatedAt(System.currentTimeMillis());
                SecurityCare.currentUser.setLimitDate(SecurityCare.currentUser.getCreatedAt());
                SecurityCare.currentUser.setLastUpdatedCode(SecurityCare.currentUser.getCreatedAt());
                SecurityCare.currentUser.setStatus(0);
                SecurityCare.currentUser.setLastLocationUpdate(0);
                SecurityCare.currentUser.setCity(cityEdit.getText().toString());
                SecurityCare.currentUser.setState(stateEdit.getText().toString());
                SecurityCare.currentUser.setOnline(true);

                // Uses the server's code when the verification call supplied one, else the
                // filtered text of the security code field.
                if (codeRef != null)
                {
                    SecurityCare.currentUser.setActivationCode(codeRef);
                }
                else
                {
                    SecurityCare.currentUser.setActivationCode(StringFilter.filter(securityCode));
                }

                // The token request runs asynchronously, and its success handler only sets the
                // token on the shared in-memory user.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                    String tokenId = instanceIdResult.getToken();
                    SecurityCare.currentUser.setTokenId(tokenId);
                });

                // Writes the whole shared user object as the record at users/<uid>, replacing
                // whatever was stored there.
                FireUtils.getDatabaseRef().child("users").child(SecurityCare.currentUser.getId())
                        .setValue(SecurityCare.currentUser)
                        .addOnCompleteListener(task -> {

                            progressBar.setVisibility(View.INVISIBLE);

                            if (task.isSuccessful())
                            {
                                // Started for a result so that onActivityResult can pass a
                                // successful outcome on to this screen's caller.
                                startActivityForResult(new Intent(RegisterActivity.this, MainActivity.class), Refs.MAIN_ACTIVITY_REQUEST_CODE);
                            }
                            else
                            {
                                Toast.makeText(RegisterActivity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                task.getException().printStackTrace();
                            }
                });

                // Detached after the first signed-in callback so the record is written and
                // MainActivity started only once.
                FireUtils.getAuth().removeAuthStateListener(this);

            }

        }
    };
    /**
     * Handles the API's check of the security code. Every path that does not reach sign-in hides
     * the progress bar and shows an error, while a successful sign-in is left to the auth state
     * listener.
     */
    private Callback<APIResponse> verificationCallback = new Callback<APIResponse>() {
        @Override
        public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {

            // A non-success status has no body: the server failed.
            if (response.body() == null)
            {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(RegisterActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                return;
            }

            // An error value of 0 means the code was accepted; any other value shows the server's
            // own message from getErrorMessage.
            if (response.body().getError() == 0)
            {
                codeRef = response.body().getCode();
                String code = codeEdit.getText().toString();
                // The credential pairs SecurityCare.verificationId, read from the shared state,
                // with the SMS code typed on this screen.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(SecurityCare.verificationId, code);
                // Set before signing in because the auth state listener writes the shared user as
                // soon as sign-in succeeds.
                SecurityCare.currentUser.setActivationStatus(response.body().getActivation());
                FireUtils.getAuth().signInWithCredential(credential).addOnCompleteListener(task -> {
                    // Only failure is handled here; a rejected SMS code marks the code field
                    // instead of showing a toast.
                    if (!task.isSuccessful())
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        codeEdit.setError(getString(R.string.login_code_error));
                        task.getException().printStackTrace();
                    }
                });
            }
            else
            {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(RegisterActivity.this, response.body().getErrorMessage(), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onFailure(Call<APIResponse> call, Throwable t) {
            // Reached when no usable HTTP response arrives, such as on a network failure or a body
            // that cannot be converted; both are reported as a connection error.
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(RegisterActivity.this, getString(R.string.no_connection_error), Toast.LENGTH_LONG).show();
            t.printStackTrace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        SecurityCare.isFirstTime = true;

        Toolbar toolbar = findViewById(R.id.tb_register);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });

        // Registered before any sign-in can start, so the sign-in made in verificationCallback
        // reaches the listener.
        FireUtils.getAuth().addAuthStateListener(listener);

        findViewById(R.id.tv_disclaimer).setOnClickListener(v -> {
            openChromeView(getString(R.string.politics_url));
        });

        layout = findViewById(R.id.ll_register_layout);
        phoneEdit = findViewById(R.id.et_register_phone);
        nameEdit = findViewById(R.id.et_register_name);
        codeEdit = findViewById(R.id.et_register_code);
        securityCodeEdit = findViewById(R.id.et_register_security);
        cityEdit = findViewById(R.id.et_register_city);
        stateEdit = findViewById(R.id.et_register_state);
        Button registerButton = findViewById(R.id.bt_register);
        progressBar = findViewById(R.id.pb_register);
        ImageView smsCodeHelp = findViewById(R.id.iv_sms_help);
        ImageView warningCodeHelp = findViewById(R.id.iv_code_help);

        // Filled from the shared user; doRegister requires it to be non-empty and the listener
        // saves it as the phone.
        phoneEdit.setText(SecurityCare.currentUser.getPhone());

        registerButton.setOnClickListener(this);
        smsCodeHelp.setOnClickListener(this);
        warningCodeHelp.setOnClickListener(this);

    }

    @Override
    protected void onDestroy()
    {
        // A screen left before sign-in finished must not keep listening.
        FireUtils.getAuth().removeAuthStateListener(listener);
        super.onDestroy();
    }

    public void openChromeView(String url)
    {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.bt_register:
                doRegister();
                break;
            case R.id.iv_sms_help:

                // The snackbar stays until its OK action dismisses it, and the access code help
                // below works the same way.
                Snackbar snackbar = Snackbar.make(layout, getString(R.string.sms_code_info), BaseTransientBottomBar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.ok), v -> {snackbar.dismiss();});
                snackbar.show();

                break;

            case R.id.iv_code_help:

                Snackbar snackSecure = Snackbar.make(layout, getString(R.string.access_code_info), BaseTransientBottomBar.LENGTH_INDEFINITE);
                snackSecure.setAction(getString(R.string.ok), v -> {snackSecure.dismiss();});
                snackSecure.show();

                break;

        }
    }

    /**
     * Checks the fields in the order phone, name, SMS code, security code, city, state and stops
     * at the first empty one with an error on it. A field holding only spaces counts as filled.
     * Only a complete form shows the progress bar and sends the request.
     */
    private void doRegister()
    {
        if (phoneEdit.getText().toString().isEmpty())
        {
            phoneEdit.setError(getString(R.string.field_required_error));
            return;
        }

        if (nameEdit.getText().toString().isEmpty())
        {
            nameEdit.setError(getString(R.string.field_required_error));
            return;
        }

        if (codeEdit.getText().toString().isEmpty())
        {
            codeEdit.setError(getString(R.string.field_required_error));
            return;
        }

        if (securityCodeEdit.getText().toString().isEmpty())
        {
            securityCodeEdit.setError(getString(R.string.field_required_error));
            return;
        }

        if (cityEdit.getText().toString().isEmpty())
        {
            cityEdit.setError(getString(R.string.field_required_error));
            return;
        }

        if (stateEdit.getText().toString().isEmpty())
        {
            stateEdit.setError(getString(R.string.field_required_error));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        String securityCode = securityCodeEdit.getText().toString();

        // Lenient parsing lets Gson accept slightly malformed JSON from the API.
        Gson gson = new GsonBuilder().setLenient().create();

        // A new Retrofit client is built on each press, using the base URL from the string
        // resources.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        APIService service = retrofit.create(APIService.class);
        // Sends the security code exactly as typed; StringFilter is applied only when the listener
        // falls back to the typed code.
        Call<APIResponse> call = service.getCodeVerification(securityCode,"-1");
        // Runs the request off the main thread, and Retrofit on Android delivers
        // verificationCallback on the main thread, so the callback can touch views.
        call.enqueue(verificationCallback);

    }

    /**
     * Whatever result comes back, this screen finishes; only RESULT_OK from MainActivity also
     * reports RESULT_OK to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful return from MainActivity is passed on to this screen's
        // caller.
        if (requestCode == Refs.MAIN_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }
}
