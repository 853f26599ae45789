/*
 * Tests of the screen that checks the SMS code for a number that already has a user record.
 * codeScreenController stores that record, signs out, drives the login screen with a Brazilian
 * number and builds the code screen from the intent it started. enter types a code, taps the
 * button and drains the looper. Each test then checks the signed-in user, the stored token, the
 * field error or the started activity.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Login2ActivityTest extends AppTestBase {

    private static final String PHONE = "+5511912345678";

    private Login2Activity codeScreen() {
        return codeScreenController().get();
    }

    /** A known number typed on the login screen, then the code screen it opens. */
    private ActivityController<Login2Activity> codeScreenController() {
        // The record stored under the uid from signIn makes the number known, so login opens this
        // code screen rather than registration. Signing out afterwards leaves the sign-in to the
        // code screen.
        put("users/" + signIn(PHONE), user(PHONE, "Ana", 0, true));
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CountryCodePicker) login.findViewById(R.id.ccp_login)).setCountryForNameCode("BR");
        ((EditText) login.findViewById(R.id.et_login)).setText("11912345678");
        login.findViewById(R.id.bt_login).performClick();
        idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<Login2Activity> codeScreen = Robolectric.buildActivity(Login2Activity.class, next).setup();
        idle();
        return codeScreen;
    }

    private static void enter(Login2Activity codeScreen, String code) {
        ((EditText) codeScreen.findViewById(R.id.et_login2_code)).setText(code);
        codeScreen.findViewById(R.id.bt_login2).performClick();
        idle();
    }

    @Test
    public void theRightCodeSignsInStoresTheTokenAndOpensMain() {
        Login2Activity codeScreen = codeScreen();
        enter(codeScreen, smsCode(PHONE));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The right code leaves a token at users/uid/tokenId and loads the record's name into
        // SecurityCare.currentUser.
        assertNotNull(read("users/" + uid + "/tokenId").getValue(String.class));
        assertEquals("Ana", SecurityCare.currentUser.getName());
        assertEquals(MainActivity.class.getName(), shadowOf(codeScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefused() {
        Login2Activity codeScreen = codeScreen();
        // Any code other than smsCode(PHONE) is wrong, and picking between two values guarantees a
        // mismatch: if the real code is 000000, 000001 is entered.
        String wrong = smsCode(PHONE).equals("000000") ? "000001" : "000000";
        enter(codeScreen, wrong);
        assertEquals(app.getString(R.string.login_code_error), ((EditText) codeScreen.findViewById(R.id.et_login2_code)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(codeScreen).getNextStartedActivity());
    }

    @Test
    public void anEmptyCodeIsRequired() {
        Login2Activity codeScreen = codeScreen();
        enter(codeScreen, "");
        assertEquals(app.getString(R.string.field_required_error), ((EditText) codeScreen.findViewById(R.id.et_login2_code)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aCodeScreenLeftBeforeSignInNoLongerOpensMain() {
        ActivityController<Login2Activity> codeScreen = codeScreenController();
        // The screen is destroyed before any sign-in, so the sign-in that follows must not start
        // Main.
        codeScreen.pause().stop().destroy();
        signIn(PHONE);
        assertNull(shadowOf(codeScreen.get()).getNextStartedActivity());
    }

    @Test
    public void mainsResultIsPassedBack() {
        Login2Activity codeScreen = codeScreen();
        enter(codeScreen, smsCode(PHONE));
        Intent main = shadowOf(codeScreen).getNextStartedActivity();
        // A RESULT_OK from Main is copied onto this screen's own result, and the screen finishes.
        shadowOf(codeScreen).receiveResult(main, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(codeScreen).getResultCode());
        assertTrue(codeScreen.isFinishing());
    }
}
