package de.dorroza.gmon2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
