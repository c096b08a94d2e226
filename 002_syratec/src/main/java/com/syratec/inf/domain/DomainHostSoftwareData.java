/*
 * Holds fixed tables describing the PC-side software of a domain host: a main list, a list of
 * integration packages, and names of packages no longer in use. Every table entry is built once,
 * when the class initializes, through the private sd factory methods, which wrap the private
 * constructor of the immutable SoftwareData type. Versions come either from literals or from the
 * getVersion methods of version classes, so those classes load when this one initializes. The
 * class is abstract and has only static members, so callers use its public arrays rather than
 * instances.
 */
package com.syratec.inf.domain;

import com.syratec.cc.AdministratorVersion;
import com.syratec.cc.AgentCommonVersion;
import com.syratec.cc.AgentVersion;
import com.syratec.cc.ClientCommonVersion;
import com.syratec.cc.ResourceCommonVersion;
import com.syratec.cc.SupervisorVersion;
import com.syratec.inf.SoftwareType;

/**
 * Contains the list of PC side software found in every domain host.
 */
public abstract class DomainHostSoftwareData {

    /**
     * This is a simple immutable structure.
     */
    public static class SoftwareData {
        /**
         * Fields are public and final, and the constructor is private, so only
         * DomainHostSoftwareData can create entries.
         */
        public final String name;
        public final String version;
        public final SoftwareType type;

        public final String templateName;
        public final String configName;
        /**
         * The name is not unique in SOFTWARE_LIST: domainSupervisor and agent each appear twice,
         * once with subType 0 and once with subType 1.
         */
        public final int subType;

        /**
         * Parameters put subType before templateName and configName, which differs from the order
         * the fields are declared in; the sd helpers pass arguments in this parameter order.
         */
        private SoftwareData(String name, String version, SoftwareType type,
            int subType, String templateName, String configName) {
            this.name = name;
            this.version = version;
            this.type = type;
            this.templateName = templateName;
            this.configName = configName;
            this.subType = subType;
        }
    }

    /**
     * Most entries use subType 0; the two subType 1 entries reuse the names domainSupervisor and
     * agent with configuration file names that lack the PJSIP suffix of their subType 0
     * counterparts.
     */
    public static final SoftwareData[] SOFTWARE_LIST = new SoftwareData[]{
        sd("ual", "1.4068.0", SoftwareType.Application, 0, ""),
        sd("clientCommon", ClientCommonVersion.getVersion(), SoftwareType.Application, 0, ""),
        sd("agentCommon", AgentCommonVersion.getVersion(), SoftwareType.Application, 0, ""),
        sd("domainAdmin", AdministratorVersion.getVersion(), SoftwareType.Application, 0, "client_12.5.jt", "domainAdmin_14.0.cfg"),
        sd("domainSupervisor", SupervisorVersion.getVersion(), SoftwareType.Application, 0, "client_12.5.jt", "domainSupervisor_14.0_PJSIP.cfg"),
        sd("agent", AgentVersion.getVersion(), SoftwareType.Application, 0, "client_12.5.jt", "agent_14.0_PJSIP.cfg"),
        sd("softphoneInstaller", "8.0.20", SoftwareType.Extension, 0, "softphoneInstaller_7.4_2009-11-19.jt"),
        sd("softphone", "8.0.20", SoftwareType.Extension, 0, ""),
        sd("debugApp", "1.0", SoftwareType.Application, 0, "debugApp.jt", "debugApp.cfg"),
        sd("debugExt", "1.0", SoftwareType.Extension, 0, "debugExt.jt"),
        sd("debug.html", "1.0", SoftwareType.Applet, 0, "debug.html.jt"),
        sd("domainSupervisor", SupervisorVersion.getVersion(), SoftwareType.Application, 1, "client_12.5.jt", "domainSupervisor_14.0.cfg"),
        sd("agent", AgentVersion.getVersion(), SoftwareType.Application, 1, "client_12.5.jt", "agent_14.0.cfg"),
        /* PJSIP Softphone lib as an extension */
        sd("pjsip_softphone_win", "1.4068.0", SoftwareType.Extension, 0, ""),
        sd("pjsip_softphone_macos", "1.4068.0", SoftwareType.Extension, 0, ""),
        sd("pjsip_softphone_linux", "1.4068.0", SoftwareType.Extension, 0, ""),
        sd("pjsip_softphone_lib", "1.4068.0", SoftwareType.Extension, 0, ""),
        sd("five9-scc", "1.4068.0", SoftwareType.Application, 0, ""),
        sd("resourceCommon", ResourceCommonVersion.getVersion(), SoftwareType.Application, 0, ""),
    };

    /**
     * Every integration entry uses the five-argument sd overload, so each gets subType 0 and an
     * empty configName.
     */
    public static final SoftwareData[] INTEGRATIONS_SOFTWARE_LIST = new SoftwareData[]{
        sd("toolbar2.html", "1.4068.0", SoftwareType.Applet, 0, "toolbar2.html.jt"),
        sd("genericAgent2", "1.4068.0", SoftwareType.Extension, 0, "genericAgent2.jt"), // integration
        sd("salesforceAgentApp", "1.4068.0", SoftwareType.Extension, 0, "salesforceAgentApp.jt"), // integration
        sd("rightNowApp", "1.4068.0", SoftwareType.Extension, 0, "rightNowApp.jt"), // integration
        sd("nsApp", "1.4068.0", SoftwareType.Extension, 0, "nsApp.jt"), // integration
        sd("leads360App", "1.4068.0", SoftwareType.Extension, 0, "leads360App.jt"),
    };

    /**
     * Holds bare names only, with no version or type, and none of these names appears in
     * SOFTWARE_LIST or INTEGRATIONS_SOFTWARE_LIST.
     */
    public static final String[] OBSOLETE_SOFTWARE = {
        "agenttoolbar",
        "agent2",
        "softphone2",
        "details",
        "RntToolbar",
        "RntDialpad",
        "RntDetails",
        "RntAgent",
        "leads360Inst",
        "nsInst",
        "rightNowInst",
        "salesforceAgentInst",
        "salesforceAdminInst",
        "webagent",
        "genericAgentApplet2",
        "webserviceAgentBridge2",
        "agentBridge",
        "sforceAgentBridge",
        "toolbar",
        "sforceToolbar",
        "webserviceAgentBridge",
        "rightNow",
        "details.html",
        "toolbar.html",
        "RntToolbar.html",
        "RntDialpad.html",
        "RntDetails.html",
        "RntAgent.html",
        "axis2"
    };

    /**
     * Used for entries that pass no configName argument; it delegates with configName set to an
     * empty string, so the field is never null.
     */
    private static SoftwareData sd(String name, String version, SoftwareType type, int subType, String templateName) {
        return sd(name, version, type, subType, templateName, "");
    }

    /**
     * This is the only place SoftwareData objects are constructed; arguments are forwarded
     * unchanged.
     */
    private static SoftwareData sd(String name, String version, SoftwareType type, int subType, String templateName, String configName) {
        return new SoftwareData(name, version, type, subType, templateName, configName);
    }
}
