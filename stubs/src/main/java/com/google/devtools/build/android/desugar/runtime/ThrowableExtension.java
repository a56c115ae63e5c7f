// Stand-in for the desugar runtime's ThrowableExtension (not published as an artifact): on this JVM
// Throwable already has everything, so it hands on to Throwable itself.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
