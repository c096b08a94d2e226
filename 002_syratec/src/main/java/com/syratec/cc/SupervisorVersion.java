package com.syratec.cc;

public class SupervisorVersion {

    private static String BUILD_DOMAIN_SUPERVISOR = "1.4068.0";

    /**
     * Supplies the version for both domainSupervisor entries in DomainHostSoftwareData.SOFTWARE_LIST.
     */
    public static String getVersion() {
        return BUILD_DOMAIN_SUPERVISOR;
    }
}
