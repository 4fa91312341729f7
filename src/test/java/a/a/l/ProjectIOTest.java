/*
 * Round-trips a project through ProjectIO.save and ProjectIO.load and compares original and loaded
 * project with assertSameFields. It then checks that load refuses two files: a catalogue file, and
 * a saved project edited to declare an external entity.
 */
package a.a.l;

import static a.a.l.SameFields.assertSameFields;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.b.Scale;
import a.a.r.UISettings;
import app.feedback.block.BlockType;
import app.feedback.block.DirectionMode;
import app.vehicle.Vehicle;
import app.vehicle.VehicleType;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectIOTest {

    @TempDir
    File dir;

    /**
     * Every part of the project gets a value unlike its default, so a field that save skips or
     * load leaves at its default breaks the comparison.
     */
    private static RailKernelProject fullProject(File catalogue) {
        RailKernelProject p = new RailKernelProject("Test layout", catalogue);
        p.setScale(Scale.N);
        // These two refs are shared by the feedback, block and accessory definitions, so the file
        // must keep each reference to the same track and flex-track guids.
        LayoutElementRef track = new LayoutElementRef(LayoutElementType.PLACED_TRACK, "t-1");
        LayoutElementRef flex = new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f-1");

        // A LinkedHashMap keeps insertion order, T01 to A and then T07 to B. T07 also appears in
        // the set passed alongside it.
        Map<String, String> turntable = new LinkedHashMap<>();
        turntable.put("T01", "A");
        turntable.put("T07", "B");
        p.addPlacedTrack(new ProjectTrackPlacement("t-1", "TT-01", 100, -40, 22.5, 12.5, 3.25, turntable, Set.of("T07")));
        // The second placement uses the short constructor, so whatever that form leaves unset is
        // round-tripped as well.
        p.addPlacedTrack(new ProjectTrackPlacement("t-2", "24188", 5, 6, 90.0));
        p.addFlexTrack(new ProjectFlexTrack("f-1", 1.5, 2.25, 180.0, 300.75, -20.5, 45.0, 0.4, 10.0, 20.5));

        p.addFeedbackDefinition(new FeedbackDefinition("fb-1", "S1", true, 1, 2, 3, true, true, List.of(track, flex)));

        BlockDefinition block = new BlockDefinition("b-1", "Station 1", BlockType.STATION, DirectionMode.FORWARD_ONLY,
                60, "two\nlines & <tags>", List.of(track, flex), List.of("fb-1"));
        block.setStationDwellSeconds(45);
        block.setGeometricDirection(track, "A", flex, "B");
        // Stop and brake positions on both sides use distinct offsets, so swapping forward with
        // reverse, or stop with brake, would show in the comparison.
        block.setForwardStopPosition(new BlockPosition(flex, 120.5));
        block.setForwardBrakePosition(new BlockPosition(flex, 10.0));
        block.setReverseStopPosition(new BlockPosition(track, 30.25));
        block.setReverseBrakePosition(new BlockPosition(track, 90.0));
        p.addBlockDefinition(block);

        p.addAccessoryDefinition(new AccessoryDefinition("a-1", "W3", AccessoryType.TURNOUT, List.of(5, 6),
                List.of("0x3005"), AccessoryProtocol.DCC, AccessoryState.DIVERGING, AccessoryPortHalf.SECOND, true,
                "three-way", List.of(track)));

        // The second function passes null where the short form passes numbers, so both null and
        // set values must survive the round trip.
        List<LocomotiveFunction> functions = List.of(new LocomotiveFunction(0, 1, 1),
                new LocomotiveFunction(4, null, null, "Horn", "horn-icon", LocomotiveFunctionType.HORN,
                        LocomotiveFunctionMode.PULSE, false, true, 250, 9));
        p.addLocomotive(new Locomotive("l-1", "BR 218", "diesel", "H0", "cab", "pol", "fwd", "desc", "note", "Märklin",
                "37764", "mfx", 18, "MFX", 126, 21.6, "br218.png", 16, 7, "BR 218 001", "icon", 220, 40, 80, true,
                null, "mfx+", 216, 25, 30, functions, "br-218"));

        Vehicle train = new Vehicle("v-1", "IC 1", "ic1", 812.5, VehicleType.FREIGHT, null, null, false);
        // The raw position names block b-1, flex track f-1 and offset 120.5, the same spot as the
        // block's forward stop position.
        train.setRawPosition("b-1", "FLEX_TRACK", "f-1", 120.5);
        train.setLabel("Station 1");
        train.setActive(false);
        train.setForwardSpeed50(101.5);
        train.setForwardSpeed90(300.0);
        train.setReverseSpeed70(150.25);
        p.getTrains().add(train);

        RouteDefinition route = new RouteDefinition();
        route.setName("R1");
        route.setFromBlockGuid("b-1");
        route.setToBlockGuid("b-2");
        route.setBlockGuids(new java.util.ArrayList<>(List.of("b-1", "b-3", "b-2")));
        route.setContinuationRouteGuid("r-2");
        p.addRouteDefinition(route);

        ProjectQueuedTrainMove move = new ProjectQueuedTrainMove();
        move.setTrainGuid("v-1");
        move.setSourceBlockGuid("b-1");
        move.setFinalDestinationBlockGuid("b-2");
        move.setSourceExitSide("B");
        move.setSelectedSpeed(70);
        move.setRecycleAtFinalStation(true);
        p.getQueuedTrainMoves().add(move);

        UISettings ui = new UISettings();
        ui.setShowFreeBlocks(false);
        ui.setShowFreeFeedbacks(false);
        // Each colour gets distinct red, green, blue and alpha values, so a colour saved under the
        // wrong setting, or an alpha dropped, would fail the comparison.
        ui.setFreeBlockColor(new Color(1, 2, 3, 4));
        ui.setReservedBlockColor(new Color(5, 6, 7, 8));
        ui.setOccupiedBlockColor(new Color(9, 10, 11, 12));
        ui.setFreeFeedbackColor(new Color(13, 14, 15, 16));
        ui.setOccupiedFeedbackColor(new Color(17, 18, 19, 20));
        ui.setBlockDirectionArrowFillColor(new Color(21, 22, 23, 24));
        ui.setBlockDirectionArrowOutlineColor(new Color(25, 26, 27, 28));
        // The three height slices have distinct bounds, 10 to 110, 20 to 220 and 30 to 330, so a
        // mix-up between slices is detected.
        ui.setHeightSlice1Min(10);
        ui.setHeightSlice1Max(110);
        ui.setHeightSlice2Min(20);
        ui.setHeightSlice2Max(220);
        ui.setHeightSlice3Min(30);
        ui.setHeightSlice3Max(330);
        ui.setMaximumHeight(900);
        ui.setDefaultHeightSlice(2);
        p.setUiSettings(ui);
        return p;
    }

    @Test
    void saveAndLoadKeepEveryField() throws Exception {
        RailKernelProject project = fullProject(new File(dir, "catalogue.xml"));
        File file = new File(dir, "layout.xml");

        ProjectIO.save(project, file);
        RailKernelProject loaded = ProjectIO.load(file);

        assertSameFields(project, loaded);
        // Beyond field equality, the saved text must be indented: the first placedTrack element
        // starts on its own line after eight spaces.
        assertTrue(Files.readString(file.toPath()).contains("\n        <placedTrack guid=\"t-1\""));
    }

    @Test
    void aFileThatIsNotAProjectIsRefused() throws Exception {
        File catalogue = new File(dir, "catalogue.xml");
        // The file is well-formed, but its root is railCatalogue, so load must fail with the
        // project-file message rather than read it.
        Files.writeString(catalogue.toPath(), "<railCatalogue name=\"C\" scale=\"H0\" system=\"S\"/>");

        Exception e = assertThrows(Exception.class, () -> ProjectIO.load(catalogue));

        assertTrue(e.getMessage().contains("Not a RailKernel project file"), e.getMessage());

        // so is a project that declares entities, before any other file is read through them
        File project = new File(dir, "declaring.xml");
        ProjectIO.save(new RailKernelProject("P", catalogue), project);
        // The saved project is edited as text. A DOCTYPE declaring an external entity that points
        // at catalogue.xml goes before the root element, and a reference to that entity goes
        // inside it.
        Files.writeString(project.toPath(), Files.readString(project.toPath())
                .replace("<railKernelProject", "<!DOCTYPE railKernelProject [<!ENTITY part SYSTEM \"catalogue.xml\">]><railKernelProject")
                .replace("</railKernelProject>", "&part;</railKernelProject>"));
        e = assertThrows(Exception.class, () -> ProjectIO.load(project));
        // A project that declares entities must be refused with the same message as a file with
        // the wrong root.
        assertTrue(e.getMessage().contains("Not a RailKernel project file"), e.getMessage());
    }
}
