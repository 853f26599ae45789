/*
 * Drives the protectors screen of MainActivity end to end. Each test signs a user in, opens the
 * protect section through the drawer, then adds, deletes or invites protectors, checking both the
 * stored friend entries and the bound rows. The contacts picker is answered by the nested
 * provider, which pick registers under the contacts authority, so a picked contact is always
 * contact 7 with the number the test hands in. openProtect must run first in each test because it
 * sets uid, which the later reads of users/<uid>/... rely on.
 */
package com.dordaro.securitycare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.dordaro.securitycare.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ProtectFragmentTest extends AppTestBase {
    /**
     * Both numbers are in the +55 international form used as friend keys; CAIO is also what a
     * picked number with spaces and a hyphen must reduce to.
     */
    private static final String ME = "+5511900000001";
    private static final String CAIO = "+5511987654321";

    /** The phone's contacts: contact 7 has the number set by the test. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by pick after registration; until then a phone query for contact 7 returns a row
         * holding null.
         */
        String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A contact lookup (path /contacts/<id>) answers one row whose _ID is the URI's last
            // segment, e.g. /contacts/7 gives _ID "7"; every other query is treated as a phone
            // lookup.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                contact.addRow(new Object[]{uri.getLastPathSegment()});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Only a phone query whose first selection argument is "7" gets a row, so any other
            // contact has no number; these queries must pass selection arguments.
            if ("7".equals(args[0])) {
                phones.addRow(new Object[]{number});
            }
            return phones;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Database key of the signed-in user, set by openProtect and used to build the paths the tests
     * read.
     */
    private String uid;

    /** Signs in with ME, stores the given protectors, and opens the protect section from the drawer. */
    private MainActivity openProtect(String... friends) {
        // Friends are written before the activity is built, so they are already in place when the
        // protect section opens.
        uid = signedInUser(ME, "Ana");
        for (String friend : friends) {
            put("users/" + uid + "/friends/" + friend, true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued work after setup, and again after the menu action, so the screen is settled
        // before the caller inspects it.
        idle();
        ((NavigationView) main.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.drawer_menu_protect, 0);
        idle();
        return main;
    }

    private static ProtectFragment protect(MainActivity main) {
        // The selected section is added under the tag MainActivity.CURRENT_ITEM, so this cast
        // holds only after openProtect has chosen the protect item.
        return (ProtectFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.CURRENT_ITEM);
    }

    /** The protectors' rows, after a layout pass binds them. */
    private static RecyclerView rows(MainActivity main) {
        return layout(protect(main).getView().findViewById(R.id.rv_protectors));
    }

    /** The picker answers with contact 7, whose number is the one given. */
    private void pick(MainActivity main, String number) {
        // Consumes the next intent started for result; 301 is the picker's request code, while the
        // permission request in the tests below uses 202.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(301, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        // The provider must be registered before the result is delivered, because handling the
        // result queries contacts; the number is set on the instance this call created.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).number = number;
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
    }

    @Test
    public void addsARegisteredProtectorOnceContactsAreAllowed() {
        // users/p1 is a registered user whose phone is CAIO, so the picked number resolves to a
        // known protector.
        put("users/p1", user(CAIO, "Caio", 0, true));
        MainActivity main = openProtect();
        main.findViewById(R.id.fab_protect).performClick();
        // Without the permission, the tap asks for READ_CONTACTS, and Robolectric records that
        // request as an activity started for result with code 202.
        assertEquals(202, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A denial only shows the permission toast; the null check below proves the picker was not
        // started.
        main.onRequestPermissionsResult(202, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.request_contacts_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A grant delivered through the same request code opens the picker, which pick then
        // checks.
        main.onRequestPermissionsResult(202, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The spaced, hyphenated number must be normalised to CAIO before it becomes a key, as the
        // two reads below show.
        pick(main, "+55 11 98765-4321");
        assertEquals(true, read("users/" + uid + "/friends/" + CAIO).getValue(Boolean.class));
        // Adding a registered protector also writes the reverse link in that user's protected
        // list, keyed by the signed-in user's phone.
        assertEquals(true, read("users/p1/protected/" + ME).getValue(Boolean.class));
        View row = rows(main).getChildAt(0);
        assertEquals("Caio", text(row, R.id.protector_name));
        assertEquals(CAIO, text(row, R.id.protector_phone));
    }

    @Test
    public void withContactsAllowedThePickerOpensAtOnceAndAnUnknownNumberIsNotRegistered() {
        // With READ_CONTACTS already granted, the fab goes straight to the picker and no
        // permission is requested.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = openProtect();
        main.findViewById(R.id.fab_protect).performClick();
        assertNull(shadowOf(main).getLastRequestedPermission());
        // "123" is rejected with the invalid-phone toast instead of being stored.
        pick(main, "123");
        assertEquals(app.getString(R.string.invalid_contact_phone), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.fab_protect).performClick();
        // An international number that belongs to no user is still stored as a friend, and its row
        // shows the not-registered text where the name would be.
        pick(main, "+5521998887777");
        assertEquals(true, read("users/" + uid + "/friends/+5521998887777").getValue(Boolean.class));
        assertEquals(app.getString(R.string.not_registered_error), text(rows(main).getChildAt(0), R.id.protector_name));
    }

    @Test
    public void theDeleteIconRemovesTheProtectorAndTheirProtectedEntry() {
        put("users/p1", user(CAIO, "Caio", 0, true));
        // Both sides of the link exist first, so the test can check that delete removes each; they
        // are the only entries, so both parents read back as null.
        put("users/p1/protected/" + ME, true);
        MainActivity main = openProtect(CAIO);
        // Taps the delete icon of the only row; idle lets the database writes and the list refresh
        // complete.
        rows(main).getChildAt(0).findViewById(R.id.protector_delete).performClick();
        idle();
        assertNull(read("users/" + uid + "/friends").getValue());
        assertNull(read("users/p1/protected").getValue());
        assertEquals(app.getString(R.string.deleted_contact_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(main).getChildCount());
    }

    @Test
    public void anUnregisteredProtectorIsInvitedBySmsOrWhatsApp() {
        MainActivity main = openProtect(CAIO);
        // Option 0 of the row's sheet is SMS and option 1 is WhatsApp; the protector is
        // unregistered here because no user has CAIO.
        Intent sms = invite(main, 0);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(CAIO, sms.getStringExtra("address"));
        assertEquals(app.getString(R.string.sms_message), sms.getStringExtra("sms_body"));
        Intent whatsApp = invite(main, 1);
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The WhatsApp link carries the number without its plus sign, e.g. +5511987654321 gives
        // phone=5511987654321, followed by the URL-encoded invite text.
        assertTrue(whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone=5511987654321&text=Te+agregu"));
    }

    /** Taps the protector's row and the sheet's option, and returns the intent started. */
    private Intent invite(MainActivity main, int option) {
        // Tapping an unregistered protector's row opens the bottom sheet as the fragment's first
        // child fragment.
        rows(main).getChildAt(0).findViewById(R.id.protector_layout).performClick();
        idle();
        BottomSheetFragment sheet = (BottomSheetFragment) protect(main).getChildFragmentManager().getFragments().get(0);
        ((ListView) sheet.getView().findViewById(R.id.sheet_list)).performItemClick(null, option, option);
        idle();
        // The invite is started as a new activity, and the next-started queue yields it once.
        return shadowOf(app).getNextStartedActivity();
    }
}
