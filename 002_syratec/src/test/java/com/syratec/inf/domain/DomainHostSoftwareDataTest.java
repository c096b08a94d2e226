/*
 * Pins the domain host catalogue. It checks the sizes of the three lists and the exact fields of
 * chosen entries, joined into one string. It also checks that some versions match the version
 * classes in com.syratec.cc, so a change on either side fails the test.
 */
package com.syratec.inf.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.cc.ResourceCommonVersion;
import com.syratec.cc.SupervisorVersion;
import com.syratec.inf.SoftwareType;
import com.syratec.inf.domain.DomainHostSoftwareData.SoftwareData;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DomainHostSoftwareDataTest {

    // entries are told apart by name and subType together
    private static SoftwareData find(SoftwareData[] list, String name, int subType) {
        // The first match wins, and a missing entry fails the test through orElseThrow's
        // NoSuchElementException.
        return Arrays.stream(list).filter(d -> d.name.equals(name) && d.subType == subType).findFirst().orElseThrow();
    }

    private static String describe(SoftwareData d) {
        // An empty configName shows as a trailing "|", as in the softphoneInstaller row.
        return String.join("|", d.name, d.version, d.type.name(), Integer.toString(d.subType), d.templateName, d.configName);
    }

    @Test
    void listsTheSoftwareOfEveryDomainHost() {
        final SoftwareData[] list = DomainHostSoftwareData.SOFTWARE_LIST;
        assertEquals(19, list.length);
        // The two domainSupervisor entries differ only in subType and configuration file.
        assertEquals("domainSupervisor|1.4068.0|Application|0|client_12.5.jt|domainSupervisor_14.0_PJSIP.cfg",
                describe(find(list, "domainSupervisor", 0)));
        assertEquals("domainSupervisor|1.4068.0|Application|1|client_12.5.jt|domainSupervisor_14.0.cfg",
                describe(find(list, "domainSupervisor", 1)));
        // Compared with the getters rather than literals, so the entries must follow those
        // classes.
        assertEquals(SupervisorVersion.getVersion(), find(list, "domainSupervisor", 1).version);
        assertEquals(ResourceCommonVersion.getVersion(), find(list, "resourceCommon", 0).version);
        assertEquals("softphoneInstaller|8.0.20|Extension|0|softphoneInstaller_7.4_2009-11-19.jt|",
                describe(find(list, "softphoneInstaller", 0)));
        assertEquals(SoftwareType.Applet, find(list, "debug.html", 0).type);

        assertEquals(6, DomainHostSoftwareData.INTEGRATIONS_SOFTWARE_LIST.length);
        assertEquals("toolbar2.html|1.4068.0|Applet|0|toolbar2.html.jt|",
                describe(DomainHostSoftwareData.INTEGRATIONS_SOFTWARE_LIST[0]));

        assertEquals(29, DomainHostSoftwareData.OBSOLETE_SOFTWARE.length);
        // Index 28 is the last of the 29 obsolete names.
        assertEquals("axis2", DomainHostSoftwareData.OBSOLETE_SOFTWARE[28]);
    }
}
