// Stand-in for the native game engine behind SNativeActivity's native methods (a Robolectric shadow):
// the game surface and the accelerometer readings it is given are noted, each reading printed
// (`engine: acceleration <x> <y> <z>`); nothing is drawn.
package com.pelredor.stub;

import android.view.Surface;

import com.pelredor.lib.SNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SNativeActivity.class)
public class ShadowSNativeActivity extends ShadowActivity {

    /** the size of the game surface the engine was given last (0x0: the surface is gone); null before */
    public static volatile int[] surfaceSize = null;
    public static volatile float[] lastAcceleration = null;

    @Implementation
    protected static void nativeSetSurface(Surface s, int nWidth, int nHeight) {
        surfaceSize = new int[] {nWidth, nHeight};
    }

    @Implementation
    protected static void nativeAccelerometer(float x, float y, float z) {
        System.out.println("engine: acceleration " + x + " " + y + " " + z);
        lastAcceleration = new float[] {x, y, z};
    }
}
