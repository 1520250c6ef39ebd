// Stand-in for Google Places (not served, and a server): here a place is looked up from its own text.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    /** The stand-in looks nothing up on a server, so the key goes nowhere. */
    public static void initialize(Context context, String apiKey) {
    }

    public static void createClient(Context context) {
    }
}
