/*
 * Tests the parsing in LocomotiveQuery and AccessoryQuery without a network, by handing them an
 * EsuConnection whose sendCommand returns a fixed EsuResponse.
 */
package app.esu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Parsing of queryObjects replies by LocomotiveQuery and AccessoryQuery. */
class EsuQueryParsingTest {

    /** Answers every command with the given code and data lines, without a socket. */
    private static EsuConnection replying(int code, String... lines) {
        // Port 0 and timeout 0 go unused, because the override never calls the real sendCommand.
        return new EsuConnection("127.0.0.1", 0, 0) {
            @Override
            public synchronized EsuResponse sendCommand(String command) {
                // The status text is "OK" for code 0 and "error" for any other code.
                return new EsuResponse(command, List.of(lines), code, code == 0 ? "OK" : "error");
            }
        };
    }

    @Test
    void locomotiveLinesAreParsedAndOthersSkipped() throws IOException {
        // The third line has no numeric object id and is skipped. The second has no addr and is
        // kept with a null address.
        List<Locomotive2> locos = new LocomotiveQuery(replying(0,
                "1000 addr[714] name[\"BR 218\"] protocol[DCC28]",
                "1001 name[\"no address\"] protocol[MM28]",
                "loco addr[3]")).queryLocomotives();

        assertEquals(2, locos.size());
        Locomotive2 first = locos.get(0);
        assertEquals(1000, first.getObjectId());
        assertEquals(714, first.getAddress());
        assertEquals("BR 218", first.getName());
        assertEquals("DCC28", first.getProtocol());
        assertNull(locos.get(1).getAddress());
    }

    @Test
    void failedLocomotiveQueryThrows() {
        // A non-zero status such as 15 makes the query throw instead of returning a list.
        LocomotiveQuery query = new LocomotiveQuery(replying(15));

        assertThrows(IOException.class, query::queryLocomotives);
    }

    @Test
    void accessoryLineGivesNamesAndAddresses() throws IOException {
        // name1 and name2 are joined with a space and the empty name3 is left out, giving "Weiche
        // 26 Einfahrt"; addrext is split at the comma.
        List<AccessoryInfo> accessories = new AccessoryQuery(replying(0,
                "20000 name1[\"Weiche 26\"] name2[\"Einfahrt\"] name3[\"\"] addrext[MOT26g,MOT26r]")).queryAccessories();

        assertEquals(1, accessories.size());
        assertEquals(20000, accessories.get(0).getObjectId());
        assertEquals("Weiche 26 Einfahrt", accessories.get(0).getDisplayName());
        assertEquals(List.of("MOT26g", "MOT26r"), accessories.get(0).getAddresses());
    }
}
