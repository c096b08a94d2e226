package com.syratec.cc;

public class ResourceCommonVersion {

    private static String BUILD_RESOURCE_COMMON = "1.4068.0";

    /**
     * Supplies the resourceCommon version in DomainHostSoftwareData.SOFTWARE_LIST.
     */
    public static String getVersion() {
        return BUILD_RESOURCE_COMMON;
    }
}
