package a.a.b;

/**
 * A connector point of a track piece in the piece's local coordinates (mm),
 * with its outward heading in degrees.
 */
public class TrackConnector {

    private final String id;
    private final double x;
    private final double y;
    private final double angle;

    public TrackConnector(String id, double x, double y, double angle) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.angle = angle;
    }

    public String getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        return id + "(" + x + ", " + y + ", " + angle + ")";
    }
}
