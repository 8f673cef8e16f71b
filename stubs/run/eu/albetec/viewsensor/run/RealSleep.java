/*
 * For runs and tests that talk to the sensor stand-in: the app paces its talk with
 * SystemClock.sleep, which Robolectric only moves a simulated clock for. Here it really sleeps.
 */
package eu.albetec.viewsensor.run;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
