// Stand-in for the Splunk MINT crash-reporting SDK, which no registry here serves: it has only the
// one call that the app makes, and starts no session and reports nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
