/*
 * Tests of the registration screen, reached by typing an unknown number on the login screen. fill
 * writes the same five values into FIELDS in order; only the SMS code and the access code vary.
 * After tapping register, most tests poll with waitUntil until an activity starts, a toast appears
 * or a field error appears. They check the stored user record and the messages for a refused
 * access code, a wrong SMS code, an HTTP 500 answer and no server at all, plus the required-field
 * check.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.server.ApiServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.hbb20.CountryCodePicker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class RegisterActivityTest extends AppTestBase {

    private static final String PHONE = "+5511912345678";
    /**
     * This order matches the values in fill: name, SMS code, access code, city, state.
     */
    private static final int[] FIELDS = {R.id.et_register_name, R.id.et_register_code, R.id.et_register_security,
            R.id.et_register_city, R.id.et_register_state};

    /** A new number typed on the login screen, then the registration screen it opens. */
    private RegisterActivity registerScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CountryCodePicker) login.findViewById(R.id.ccp_login)).setCountryForNameCode("BR");
        ((EditText) login.findViewById(R.id.et_login)).setText("11912345678");
        login.findViewById(R.id.bt_login).performClick();
        idle();
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void fill(RegisterActivity register, String smsCode, String accessCode) {
        String[] values = {"Ana", smsCode, accessCode, "São Paulo", "SP"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    @Test
    public void aSeededAccessCodeRegistersTheUserAndOpensMain() throws InterruptedException {
        RegisterActivity register = registerScreen();
        // The access code protecao is accepted. The new record stores it, with activationStatus as
        // the string "1" rather than a number.
        fill(register, smsCode(PHONE), "protecao");
        register.findViewById(R.id.bt_register).performClick();
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        DataSnapshot user = read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(PHONE, user.child("phone").getValue());
        assertEquals("Ana", user.child("name").getValue());
        assertEquals("protecao", user.child("activationCode").getValue());
        assertEquals("1", user.child("activationStatus").getValue());
    }

    @Test
    public void anUnknownAccessCodeShowsTheServersMessageAndWritesNothing() throws InterruptedException {
        RegisterActivity register = registerScreen();
        // nocode is refused: the toast shows the server's own text, and neither a sign-in nor any
        // users entry follows.
        fill(register, smsCode(PHONE), "nocode");
        register.findViewById(R.id.bt_register).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El código de acceso no es válido.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(read("users").getValue());
    }

    @Test
    public void aWrongSmsCodeWithAGoodAccessCodeIsRefused() throws InterruptedException {
        RegisterActivity register = registerScreen();
        // A wrong SMS code is flagged on its field even though the access code is good, and no
        // record is written.
        fill(register, smsCode(PHONE).equals("000000") ? "000001" : "000000", "protecao");
        register.findViewById(R.id.bt_register).performClick();
        EditText code = register.findViewById(R.id.et_register_code);
        waitUntil(() -> code.getError() != null);
        assertEquals(app.getString(R.string.login_code_error), code.getError());
        assertNull(read("users").getValue());
    }

    @Test
    public void aServerErrorOrNoServerStopsTheSpinnerWithAMessage() throws Exception {
        RegisterActivity register = registerScreen();
        fill(register, smsCode(PHONE), "protecao");
        // ApiServer is stopped, and a local HttpServer then answers every request with status 500;
        // the register tap must end with server_error.
        ApiServer.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            register.findViewById(R.id.bt_register).performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // The failing server is stopped in finally even when an assertion fails, so the second
            // tap below finds no server at all.
            failing.stop(0);
        }
        assertEquals(View.INVISIBLE, register.findViewById(R.id.pb_register).getVisibility());
        // Clearing the toast lets waitUntil wait for a new one. The second tap must give
        // no_connection_error, and the spinner must be hidden again.
        ShadowToast.reset();
        register.findViewById(R.id.bt_register).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.pb_register).getVisibility());
    }

    @Test
    public void eachEmptyFieldIsRequired() {
        RegisterActivity register = registerScreen();
        for (int field : FIELDS) {
            // Each round refills every field and then blanks one. The 123456 code need not be
            // right, because only the blank field's error is checked.
            fill(register, "123456", "protecao");
            EditText empty = register.findViewById(field);
            empty.setText("");
            register.findViewById(R.id.bt_register).performClick();
            idle();
            assertEquals(app.getString(R.string.field_required_error), empty.getError());
        }
    }
}
