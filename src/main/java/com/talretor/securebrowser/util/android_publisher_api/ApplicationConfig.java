/*
 * Compile-time constants naming the app package, the application name string, an APK file path and
 * a service-account email, grouped in a non-instantiable holder.
 */
package com.talretor.securebrowser.util.android_publisher_api;

public final class ApplicationConfig {

    private ApplicationConfig(){

    }
    public static final String PACKAGE_NAME = "com.talretor.securebrowser";
    public static final String APPLICATION_NAME = "com.talretor-VitalSecurity/4.0";
    public static final String APK_FILE_PATH = "";
    public static final String SERVICE_ACCOUNT_EMAIL = "YOUR_SERVICE_ACCOUNT_EMAIL";
}
