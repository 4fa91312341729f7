/*
 * Exercises CalibrationManager's rules on stored runs. It covers how many valid runs per speed
 * band make a vehicle calibrated, which runs enter the average speed at a step, and how a change
 * of commanded speed during a run rejects its measurement. Runs are added straight into the
 * measurement list, the way a loaded file holds them.
 */
package app.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.vehicle.Vehicle;
import app.vehicle.VehicleType;

import org.junit.jupiter.api.Test;

class CalibrationManagerTest {

    /**
     * The id v-1 matches the vehicle id given to every stored run, so all runs belong to this
     * train.
     */
    private final Vehicle train = new Vehicle("v-1", "IC 1", "l-1", 800.0, VehicleType.PASSENGER, null, null, true);
    private final CalibrationManager manager = new CalibrationManager();

    /** A stored run (as a loaded calibration file holds it) at the speed step, over distance mm in millis. */
    private void run(int step, double distance, long millis, boolean valid) {
        // Each run's speed is distance over time; for example, 600 mm in 2000 ms is 300 mm/s.
        manager.getMeasurements().add(new ProjectInfo(null, "v-1", "IC 1", "l-1", null, "S1", null, "S2",
                distance, millis, step, "FORWARD", valid, null, null, null));
    }

    @Test
    void calibratedOnlyWithThreeValidRunsInEachBand() {
        // Three valid runs each at steps 50 and 70 fill those bands.
        for (int i = 0; i < 3; i++) {
            run(50, 600.0, 2000, true);
            run(70, 800.0, 2000, true);
        }
        run(100, 900.0, 2000, true);
        run(110, 900.0, 2000, true);
        run(90, 300.0, 1000, true);   // too short a distance
        run(90, 900.0, 900, true);    // too short a time
        run(90, 900.0, 2000, false);  // rejected run

        // Only the runs at steps 100 and 110 count in the 90 to 110 band. The three step-90 runs
        // are left out: one for its short distance, one for its short time, one because it was
        // rejected.
        assertEquals(2, manager.countValid(train, 90, 110));
        assertFalse(manager.isCalibrated(train));

        // A third valid run in the 90 to 110 band completes it, and with that the vehicle is
        // calibrated.
        run(90, 900.0, 2000, true);

        assertTrue(manager.isCalibrated(train));
    }

    @Test
    void averageSpeedIsOverTheValidRunsAtThatStep() {
        run(50, 600.0, 2000, true);   // 300 mm/s
        run(50, 900.0, 2000, true);   // 450 mm/s
        run(50, 5000.0, 1000, true);  // 5000 mm/s: implausible
        run(50, 900.0, 1000, false);  // rejected run
        run(70, 1400.0, 2000, true);  // other step

        // (300 + 450) / 2 = 375. The 5000 mm/s run, the rejected run and the step-70 run are all
        // excluded.
        assertEquals(375.0, manager.averageSpeed(train, 50), 1e-9);
        // With no valid run at a step, the result is null rather than zero.
        assertNull(manager.averageSpeed(train, 90));
    }

    @Test
    void aSpeedChangeDuringARunRejectsItsMeasurement() {
        manager.recordObservation(train, 50, "FORWARD", true);
        // The first feedback of a move only starts the run, so no sample is returned yet.
        assertNull(manager.recordMeasurement(train, "move-1", "fb-1", 0.0));
        // The commanded step changes from 50 to 70 while the run is in progress.
        manager.recordObservation(train, 70, "FORWARD", true);

        ProjectInfo sample = manager.recordMeasurement(train, "move-1", "fb-2", 600.0);

        // A sample is still returned, but it is inactive, its owner field holds the reason, and it
        // is not stored for the vehicle.
        assertFalse(sample.isActive());
        assertEquals("command-changed", sample.getOwner());
        assertTrue(manager.measurementsFor("v-1").isEmpty());
    }
}
