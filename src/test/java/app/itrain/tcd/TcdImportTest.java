/*
 * Exercises the TCD import path on a small hand-made layout file. TcdImportParser reads a plain or
 * zipped file into a TcdImportResult, CompatibilityChecker compares that result with the bundled
 * C-track catalogue, and ProjectXmlWriter writes a project that ProjectIO loads back. The last
 * test rebuilds placed tracks from the loaded project and checks that TrackGraphBuilder joins
 * their connectors.
 */
package app.itrain.tcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import a.a.b.RailCatalogue;
import a.a.b.RailCatalogueParser;
import a.a.l.ProjectIO;
import a.a.l.ProjectTrackPlacement;
import a.a.l.RailKernelProject;
import app.canvas.PlacedTrack;
import app.graph.TrackGraphBuilder;

class TcdImportTest {

    /**
     * Both paths are relative to the working directory, so the tests must run from the project
     * root.
     */
    private static final File TCD = new File("src/test/resources/tcd/small-layout.tcd");
    private static final File CATALOGUE = new File("src/main/resources/catalogues/maerklin-c-track-h0.xml");

    @TempDir
    Path dir;

    @Test
    void parsesTheHandMadeFileAndTheSameFileZipped() throws Exception {
        TcdImportResult result = new TcdImportParser().parse(TCD);

        assertEquals("train-control", result.getRootElement());
        // Counts in order: feedbacks, blocks, accessories, locomotives, layout items, routes; one
        // list assertion reports every count when any of them differs.
        assertEquals(List.of(1, 1, 3, 1, 4, 1), List.of(result.getFeedbacks().size(), result.getBlocks().size(),
                result.getAccessories().size(), result.getLocomotives().size(), result.getLayoutItems().size(),
                result.getRoutes().size()));
        BlockRecord block = result.getBlocks().get(0);
        // Reads as start turnout.connector, end turnout.connector, first feedback name, then the
        // first item's catalogue id and count joined by "x".
        assertEquals("W2.B W3.A RM1 24188x2", block.getStartTurnoutId() + "." + block.getStartConnectorId() + " "
                + block.getEndTurnoutId() + "." + block.getEndConnectorId() + " " + block.getFeedbackNames().get(0)
                + " " + block.getItems().get(0).getCatalogueId() + "x" + block.getItems().get(0).getCount());
        // the switchboard item takes its turnout type from the accessory it names
        assertEquals("right", result.getLayoutItems().get(1).getType());
        LocomotiveDefinition locomotive = result.getLocomotives().get(0);
        // The file gives the length as 12.0, which is read as 120 tenths of a centimetre.
        assertEquals(List.of(36, 120, 2), List.of(locomotive.getAddress(), locomotive.getLengthTenthCm(),
                locomotive.getFunctionCount()));

        File tcdz = dir.resolve("small.tcdz").toFile();
        // try-with-resources closes the zip, which writes its central directory before the parser
        // opens it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tcdz))) {
            zip.putNextEntry(new ZipEntry("small.tcd"));
            zip.write(Files.readAllBytes(TCD.toPath()));
        }
        TcdImportResult zipped = new TcdImportParser().parse(tcdz);
        // The zipped parse reports the name of the entry it read.
        assertEquals("small.tcd", zipped.getSourceEntry());
        // Comparing the toString forms requires the zipped parse to give the same items in the
        // same order as the plain file.
        assertEquals(result.getLayoutItems().toString(), zipped.getLayoutItems().toString());

        // an entity that its DOCTYPE declares reads no other file into the layout
        Files.writeString(dir.resolve("length.txt"), "7.5");
        File declaring = dir.resolve("declaring.tcd").toFile();
        // Adds a DOCTYPE with an external entity that points at length.txt and puts a reference to
        // it in place of the locomotive length; a length of 0 rather than 75 shows the entity's
        // text was not read in.
        Files.writeString(declaring.toPath(), Files.readString(TCD.toPath())
                .replace("<train-control", "<!DOCTYPE train-control [<!ENTITY length SYSTEM \"length.txt\">]><train-control")
                .replace("12.0</length>", "&length;</length>"));
        assertEquals(0, new TcdImportParser().parse(declaring).getLocomotives().get(0).getLengthTenthCm());
    }

    @Test
    void refusesATurnoutTypeTheCatalogueLacks() throws Exception {
        File file = dir.resolve("y.tcd").toFile();
        // Only the type attribute changes; the summary check below expects the turnout carrying it
        // to be W2.
        Files.writeString(file.toPath(), Files.readString(TCD.toPath()).replace("type=\"right\"", "type=\"y-type\""),
                StandardCharsets.UTF_8);

        CompatibilityReport report = CompatibilityChecker.check(new TcdImportParser().parse(file),
                new RailCatalogueParser().parse(CATALOGUE));

        assertFalse(report.isCompatible());
        assertTrue(report.getSummary().contains("'W2' of type 'y-type'"), report.getSummary());
    }

    @Test
    void writtenProjectLoadsWithTurnoutsAndStraightsJoined() throws Exception {
        File out = dir.resolve("out.xml").toFile();
        TcdImportResult result = new TcdImportParser().parse(TCD);
        RailCatalogue catalogue = new RailCatalogueParser().parse(CATALOGUE);
        // Compatibility is checked first so the writer is given a result the catalogue can supply.
        assertTrue(CompatibilityChecker.check(result, catalogue).isCompatible());

        ProjectXmlWriter.write(result, CATALOGUE, out, "small");
        RailKernelProject project = ProjectIO.load(out);

        assertEquals(List.of(1, 1, 3, 1), List.of(project.getFeedbackDefinitions().size(),
                project.getBlockDefinitions().size(), project.getAccessoryDefinitions().size(),
                project.getLocomotives().size()));
        // The block refers to its feedback by GUID, and that GUID must match the one the loaded
        // feedback definition carries.
        assertEquals(project.getFeedbackDefinitions().get(0).getGuid(),
                project.getBlockDefinitions().get(0).getFeedbackGuids().get(0));
        List<PlacedTrack> tracks = new ArrayList<>();
        for (ProjectTrackPlacement p : project.getPlacedTracks()) {
            // Each placement is turned back into a PlacedTrack by looking up its track id in the
            // catalogue and copying its position and rotation.
            tracks.add(new PlacedTrack(catalogue.findTrackById(p.getTrackId()), p.getX(), p.getY(),
                    p.getRotationDegrees()));
        }
        // The two 24188 entries match the block's 24188x2 item.
        assertEquals(List.of("24611", "24612", "24188", "24188", "24611"),
                tracks.stream().map(t -> t.getDefinition().getId()).toList());
        // 13 connectors; W1.B-W2.A, W2.B-straight, straight-straight and straight-W3.A meet within 2 mm
        assertEquals(9, new TrackGraphBuilder(2.0).build(tracks, null).nodeCount());
    }
}
