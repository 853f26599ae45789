/*
 * Tests of the first screen. Given a typed number under the BR country code, it sends a code and
 * opens registration when the number is unknown, or opens the code check when a record has that
 * phone. When a user is already signed in, it goes straight to Main after loading that user's
 * record. login(number) drives the typing path. The signed-in tests build the screen after signIn
 * and check what it wrote to the database, to SecurityCare.currentUser and to the messaging
 * topics.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class LoginActivityTest extends AppTestBase {

    /** Opens the login screen, picks Brazil, types the number and taps the button. */
    private LoginActivity login(String number) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CountryCodePicker) login.findViewById(R.id.ccp_login)).setCountryForNameCode("BR");
        ((EditText) login.findViewById(R.id.et_login)).setText(number);
        login.findViewById(R.id.bt_login).performClick();
        idle();
        return login;
    }

    @Test
    public void aNewNumberGetsACodeAndOpensRegistration() {
        // The typed 11912345678 under BR becomes +5511912345678. That number gets a six-character
        // code and is kept on currentUser.
        Intent next = shadowOf(login("11912345678")).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6, smsCode("+5511912345678").length());
        assertEquals("+5511912345678", SecurityCare.currentUser.getPhone());
    }

    @Test
    public void aKnownNumberOpensTheCodeCheck() {
        // Any record with this phone makes the number known, whatever its key.
        put("users/someone", user("+5511912345678", "Ana", 0, true));
        Intent next = shadowOf(login("11912345678")).getNextStartedActivity();
        assertEquals(Login2Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anEmptyNumberIsRequired() {
        LoginActivity login = login("");
        assertEquals(app.getString(R.string.field_required_error), ((EditText) login.findViewById(R.id.et_login)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSignedInUserGoesStraightToMainWithTheDefaultCodeAndDebugInfo() {
        String uid = signIn("+5511912345678");
        Map<String, Object> record = user("+5511912345678", "Ana", 0, true);
        // With activationCode removed, the screen stores protecao in the database and in
        // currentUser, subscribes to that topic and writes debugInfo/appVersion.
        record.remove("activationCode");
        put("users/" + uid, record);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("protecao", read("users/" + uid + "/activationCode").getValue(String.class));
        assertEquals("protecao", SecurityCare.currentUser.getActivationCode());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("protecao"));
        assertEquals("1.7.6", read("users/" + uid + "/debugInfo/appVersion").getValue(String.class));
    }

    @Test
    public void aStoredCodeIsSubscribedWithoutAccentsOrSpaces() {
        String uid = signIn("+5511912345678");
        Map<String, Object> record = user("+5511912345678", "Ana", 0, true);
        // The topic name loses accents and spaces, so São João subscribes to SaoJoao, while the
        // stored code stays as written.
        record.put("activationCode", "São João");
        put("users/" + uid, record);
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("SaoJoao"));
        assertEquals("São João", read("users/" + uid + "/activationCode").getValue(String.class));
    }

    @Test
    public void aSignedInAccountWithoutARecordKeepsItsUserAndWritesNothing() {
        SecurityCare.currentUser.setActivationCode("protecao");
        // No record exists at users/uid. currentUser still takes the signed-in uid, and nothing is
        // written at that path.
        String uid = signIn("+5511912345678");
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertEquals(uid, SecurityCare.currentUser.getId());
        assertNull(read("users/" + uid).getValue());
    }

    @Test
    public void leavingMainOtherwiseClosesTheLoginScreen() {
        signedInUser("+5511912345678", "Ana");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A RESULT_CANCELED from Main finishes the login screen, unlike the result that logout
        // returns.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }
}
