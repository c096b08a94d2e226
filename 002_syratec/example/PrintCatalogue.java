/*
 * Prints each DomainHostSoftwareData list as a titled block of fixed-width columns, one row per
 * entry, followed by the obsolete names on a single comma-separated line.
 */
import com.syratec.inf.domain.DomainHostSoftwareData;
import com.syratec.inf.domain.DomainHostSoftwareData.SoftwareData;

// Prints the PC side software catalogue of a domain host.
public class PrintCatalogue {
    public static void main(String[] args) {
        print("Software", DomainHostSoftwareData.SOFTWARE_LIST);
        print("Integrations", DomainHostSoftwareData.INTEGRATIONS_SOFTWARE_LIST);
        System.out.println("Obsolete: " + String.join(", ", DomainHostSoftwareData.OBSOLETE_SOFTWARE));
    }

    private static void print(String title, SoftwareData[] list) {
        System.out.println(title + ":");
        for (SoftwareData d : list) {
            // stripTrailing removes the padding left after the template column when configName is
            // empty.
            System.out.println(String.format("  %-22s %-9s %-11s %d %-38s %s",
                d.name, d.version, d.type, d.subType, d.templateName, d.configName).stripTrailing());
        }
    }
}
