/*
 * Exposes a single native query, the resolution change bound, as an int.
 */
package com.zalrebex.zangi.core.wrapper;

public class ZangiNativeSettings {

    /**
     * @noinspection JniMissingFunction
     */
    public static native int getResolutionChangeBound();

}
