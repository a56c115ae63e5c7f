/*
 * Formats the straight-line distance between two coordinate pairs as a short text with a metre or
 * kilometre unit. formatDistance builds two android Location points, measures between them with
 * distanceTo, and passes the metres to formatMeters, which picks the unit and number format.
 */
package com.zalrebex.zangi.screens.sms;

import android.location.Location;

import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

class DistanceFormatter {
    private static final String logTag = "com.zalrebex.zangi.screens.sms.l";

    static String formatDistance(double currentLongitude, double currentLatitude, double longitude,double latitude) {
        Location locationA = new Location("A");
        // The first and second arguments become point A's latitude and longitude, and the third
        // and fourth become point B's, whatever the parameter names say.
        locationA.setLatitude(currentLongitude);
        locationA.setLongitude(currentLatitude);

        Location locationB = new Location("B");
        locationB.setLatitude(longitude);
        locationB.setLongitude(latitude);

        return formatMeters(locationA.distanceTo(locationB));
    }

    private static String formatMeters(double distanceMeters) {
        String count;
        String unit = "";
        try {
            distanceMeters = Math.abs(distanceMeters);
            // The unit is chosen on the rounded value, so 999.6 m rounds to 1000 and goes to
            // kilometres, giving "1.0 km " (digits follow the default locale).
            if (Math.round(distanceMeters) < 1000) {
                unit = " m ";
                count = String.format(Locale.getDefault(), "%1$d%2$s", Math.round(distanceMeters), " m ");
            } else {
                double t = distanceMeters / 1000;
                // Kilometres below ten keep one decimal; 9960 m gives t = 9.96, round(99.6) / 10.0
                // = 10.0, which is not under 10, so it prints "10 km " with grouping separators
                // instead.
                if (Math.round(t * 10) / 10.0 < 10) {
                    unit = " km ";
                    count = String.format(Locale.getDefault(), "%1$,.1f%2$s", t, " km ");
                } else {
                    unit = " km ";
                    count = (String.format(Locale.getDefault(), "%1$,d%2$s", Math.round(t), " km "));
                }
            }
        } catch (ArithmeticException ex) {
            Logger.error(logTag, ex.getMessage());
            // On failure the result is "0 " plus whichever unit was set before the exception, or
            // nothing if none was set.
            count = "0 ".concat(unit);
        }

        return count;
    }
}
