/*
 * Gets the running application's Context by reflection, calling ActivityThread.currentApplication
 * statically with no receiver, for classes that are handed no Context of their own.
 */
package net.solraro.radiormcsby;

import android.content.Context;

/**
 * The application context, for the cache classes that are handed none (AudioCacheMap's directory,
 * NetworkChecker). Android's ActivityThread holds it for every process of the app.
 */
final class AppContext {
    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any lookup or invocation failure becomes an unchecked IllegalStateException, so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
