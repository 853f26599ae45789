package com.dordaro.securitycare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dordaro.securitycare.classes.Error;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.jaredrummler.android.device.DeviceName;

public class Utils {

    /**
     * Compared against differences of Location.getTime(), which are in milliseconds.
     */
    private static final int UPDATE_LIMIT = 1000 * 30; //Minimum time for update -> 30 seconds

    //Check if the phone is connected to the internet in order to send messages
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        try {
            // Any failure here leaves the result false, so the caller treats it as offline.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            //Compatibility with newer versions of SDK
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                //return true if we receive a response
                networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }else {
                //return true if we still connected or connecting
                networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            //saves error in the database
            Error error = new Error();
            // Logging the error also needs a signed-in user, because getUID() reads the current
            // user.
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("Utils.java:isNetworkAvailable");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
        return networkAvailable;

    }

    //Convert vector to BitmapDescriptor
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        // Stays null if loading or drawing fails, so callers must handle a null descriptor.
        BitmapDescriptor bitmapDescriptor = null;
        try {
            Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
            // A drawable's bounds start empty, and it draws nothing until they are set.
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            // createBitmap throws when the intrinsic width or height is not positive (e.g. -1 for
            // a drawable with no intrinsic size), and that ends up in the catch.
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.draw(canvas);
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            //Saves error in database
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("Utils.java:bitmapDescriptorFromVector");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
        return bitmapDescriptor;
    }

    public static Bitmap bitmapFromVector(Context context, int vectorResId) {
        // Stays null on failure, like bitmapDescriptorFromVector.
        Bitmap bitmap = null;
        try {
            Drawable vectorDrawable;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // mutate() gives this drawable its own state, so changes to it do not reach other
                // users of the same resource.
                vectorDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, vectorResId)).mutate();
            } else {
                vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
            }

            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Canvas size equals the intrinsic size, so the drawable fills the bitmap exactly.
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } catch (Exception e) {
            //Saves error in database
            Error error = new Error();
            error.setUserID(FireUtils.getUID());
            error.setPhoneModel(DeviceName.getDeviceName());
            error.setLocation("Utils.java:bitmapFromVector");
            error.setMessage(e.getMessage());
            error.setTimestamp(System.currentTimeMillis());
            FireUtils.getDatabaseRef().child("errors").push().setValue(error);
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Either argument may be null; the result is null only when both are.
     */
    public static Location getBestLocation(Location currentLocation, Location lastLocation) {
        //if is first time we receive location
        if (currentLocation == null) {
            if (lastLocation != null) {
                //sets last location
                return lastLocation;
            } else {
                //still null, waiting for location
                return null;
            }
        } else {
            //if it is not first time
            if (lastLocation == null) {
                //no last location, use the current one
                return currentLocation;
            }
        }

        // e.g. current at 100,000 ms and last at 60,000 ms gives 40,000, which is over 30,000, so
        // current wins whatever its accuracy.
        long timeDelta = currentLocation.getTime() - lastLocation.getTime();
        //Verify if current location is better than last location
        boolean isMuchNewer = timeDelta > UPDATE_LIMIT;
        boolean isMuchOlder = timeDelta < -UPDATE_LIMIT;
        boolean isNewer = timeDelta > 0;
        //If it has been a few time from update, return the current
        if (isMuchNewer) {
            return currentLocation;
        } else if (isMuchOlder) {
            //If it is older than last one, return last one
            return lastLocation;
        }
        //Calculate accuracy to find the location with the less errors
        int accuracyDelta = (int) (currentLocation.getAccuracy() - lastLocation.getAccuracy());
        //Verify if current location is less accurate than last location
        boolean isLessAccurate = accuracyDelta > 0;
        //Verify if current location is more accurate than last location
        boolean isMoreAccurate = accuracyDelta < 0;
        //Verify if current location is significantly less accurate than last location
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        //Check if locations are from the same provider
        boolean isFromSameProvider = isSameProvider(currentLocation.getProvider(),
                lastLocation.getProvider());

        //Check if the update is better fit than the last one, considering accuracy (false or true)
        if (isMoreAccurate) {
            //Return current location
            return currentLocation;
        } else if (isNewer && !isLessAccurate) {
            //The update is more recent and is not less accurate, return current location
            return currentLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            //The update is more recent and is not significant less accurate and is from the same provider, return current location
            return currentLocation;
        }
        //Maintain last location considered
        return lastLocation;
    }

    //Check if the providers are the same
    private static boolean isSameProvider(String provider1, String provider2) {
        // Null-safe: two null providers count as the same provider.
        if (provider1 == null) {
            //If both are null,they are equal
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    /**
     * Returns whole hours, truncated toward zero, e.g. 5,399,000 ms gives 1; it is negative when
     * lastUpdateTime is later.
     */
    public static long compareTwoTimeStamps(long currentTime, long lastUpdateTime) {
        long diff = currentTime - lastUpdateTime;
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        return hours;
    }

}
