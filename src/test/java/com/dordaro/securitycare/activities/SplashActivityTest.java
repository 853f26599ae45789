/*
 * Tests for where the splash screen sends the user. The checks cover the default route to login, a
 * store page when the stored minimum version is higher, closing on a denied location permission,
 * and two signed-in cases. In one, a signed-in user gets their language recorded; in the other, an
 * account with no users record is signed out. Each case starts the splash through startSplash(),
 * which returns the activity the splash launched after callbacks have run.
 */
package com.dordaro.securitycare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dordaro.securitycare.AppTestBase;
import com.dordaro.securitycare.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class SplashActivityTest extends AppTestBase {

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        // Returns null when the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void grantedAndUpToDateGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void minimumAboveThisVersionOpensTheStorePage() {
        // A minimum above this app's version makes the splash open the store page for its own
        // package and show the outdated-version toast.
        put("minimumVersion/android", 65);
        Intent store = startSplash();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dordaro.securitycare", store.getDataString());
        assertEquals(app.getString(R.string.outdated_version_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The result arrives directly with request code 201; one denied permission out of two is
        // enough to close the app.
        splash.onRequestPermissionsResult(201,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInUserGetsTheLanguageStored() {
        String uid = signedInUser("+5511912345678", "Ana");
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
        // The stored language equals the default Locale's toString().
        assertEquals(Locale.getDefault().toString(), read("users/" + uid + "/lang").getValue(String.class));
    }

    @Test
    public void aSignedInAccountWithoutARecordIsSignedOutToRegisterAgain() {
        // signIn creates only the auth account, with no users record, unlike signedInUser.
        String uid = signIn("+5511912345678");
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No record is created for such an account; it is signed out instead.
        assertNull(read("users/" + uid).getValue());
    }
}
