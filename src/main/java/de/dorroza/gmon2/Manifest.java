/*
 * Exposes one Android permission name as a constant string.
 */
package de.dorroza.gmon2;

public final class Manifest {
    public static final class permission {
        public static final String SET_PROCESS_FOREGROUND = "android.permission.SET_PROCESS_FOREGROUND";
    }
}
