/*
 * Exposes a fixed build version string through a static accessor.
 */
package com.syratec.cc;

public class AdministratorVersion {

    private static String BUILD_DOMAIN_ADMIN = "1.4068.0"; 

    public static String getVersion() {
        return BUILD_DOMAIN_ADMIN;
    }
}
