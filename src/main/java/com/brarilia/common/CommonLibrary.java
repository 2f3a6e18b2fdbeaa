package com.brarilia.common;

/**
 * Library-wide switches. DEBUG shortens timeouts and rate-dialog thresholds; the app sets it once
 * at start through setDeveloperBuild.
 */
public class CommonLibrary {
    public static boolean DEBUG = false;

    public static void setDeveloperBuild(boolean developerBuild) {
        DEBUG = developerBuild;
    }
}
