package app.canvas;

import a.a.b.TrackConnector;
import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of the layout elements in world millimetres, for drawing, hit-testing and measuring:
 * the routes through a placed track from its catalogue geometry and connectors, the Bézier of a
 * flex track, and positions along an element's centre line.
 */
final class TrackShapes {

    /** Two connector points closer than this (mm) are joined (as TrackLayoutWriter's gap tolerance). */
    static final double JOIN_TOLERANCE_MM = 2.0;

    private TrackShapes() {
    }

    /** Placement transform: translate(x, y), then rotate (as Project3DPreviewFrame.toWorld). */
    static AffineTransform placement(PlacedTrack pt) {
        AffineTransform at = AffineTransform.getTranslateInstance(pt.getX(), pt.getY());
        at.rotate(Math.toRadians(pt.getRotationDegrees()));
        return at;
    }

    static ConnectorPlacement place(PlacedTrack pt, TrackConnector c) {
        Point2D p = placement(pt).transform(new Point2D.Double(c.getX(), c.getY()), null);
        return new ConnectorPlacement(pt, c, p, pt.getRotationDegrees() + c.getAngle());
    }

    /**
     * The routes through a placed track in world mm. The first is the main route starting at
     * connector A (A-B, or the arc A-B of a curved turnout); a turntable's only route is its bridge.
     * Turnouts: [A-B, A-C]; three-way: [A-B, A-C, A-D]; crossing: [A-B, C-D] and a double slip also
     * [A-D, C-B]; curved turnout: [A-B, A-D-C].
     */
    static List<Path2D> routes(PlacedTrack pt, double bridgeAngleDeg) {
        TrackDefinition def = pt.getDefinition();
        TrackGeometry g = def.getGeometry();
        List<Path2D> routes = new ArrayList<>();
        if (g == null || def.getConnectors().isEmpty()) {
            return routes;
        }
        double len = g.hasLength() ? g.getLength() : 0.0;
        double r = g.hasRadius() ? g.getRadius() : 0.0;
        double a = g.hasAngle() ? Math.abs(g.getAngle()) : 0.0;
        switch (def.getType()) {
            case CURVE -> routes.add(arc(0.0, r, g.getAngle()));
            case TURNOUT_LEFT, TURNOUT_RIGHT -> {
                routes.add(line(0.0, 0.0, len, 0.0));
                routes.add(arc(0.0, r, connector(def, "C").getY() <= 0.0 ? a : -a));
            }
            case THREE_WAY -> {
                routes.add(line(0.0, 0.0, len, 0.0));
                routes.add(arc(0.0, r, a));
                routes.add(arc(0.0, r, -a));
            }
            case CROSSING, DOUBLE_SLIP -> {
                TrackConnector c = connector(def, "C");
                TrackConnector d = connector(def, "D");
                routes.add(line(0.0, 0.0, len, 0.0));
                routes.add(line(c.getX(), c.getY(), d.getX(), d.getY()));
                if (def.getType() == TrackType.DOUBLE_SLIP) {
                    routes.add(quad(0.0, 0.0, len / 2.0, d.getX(), d.getY()));
                    routes.add(quad(c.getX(), c.getY(), len / 2.0, len, 0.0));
                }
            }
            case CURVED_TURNOUT_LEFT, CURVED_TURNOUT_RIGHT -> {
                double signed = def.getType() == TrackType.CURVED_TURNOUT_LEFT ? a : -a;
                routes.add(arc(0.0, r, signed));
                Path2D outer = line(0.0, 0.0, len, 0.0);
                outer.append(arc(len, r, signed), true);
                routes.add(outer);
            }
            case TURNTABLE -> {
                double half = g.hasBridgeLength() ? g.getBridgeLength() / 2.0 : r;
                Path2D bridge = line(-half, 0.0, half, 0.0);
                bridge.transform(AffineTransform.getRotateInstance(Math.toRadians(bridgeAngleDeg)));
                routes.add(bridge);
            }
            default -> routes.add(line(0.0, 0.0, len, 0.0));
        }
        AffineTransform at = placement(pt);
        for (Path2D route : routes) {
            route.transform(at);
        }
        return routes;
    }

    /** The flex track's cubic Bézier from start to end through its two control points. */
    static Path2D flexPath(FlexTrack ft) {
        double[] c1 = ft.startControlPoint();
        double[] c2 = ft.endControlPoint();
        Path2D p = new Path2D.Double();
        p.moveTo(ft.getStartX(), ft.getStartY());
        p.curveTo(c1[0], c1[1], c2[0], c2[1], ft.getEndX(), ft.getEndY());
        return p;
    }

    static TrackConnector connector(TrackDefinition def, String id) {
        for (TrackConnector c : def.getConnectors()) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return new TrackConnector(id, 0.0, 0.0, 0.0);
    }

    /** The points of a (flattened) path, in order. */
    static List<Point2D> points(Shape shape) {
        List<Point2D> points = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null, 0.25); !it.isDone(); it.next()) {
            it.currentSegment(c);
            points.add(new Point2D.Double(c[0], c[1]));
        }
        return points;
    }

    static double length(List<Point2D> line) {
        double total = 0.0;
        for (int i = 1; i < line.size(); i++) {
            total += line.get(i - 1).distance(line.get(i));
        }
        return total;
    }

    /** {distance from p to the polyline, distance along the polyline to the nearest point}. */
    static double[] project(List<Point2D> line, Point2D p) {
        double best = Double.MAX_VALUE;
        double along = 0.0;
        double walked = 0.0;
        for (int i = 1; i < line.size(); i++) {
            Point2D s = line.get(i - 1);
            Point2D e = line.get(i);
            double seg = s.distance(e);
            double t = seg == 0.0 ? 0.0 : ((p.getX() - s.getX()) * (e.getX() - s.getX())
                    + (p.getY() - s.getY()) * (e.getY() - s.getY())) / (seg * seg);
            t = Math.max(0.0, Math.min(1.0, t));
            double d = p.distance(s.getX() + t * (e.getX() - s.getX()), s.getY() + t * (e.getY() - s.getY()));
            if (d < best) {
                best = d;
                along = walked + t * seg;
            }
            walked += seg;
        }
        return new double[] { best, along };
    }

    /** {x, y, heading in radians} at the given distance along the polyline (clamped to its ends). */
    static double[] pointAt(List<Point2D> line, double distance) {
        double walked = 0.0;
        for (int i = 1; i < line.size(); i++) {
            Point2D s = line.get(i - 1);
            Point2D e = line.get(i);
            double seg = s.distance(e);
            if (walked + seg >= distance || i == line.size() - 1) {
                double t = seg == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (distance - walked) / seg));
                return new double[] { s.getX() + t * (e.getX() - s.getX()), s.getY() + t * (e.getY() - s.getY()),
                        Math.atan2(e.getY() - s.getY(), e.getX() - s.getX()) };
            }
            walked += seg;
        }
        Point2D only = line.isEmpty() ? new Point2D.Double() : line.get(0);
        return new double[] { only.getX(), only.getY(), 0.0 };
    }

    private static Path2D line(double x1, double y1, double x2, double y2) {
        Path2D p = new Path2D.Double();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        return p;
    }

    private static Path2D quad(double x1, double y1, double cx, double x2, double y2) {
        Path2D p = new Path2D.Double();
        p.moveTo(x1, y1);
        p.quadTo(cx, 0.0, x2, y2);
        return p;
    }

    /**
     * An arc from (x0, 0) heading +x with radius r turning by alpha degrees, as TrackDefinition
     * builds curve ends: positive alpha turns towards negative y.
     */
    private static Path2D arc(double x0, double r, double alphaDeg) {
        double sign = alphaDeg < 0.0 ? -1.0 : 1.0;
        double total = Math.toRadians(Math.abs(alphaDeg));
        int steps = Math.max(4, (int) Math.ceil(Math.abs(alphaDeg) / 3.0));
        Path2D p = new Path2D.Double();
        p.moveTo(x0, 0.0);
        for (int i = 1; i <= steps; i++) {
            double t = total * i / steps;
            p.lineTo(x0 + r * Math.sin(t), -sign * r * (1.0 - Math.cos(t)));
        }
        return p;
    }
}
