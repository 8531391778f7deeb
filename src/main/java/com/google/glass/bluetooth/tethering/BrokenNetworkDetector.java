package com.google.glass.bluetooth.tethering;

import android.util.Log;

import com.google.glass.util.HiddenApiHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class that determines whether certain misconfigurations exist on the
 * network.
 */
public final class BrokenNetworkDetector {
   
    private static final String TAG = BrokenNetworkDetector.class.getSimpleName();

    // We only need to look at a small number of routes. Don't bother reading
    // the entire route table from the kernel.
    private static final int MAX_ROUTES = 10;

    private BrokenNetworkDetector() {}

    private static boolean checkDHCP() {
        Log.v(TAG, "checkDHCP");
        boolean ok = true;
        String dhcpStatus = HiddenApiHelper.getSystemProperty("dhcp.bnep0.result", null);
        if (dhcpStatus != null && !dhcpStatus.equals("ok")) {
            Log.v(TAG, "checkDHCP: dhcp.bnep0.result is not ok, it's: " + dhcpStatus);
            ok = false;
        } else {
            Log.v(TAG, "checkDHCP: ok");
        }
        return ok;
    }

    private static boolean checkRouting() {
        Log.v(TAG, "checkRouting");
        boolean ok = true;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/route"));
            br.readLine();
            for (int i = 0; i < MAX_ROUTES; i++) {
                String line = br.readLine();
                if (line == null) {
                    ok = false;
                    break;
                }
                Log.v(TAG, "checkRouting: line = " + line);
                String[] chunks = line.split("\t");
                if (chunks.length < 2) {
                    Log.e(TAG, "checkRouting: Invalid /proc/net/route line.");
                    break;
                } else if (chunks[0].equals("bnep0") && chunks[1].equals("00000000")) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception reading routing table from /proc/net/route", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.v(TAG, "checkRouting ok=" + ok);
        return ok;
    }

    /**
     * Returns false if DHCP on bnep0 reported a failure or the route table ended
     * before a bnep0 default route was found; true otherwise.
     */
    public static boolean check() {
        Log.v(TAG, "Checking for a broken network configuration...");
        return checkDHCP() && checkRouting();
    }
}
