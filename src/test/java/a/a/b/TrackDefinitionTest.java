/*
 * Checks the rail catalogue parser in two ways. The bundled H0 catalogue must yield the expected
 * connector geometry for the first entry of each track type. A file whose root is not a catalogue,
 * or that declares entities, must be refused.
 */
package a.a.b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class TrackDefinitionTest {

    /** Connectors of the first bundled entry of each type, as "id x y heading" rounded to 0.1. */
    @Test
    void bundledCatalogueGivesTheConnectorsOfEachTrackType() throws Exception {
        // The catalogue is loaded from the test classpath, and toURI turns the resource URL into a
        // File for the parser.
        File file = new File(getClass().getResource("/catalogues/maerklin-c-track-h0.xml").toURI());
        RailCatalogue catalogue = new RailCatalogueParser().parse(file);
        // The catalogue's scale attribute is a plain string, and Scale.fromString must map it to
        // H0.
        assertEquals(Scale.H0, Scale.fromString(catalogue.getScale()));

        // putIfAbsent keeps only the first track of each type in catalogue order. limit(4) caps
        // each summary at four connectors, which is why the turntable line lists only T01 to T04.
        Map<TrackType, String> byType = new EnumMap<>(TrackType.class);
        for (TrackDefinition t : catalogue.getTracks()) {
            byType.putIfAbsent(t.getType(), t.getConnectors().stream().limit(4)
                    .map(c -> String.format(Locale.US, "%s %.1f %.1f %.1f", c.getId(), c.getX(), c.getY(), c.getAngle()))
                    .collect(Collectors.joining(", ")));
        }

        String straight = "A 0.0 0.0 180.0, B 171.7 0.0 0.0";
        // Every TrackType value must occur at least once in the catalogue, or the map ends up
        // smaller than the enum.
        assertEquals(TrackType.values().length, byType.size());
        assertEquals(straight, byType.get(TrackType.STRAIGHT));
        assertEquals("A 0.0 0.0 180.0, B 180.0 -48.2 330.0", byType.get(TrackType.CURVE));
        // y grows downward: a left turnout leaves to negative y (heading < 360), a right one to positive y
        assertEquals("A 0.0 0.0 180.0, B 188.3 0.0 0.0, C 180.0 -38.8 335.7", byType.get(TrackType.TURNOUT_LEFT));
        assertEquals("A 0.0 0.0 180.0, B 188.3 0.0 0.0, C 180.0 38.8 24.3", byType.get(TrackType.TURNOUT_RIGHT));
        assertEquals("A 0.0 0.0 180.0, B 188.3 0.0 0.0, C 180.0 -38.8 335.7, D 180.0 38.8 24.3", byType.get(TrackType.THREE_WAY));
        // Crossing and double slip share one connector layout, so one string serves both. C sits
        // near the start with heading 204.3, which is D's 24.3 plus 180.
        String crossing = "A 0.0 0.0 180.0, B 188.3 0.0 0.0, C 8.3 -38.7 204.3, D 180.0 38.7 24.3";
        assertEquals(crossing, byType.get(TrackType.CROSSING));
        assertEquals(crossing, byType.get(TrackType.DOUBLE_SLIP));
        assertEquals("A 0.0 0.0 180.0, B 180.0 -48.2 330.0, C 257.5 -48.2 330.0, D 77.5 0.0 0.0", byType.get(TrackType.CURVED_TURNOUT_LEFT));
        assertEquals("A 0.0 0.0 180.0, B 180.0 48.2 30.0, C 257.5 48.2 30.0, D 77.5 0.0 0.0", byType.get(TrackType.CURVED_TURNOUT_RIGHT));
        assertEquals("A 0.0 0.0 180.0, B 94.2 0.0 0.0", byType.get(TrackType.DECOUPLER));
        assertEquals("A 0.0 0.0 180.0, B 77.5 0.0 0.0", byType.get(TrackType.BUFFER_STOP));
        // Turntable connectors use ids T01, T02 and so on rather than letters. Their headings step
        // by 7.5 degrees: 0.0, 7.5, 15.0, 22.5.
        assertEquals("T01 190.0 0.0 0.0, T02 188.4 24.8 7.5, T03 183.5 49.2 15.0, T04 175.5 72.7 22.5", byType.get(TrackType.TURNTABLE));
        // Unlike the capped summaries above, this checks the full connector list of entry 7286,
        // which must hold 48 connectors.
        assertEquals(48, catalogue.findTrackById("7286").getConnectors().size());
    }

    @Test
    void parserRejectsAFileThatIsNoCatalogue(@TempDir Path dir) throws Exception {
        // This file is well-formed XML, but its root element is layout instead of railCatalogue,
        // so the parser must reject it with IllegalArgumentException.
        File file = dir.resolve("layout.xml").toFile();
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><layout/>");
        assertThrows(IllegalArgumentException.class, () -> new RailCatalogueParser().parse(file));

        // a catalogue that declares entities is refused before any other file is read through them
        Files.writeString(dir.resolve("part.txt"), "C");
        File declaring = dir.resolve("declaring.xml").toFile();
        Files.writeString(declaring.toPath(), "<?xml version=\"1.0\"?><!DOCTYPE railCatalogue [<!ENTITY part SYSTEM \"part.txt\">]>"
                + "<railCatalogue name=\"C\" scale=\"H0\" system=\"S\">&part;</railCatalogue>");
        // Here the refusal surfaces as a SAXParseException from the XML parser, not as the
        // IllegalArgumentException used for a wrong root.
        assertThrows(SAXParseException.class, () -> new RailCatalogueParser().parse(declaring));
    }
}
