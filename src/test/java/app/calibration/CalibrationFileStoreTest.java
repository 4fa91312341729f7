/*
 * Saves calibration measurements through one CalibrationManager, then checks that a second
 * manager, attached to the same project and project file, loads them unchanged. The
 * railkernel.home system property points at a temporary directory during the test and is restored
 * afterwards.
 */
package app.calibration;

import static a.a.l.SameFields.assertSameFields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.l.RailKernelProject;
import app.vehicle.Vehicle;
import app.vehicle.VehicleType;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalibrationFileStoreTest {

    @TempDir
    File home;

    /**
     * This is read when the instance is built, before the test changes the property; JUnit builds
     * a new instance for each test method.
     */
    private final String previousHome = System.getProperty("railkernel.home");

    @AfterEach
    void restoreHome() {
        if (previousHome == null) {
            // clearProperty is used because setProperty with a null value throws
            // NullPointerException.
            System.clearProperty("railkernel.home");
        } else {
            System.setProperty("railkernel.home", previousHome);
        }
    }

    @Test
    void measurementsSavedWithTheProjectComeBackOnLoad() throws Exception {
        System.setProperty("railkernel.home", home.getPath());
        // The moves directory is created up front; later the test requires the calibration file to
        // be its only entry.
        new File(home, "moves").mkdirs();
        Vehicle train = new Vehicle("v-1", "IC 1", "ic1", 800.0, VehicleType.PASSENGER, null, null, true);
        RailKernelProject project = new RailKernelProject("P", new File(home, "catalogue.xml"));
        project.getTrains().add(train);
        // The calibration file name is derived from this project file name: p.xml gives
        // p.calibration.xml.
        File projectFile = new File(new File(home, "projects"), "p.xml");

        CalibrationManager manager = new CalibrationManager();
        manager.attach(project, projectFile);
        manager.load();
        // Loading before anything has been saved yields no measurements for v-1.
        assertTrue(manager.measurementsFor("v-1").isEmpty());

        Instant start = Instant.parse("2024-05-01T10:00:00.123Z");
        // The first sample fills every field, including instants with milliseconds. The second
        // leaves most fields null and carries a rejection reason, so both full and sparse records
        // must survive the file.
        manager.getMeasurements().add(new ProjectInfo("s-1", "v-1", "IC 1", "ic1", "fb-1", "S1", "fb-2", "S2",
                612.5, 2300, 50, "REVERSE", true, null, start, start.plusMillis(2300)));
        manager.getMeasurements().add(new ProjectInfo(null, "v-1", null, null, null, null, null, "S3",
                150.0, 900, 70, "FORWARD", false, "distance-too-short", null, null));
        manager.save();

        CalibrationManager reopened = new CalibrationManager();
        reopened.attach(project, projectFile);
        reopened.load();

        // Exactly one file, named after the project file, ends up in the moves directory.
        assertEquals(List.of("p.calibration.xml"), List.of(new File(home, "moves").list()));
        // SameFields compares every field, so nulls, flags and instants must all match after
        // reload.
        assertSameFields(manager.measurementsFor("v-1"), reopened.measurementsFor("v-1"));
    }
}
