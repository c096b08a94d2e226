package com.syratec.cc;

public class AgentCommonVersion {

    private static String BUILD_AGENT_COMMON = "1.4068.0";

    /**
     * Supplies the agentCommon version in DomainHostSoftwareData.SOFTWARE_LIST.
     */
    public static String getVersion() {
        return BUILD_AGENT_COMMON;
    }
}
