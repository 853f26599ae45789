/*
 * Tests of the main screen, which hosts one fragment at a time in fl_main and switches it from the
 * navigation drawer. launch builds the screen and drains the looper. select fires a drawer item.
 * shown returns the fragment in fl_main after checking that it carries the CURRENT_ITEM tag. The
 * other tests cover logout handing its result back to the login screen, the first-time prompt, the
 * online switch and the activation status copied into default shared preferences.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.SecurityCare;
import com.dordaro.securitycare.fragments.AboutFragment;
import com.dordaro.securitycare.fragments.HomeFragment;
import com.dordaro.securitycare.fragments.ProfileFragment;
import com.dordaro.securitycare.fragments.ProtectFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void select(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static Fragment shown(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        // Each displayed fragment must use the tag MainActivity.CURRENT_ITEM, so a lookup by that
        // tag finds whichever section is shown.
        assertEquals(MainActivity.CURRENT_ITEM, shown.getTag());
        return shown;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void eachDrawerSectionOpensItsFragment() {
        signedInUser("+5511912345678", "Ana");
        MainActivity main = launch();
        assertEquals(HomeFragment.class, shown(main).getClass());
        // Items and expected fragments are paired by index. Ending on home checks that the first
        // section can be reopened after the others.
        int[] items = {R.id.drawer_menu_protect, R.id.drawer_menu_profile, R.id.drawer_menu_about, R.id.drawer_menu_home};
        Class<?>[] fragments = {ProtectFragment.class, ProfileFragment.class, AboutFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            assertEquals(fragments[i], shown(main).getClass());
        }
    }

    @Test
    public void logoutSignsOutAndTheLoginScreenStaysCleared() {
        signedInUser("+5511912345678", "Ana");
        // With a user signed in, the login screen starts Main at once. Main is built from that
        // same intent so its result can be handed back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        Intent toMain = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        idle();
        EditText phone = login.findViewById(R.id.et_login);
        // Text typed into the login field before logout must be cleared once logout's result
        // reaches the login screen.
        phone.setText("11912345678");
        select(main, R.id.drawer_menu_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        // The result code Main sets on logout keeps the login screen open instead of finishing it.
        shadowOf(login).receiveResult(toMain, shadowOf(main).getResultCode(), null);
        assertFalse(login.isFinishing());
        assertEquals("", phone.getText().toString());
    }

    @Test
    public void acceptingTheFirstTimePromptOpensProtectAndARecreatedScreenDoesNotAskAgain() {
        signedInUser("+5511912345678", "Ana");
        // SecurityCare.isFirstTime is static, so it must be set before Main is built for the
        // prompt to appear.
        SecurityCare.isFirstTime = true;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProtectFragment.class, shown(screen.get()).getClass());
        // After recreate the count of shown dialogs stays at 1, so the recreated screen did not
        // ask again.
        screen.recreate();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theOnlineSwitchWritesTheUserAndThePreference() {
        String uid = signedInUser("+5511912345678", "Ana");
        MainActivity main = launch();
        Switch online = main.findViewById(R.id.switch_offline);
        // The switch starts checked. One click writes online false to the database and to the
        // online preference, and shows the offline toast.
        assertTrue(online.isChecked());
        online.performClick();
        idle();
        assertEquals(false, read("users/" + uid + "/online").getValue());
        assertFalse(preferences().getBoolean("online", true));
        assertEquals(app.getString(R.string.status_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aK12CodeForcesOnlineAndHidesTheSwitch() {
        signedInUser("+5511912345678", "Ana");
        // The EscuelaK12 code overrides the stored offline state: launch sets currentUser online
        // and hides the switch.
        SecurityCare.currentUser.setActivationCode("EscuelaK12");
        SecurityCare.currentUser.setOnline(false);
        MainActivity main = launch();
        assertTrue(SecurityCare.currentUser.isOnline());
        assertEquals(View.GONE, main.findViewById(R.id.switch_offline).getVisibility());
    }

    @Test
    public void theActivationStatusReachesThePreference() {
        String uid = signedInUser("+5511912345678", "Ana");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // activationStatus may arrive as a string or a number. Both "2" and 3L end up as the ints
        // 2 and 3 under code_status.
        put("users/" + uid + "/activationStatus", "2");
        assertEquals(2, preferences().getInt("code_status", -1));
        put("users/" + uid + "/activationStatus", 3L);
        assertEquals(3, preferences().getInt("code_status", -1));
        // A destroyed screen no longer listens.
        screen.pause().stop().destroy();
        put("users/" + uid + "/activationStatus", "4");
        assertEquals(3, preferences().getInt("code_status", -1));
    }
}
