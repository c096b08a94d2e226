package com.syratec.cc;

public class ClientCommonVersion {

    private static String BUILD_CLIENT_COMMON = "1.4068.0";

    /**
     * Supplies the clientCommon version in DomainHostSoftwareData.SOFTWARE_LIST.
     */
    public static String getVersion() {
        return BUILD_CLIENT_COMMON;
    }
}
