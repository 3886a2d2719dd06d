/*
 * arm() installs one ExitGuard and sets the shared volatile flag; from then on any System.exit, on
 * any thread, throws Exit with the status instead of halting.
 */
package com.pelredor.test;

import java.security.Permission;

/**
 * while armed, System.exit throws ExitGuard.Exit instead of ending the tests' JVM.
 * (outside com.pelredor.lib, so Robolectric leaves it uninstrumented)
 */
public class ExitGuard extends SecurityManager {

    public static class Exit extends SecurityException {
        public final int nStatus;

        Exit(int nStatus) {
            super("System.exit(" + nStatus + ")");
            this.nStatus = nStatus;
        }
    }

    public static volatile boolean bArmed = false;

    public static void arm() {
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
        bArmed = true;
    }

    @Override
    public void checkExit(int nStatus) {
        if (bArmed) {
            throw new Exit(nStatus);
        }
    }

    /**
     * Both overrides are empty, so no other operation is refused while this manager is installed.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
