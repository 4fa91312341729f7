/*
 * Checks CatalogueEditorDialog.writeCatalogueXml against RailCatalogueParser. One test writes a
 * small hand-built catalogue and parses it back. The other parses a bundled catalogue, writes it
 * again, and requires the output to be identical to the resource. All files go to a JUnit
 * temporary directory.
 */
package a.a.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import a.a.b.RailCatalogue;
import a.a.b.RailCatalogueParser;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogueEditorDialogTest {

    @TempDir
    Path dir;

    @Test
    void writtenCatalogueParsesBackWithAbsentValuesNull() throws Exception {
        // The name and system contain &, <, > and quotes, so they survive the round trip only if
        // the writer escapes them.
        RailCatalogue catalogue = new RailCatalogue("A & B <test>", "N", "\"sys\"");
        TrackDefinition table = new TrackDefinition("t1", "Table", TrackType.TURNTABLE);
        // Only radius, positions and bridge length are set; length and angle stay null and must
        // come back null rather than zero.
        table.setGeometry(new TrackGeometry(null, 150.5, null, null, 24, 200.0));
        catalogue.addTrack(table);
        // S1 is added second but is expected at index 0 after the round trip.
        catalogue.addTrack(new TrackDefinition("S1", "Bare", TrackType.STRAIGHT));

        File file = dir.resolve("c.xml").toFile();
        CatalogueEditorDialog.writeCatalogueXml(catalogue, file);
        RailCatalogue parsed = new RailCatalogueParser().parse(file);

        assertEquals("A & B <test>", parsed.getName());
        assertEquals("\"sys\"", parsed.getSystem());
        assertEquals("S1", parsed.getTracks().get(0).getId());
        // A track without geometry must parse back with null geometry, not an empty geometry
        // object.
        assertNull(parsed.getTracks().get(0).getGeometry());
        TrackGeometry g = parsed.findTrackById("t1").getGeometry();
        assertEquals(150.5, g.getRadius());
        assertEquals(24, g.getPositions());
        assertEquals(200.0, g.getBridgeLength());
        assertNull(g.getLength());
        assertNull(g.getAngle());
        // The parsed turntable carries 24 connectors, the same as its 24 positions.
        assertEquals(24, parsed.findTrackById("t1").getConnectors().size());
    }

    @Test
    void bundledCatalogueIsExactlyWhatTheWriterWrites() throws Exception {
        byte[] bundled;
        // The resource is read from the test classpath; if it were absent, getResourceAsStream
        // would return null and the test would fail at readAllBytes.
        try (InputStream in = getClass().getResourceAsStream("/catalogues/maerklin-c-track-h0.xml")) {
            bundled = in.readAllBytes();
        }
        File source = dir.resolve("bundled.xml").toFile();
        // The bytes are copied to a file because the parser reads from a File.
        Files.write(source.toPath(), bundled);

        File rewritten = dir.resolve("rewritten.xml").toFile();
        CatalogueEditorDialog.writeCatalogueXml(new RailCatalogueParser().parse(source), rewritten);

        // The comparison is on the whole text, so any change in escaping, attribute order,
        // indentation or line endings fails the test.
        assertEquals(new String(bundled, StandardCharsets.UTF_8),
                Files.readString(rewritten.toPath(), StandardCharsets.UTF_8));
    }
}
