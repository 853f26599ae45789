// Stand-in for the Places SDK client: the app only creates one, it asks it nothing.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
