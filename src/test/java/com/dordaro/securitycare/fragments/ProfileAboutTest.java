/*
 * Tests for the profile and About sections of the main screen, each reached through the drawer as
 * a user would. The profile tests load the user's record into the fields and save name, city and
 * state. An empty field gets an error and is left as stored, while the other fields still save;
 * the save toast still appears after the screen is recreated mid-write. The About test checks the
 * shown version, the link each button opens and the mail chooser.
 */
package com.dordaro.securitycare.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ProfileAboutTest extends AppTestBase {

    /** Starts the main screen and picks the drawer section, as a user does. */
    private MainActivity openSection(int itemId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        // Reads the shown text of any TextView, EditText included, on the activity.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String field(String uid, String name) {
        // Reads one string field of the user's stored record.
        return read("users/" + uid + "/" + name).getValue(String.class);
    }

    @Test
    public void profileLoadsTheUserAndSavesNameCityAndState() {
        String uid = signedInUser("+5511912345678", "Ana");
        Map<String, Object> user = user("+5511912345678", "Ana", 0, true);
        user.put("city", "Santos");
        user.put("state", "SP");
        put("users/" + uid, user);
        MainActivity main = openSection(R.id.drawer_menu_profile);
        assertEquals("Ana", text(main, R.id.et_profile_name));
        assertEquals("Santos", text(main, R.id.et_profile_city));
        assertEquals("SP", text(main, R.id.et_profile_state));
        // The code field is filled although this test sets no code in the record.
        assertEquals("protecao", text(main, R.id.et_profile_code));

        ((EditText) main.findViewById(R.id.et_profile_name)).setText("Ana Lima");
        ((EditText) main.findViewById(R.id.et_profile_city)).setText("Recife");
        ((EditText) main.findViewById(R.id.et_profile_state)).setText("PE");
        main.findViewById(R.id.bt_profile_save).performClick();
        idle();
        assertEquals("Ana Lima", field(uid, "name"));
        assertEquals("Recife", field(uid, "city"));
        assertEquals("PE", field(uid, "state"));
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserWithNoRecordGetsEmptyFieldsAndASaveStillToastsAfterLeaving() {
        String uid = signedInUser("+5511912345678", "Ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The record is removed after the home screen loaded, so the profile then opens with
        // nothing to show.
        put("users/" + uid, null); // the record goes while the home screen is shown
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.drawer_menu_profile, 0);
        idle();
        assertEquals("", text(main, R.id.et_profile_name));

        ((EditText) main.findViewById(R.id.et_profile_name)).setText("Ana");
        ((EditText) main.findViewById(R.id.et_profile_city)).setText("Recife");
        ((EditText) main.findViewById(R.id.et_profile_state)).setText("PE");
        main.findViewById(R.id.bt_profile_save).performClick();
        // The activity is recreated before idle, so the write completes only after the original
        // screen is gone, and the toast must still appear.
        main.recreate(); // the screen goes before the write completes
        idle();
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyProfileFieldShowsItsErrorAndTheOthersStillSave() {
        String uid = signedInUser("+5511912345678", "Ana");
        MainActivity main = openSection(R.id.drawer_menu_profile);
        EditText name = main.findViewById(R.id.et_profile_name);
        EditText city = main.findViewById(R.id.et_profile_city);
        EditText state = main.findViewById(R.id.et_profile_state);
        String required = app.getString(R.string.field_required_error);

        // Only the name is empty here, so only it should be left unsaved.
        name.setText("");
        city.setText("Recife");
        state.setText("PE");
        main.findViewById(R.id.bt_profile_save).performClick();
        idle();
        assertEquals(required, String.valueOf(name.getError()));
        // The stored name stays "Ana" from signedInUser, while city and state are saved in the
        // same click.
        assertEquals("Ana", field(uid, "name"));
        assertEquals("Recife", field(uid, "city"));
        assertEquals("PE", field(uid, "state"));

        name.setText("Ana Lima");
        city.setText("");
        state.setText("");
        main.findViewById(R.id.bt_profile_save).performClick();
        idle();
        // Each empty field gets its own required error.
        assertEquals(required, String.valueOf(city.getError()));
        assertEquals(required, String.valueOf(state.getError()));
        // The name saves this time, and city and state keep the values from the first save.
        assertEquals("Ana Lima", field(uid, "name"));
        assertEquals("Recife", field(uid, "city"));
        assertEquals("PE", field(uid, "state"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinksAndTheMailChooser() {
        signedInUser("+5511912345678", "Ana");
        MainActivity main = openSection(R.id.drawer_menu_about);
        // The version text is the version string formatted with "1.7.6".
        assertEquals(app.getString(R.string.version, "1.7.6"), text(main, R.id.tv_about_version));

        // Both arrays are read in parallel: the view at position i must open the url at position
        // i.
        int[] views = {R.id.bt_about_us, R.id.bt_about_privacy, R.id.ll_about};
        int[] urls = {R.string.security_care_url, R.string.politics_url, R.string.developer_url};
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(app.getString(urls[i]), link.getDataString());
        }

        main.findViewById(R.id.bt_about_contact).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose first recipient is the app's contact
        // address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.security_care_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
