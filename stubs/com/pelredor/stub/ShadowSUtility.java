// Stand-in for the native game engine behind SUtility's native methods (a Robolectric shadow; the engine
// itself is not here): each script and log line the engine is handed is printed and kept, preInitEngine is noted.
package com.pelredor.stub;

import android.view.Surface;

import com.pelredor.lib.SUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SUtility.class)
public class ShadowSUtility {

    /** every script handed to the engine, in order */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /** what preInitEngine was given: data path, surface, low memory; null before */
    public static volatile Object[] preInit = null;

    @Implementation
    protected static void excFromUIThread(String szScript) {
        System.out.println("engine: " + szScript);
        scripts.add(szScript);
    }

    @Implementation
    protected static void nativeLog(String szText) {
        System.out.println("engine log: " + szText);
    }

    @Implementation
    protected static void preInitEngine(String szDataPath, Surface surface, boolean bLowMem) {
        System.out.println("engine: pre-initialised on " + szDataPath + (bLowMem ? " (low memory)" : ""));
        preInit = new Object[] {szDataPath, surface, bLowMem};
    }
}
