package app.calibration;

import java.util.List;
import java.util.Map;

/**
 * Calibration samples read from a calibration file, keyed by vehicle GUID.
 */
public class CalibrationData {

    private final Map<String, List<ProjectInfo>> samplesByTrain;

    public CalibrationData(Map<String, List<ProjectInfo>> samplesByTrain) {
        this.samplesByTrain = samplesByTrain;
    }

    public Map<String, List<ProjectInfo>> getSamplesByTrain() {
        return samplesByTrain;
    }
}
