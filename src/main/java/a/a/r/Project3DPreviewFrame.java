/*
 * Shows placed and flexible track pieces in their own window as a pseudo-3D view, with height
 * drawn as upward lift on screen. The frame builds a toolbar whose slider and check boxes call
 * setters on an inner panel, and each setter stores its value and asks for a repaint. On each
 * paint the panel turns the track lists into short 3D line segments, orders them by depth under
 * the current view rotation, and fits their projected bounds into the panel to get a scale and
 * offset. It then draws the grid, rails, sleepers, legend and counts. Mouse drags rotate and pan
 * the view, and the wheel zooms it, by changing fields that the projection reads.
 */
package a.a.r;

import app.canvas.FlexTrack;
import app.canvas.PlacedTrack;
import app.i18n.Messages;
import a.a.b.TrackConnector;
import a.a.b.TrackDefinition;
import a.a.b.TrackType;

import b.a.a.a.g.Strings;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Window with the toolbar on top and the preview panel in the centre; closing it disposes only
 * this frame.
 */
public class Project3DPreviewFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * The toolbar listeners keep this reference and push every setting change into it.
     */
    private final PreviewPanel previewPanel;

    /**
     * Either list may be null. The panel copies the list membership, so later additions to the
     * caller's lists don't show up, but the track objects themselves are shared.
     */
    public Project3DPreviewFrame(List<PlacedTrack> placedTracks, List<FlexTrack> flexTracks) {
        super(Messages.get("project3DPreview.title"));

        previewPanel = new PreviewPanel(placedTracks, flexTracks);

        JToolBar toolBar = new JToolBar();
        boolean setupControls = RouteDialog.isInitialized();

        toolBar.setFloatable(false);
        toolBar.setBackground(new Color(25, 32, 42));
        toolBar.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

        boolean continueSetup = setupControls;

        // The text starts at 4x to match the slider's initial value of 4 and the panel's default
        // heightExaggeration of 4.0, so all three must change together.
        JLabel exaggerationLabel = new JLabel(Messages.get("project3DPreview.heightExaggeration") + " 4x ");
        exaggerationLabel.setForeground(Color.WHITE);

        // The range is 1 to 12 in whole steps, and the value is passed straight through as the
        // multiplier that projectRaw applies to height in millimetres.
        JSlider exaggerationSlider = new JSlider(1, 12, 4);
        exaggerationSlider.setMajorTickSpacing(1);
        exaggerationSlider.setPaintTicks(true);
        exaggerationSlider.setOpaque(false);
        // Fires on every value change, including while the knob is dragged, so the preview
        // repaints and the label is rebuilt from the same message key as it moves.
        exaggerationSlider.addChangeListener(event -> {
            previewPanel.setHeightExaggeration(exaggerationSlider.getValue());
            exaggerationLabel.setText(Messages.get("project3DPreview.heightExaggeration") + " " + exaggerationSlider.getValue() + "x ");
        });

        // All three start selected, matching the panel's defaults of true for showGrid,
        // showTrackColors and showSleepers.
        JCheckBox gridCheckBox = new JCheckBox(Messages.get("project3DPreview.grid"), true);
        JCheckBox trackColorsCheckBox = new JCheckBox(Messages.get("project3DPreview.trackColors"), true);
        JCheckBox sleepersCheckBox = new JCheckBox(Messages.get("project3DPreview.sleepers"), true);

        for (JCheckBox checkBox : List.of(gridCheckBox, trackColorsCheckBox, sleepersCheckBox)) {
            // Non-opaque boxes let the dark toolbar background show through behind the white text.
            checkBox.setOpaque(false);
            checkBox.setForeground(Color.WHITE);

            if (!continueSetup) break;
        }

        // Each listener reads the box's current state instead of toggling a flag, so the panel
        // can't drift out of step with the box.
        gridCheckBox.addActionListener(event -> previewPanel.setShowGrid(gridCheckBox.isSelected()));
        trackColorsCheckBox.addActionListener(event -> previewPanel.setShowTrackColors(trackColorsCheckBox.isSelected()));
        sleepersCheckBox.addActionListener(event -> previewPanel.setShowSleepers(sleepersCheckBox.isSelected()));

        JLabel hintLabel = new JLabel(
                Messages.get("project3DPreview.help")
        );
        hintLabel.setForeground(new Color(230, 230, 230));

        toolBar.add(exaggerationLabel);
        toolBar.add(exaggerationSlider);
        toolBar.addSeparator();
        toolBar.add(gridCheckBox);
        toolBar.add(trackColorsCheckBox);
        toolBar.add(sleepersCheckBox);
        toolBar.addSeparator();
        toolBar.add(hintLabel);

        // The panel fills everything below the toolbar and refits its content to its current size
        // on each paint, so resizing the window rescales the drawing.
        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);
        add(previewPanel, BorderLayout.CENTER);

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1200, 850);
        // Called after setSize so that centring uses the final window size; a null argument
        // centres the window on the screen.
        setLocationRelativeTo(null);

        if (Strings.b() == null)
            RouteDialog.setInitialized(!setupControls);
    }

    /**
     * Holds the view state (angle, zoom, pan, exaggeration and the three toggles) and rebuilds all
     * geometry from the track lists on each paint; nothing is cached between paints.
     */
    private static final class PreviewPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private final List<PlacedTrack> placedTracks;
        private final List<FlexTrack> flexTracks;

        /**
         * Vertical scale: one millimetre of height lifts a point by this many projected units
         * before the fit scale is applied.
         */
        private double heightExaggeration = 4.0;
        private boolean showGrid = true;
        private boolean showTrackColors = true;
        private boolean showSleepers = true;

        /**
         * Rotation of the ground plane in degrees. Drags change it without bound, which is
         * harmless because it is used only through sin and cos.
         */
        private double viewAngleDegrees = 45.0;
        /**
         * Multiplier on the fit-to-panel scale, kept between 0.2 and 8.0 by the wheel handler.
         */
        private double zoom = 1.0;
        /**
         * These are screen-pixel offsets added after scaling in buildProjection, so a pan moves
         * the drawing by the same number of pixels at any zoom.
         */
        private double panX = 0.0;
        private double panY = 0.0;

        /**
         * Position of the previous drag event. When it is null, the next drag only records a start
         * point and moves nothing.
         */
        private Point lastMousePoint;

        private PreviewPanel(List<PlacedTrack> placedTracks, List<FlexTrack> flexTracks) {
            // The null checks let the rest of the panel iterate both lists without guarding
            // against a missing list.
            this.placedTracks = placedTracks != null ? new ArrayList<>(placedTracks) : new ArrayList<>();
            this.flexTracks = flexTracks != null ? new ArrayList<>(flexTracks) : new ArrayList<>();

            setBackground(new Color(12, 20, 30));
            setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            setPreferredSize(new Dimension(1100, 750));

            MouseAdapter mouseAdapter = new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent event) {
                    // Sets the anchor so that the first drag delta is measured from the press
                    // point.
                    lastMousePoint = event.getPoint();
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    boolean continueDrag = RouteDialog.isUninitialized();

                    // With no anchor, this event only sets one, so the view doesn't jump by the
                    // distance from some stale position.
                    if (lastMousePoint == null) {
                        lastMousePoint = event.getPoint();

                        return;
                    }

                    // Deltas are measured from the previous drag event, not from the press,
                    // because the anchor moves to the current point at the end of each event.
                    int deltaX = event.getX() - lastMousePoint.x;
                    int deltaY = event.getY() - lastMousePoint.y;

                    // A right-button drag pans by the raw pixel movement.
                    if (SwingUtilities.isRightMouseButton(event)) {
                        panX += deltaX;
                        panY += deltaY;

                        if (continueDrag) {
                            viewAngleDegrees += deltaX * 0.35;
                            panY += deltaY * 0.15;
                        }
                    } else {
                        // Other buttons rotate the view by 0.35 degrees per horizontal pixel and
                        // shift it vertically by 0.15 of the vertical movement; for example, a
                        // 100-pixel drag to the right turns the view by 35 degrees.
                        viewAngleDegrees += deltaX * 0.35;
                        panY += deltaY * 0.15;
                    }

                    lastMousePoint = event.getPoint();
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    lastMousePoint = null;
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent event) {
                    // A negative rotation multiplies zoom by 1.1, and any other value, zero
                    // included, multiplies it by 0.9; starting from 1.0, three steps in give about
                    // 1.331.
                    double zoomFactor = event.getPreciseWheelRotation() < 0 ? 1.1 : 0.9;

                    zoom *= zoomFactor;

                    // The clamp is applied after multiplying, so repeated steps stop at the
                    // limits; for example, 0.21 times 0.9 is 0.189, which is raised to 0.2.
                    if (zoom < 0.2) zoom = 0.2;
                    if (zoom > 8.0) zoom = 8.0;

                    repaint();
                }
            };

            // One adapter serves all three listener kinds, but each kind still needs its own
            // registration, or wheel and drag events would never reach it.
            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);
            addMouseWheelListener(mouseAdapter);
        }

        /**
         * This and the other setters only store a value and schedule a repaint; all geometry is
         * rebuilt in paintComponent.
         */
        private void setHeightExaggeration(double heightExaggeration) {
            this.heightExaggeration = heightExaggeration;
            repaint();
        }

        private void setShowGrid(boolean showGrid) {
            this.showGrid = showGrid;
            repaint();
        }

        private void setShowTrackColors(boolean showTrackColors) {
            this.showTrackColors = showTrackColors;
            repaint();
        }

        private void setShowSleepers(boolean showSleepers) {
            this.showSleepers = showSleepers;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            // Draws on a copy of the Graphics so the hints, strokes and paints set below don't
            // carry over to other painting; the finally block disposes the copy even after the
            // early return.
            Graphics2D g2d = (Graphics2D) graphics.create();

            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                drawBackground(g2d);

                // Segments are rebuilt on every paint because their order depends on the current
                // view angle.
                List<Segment3D> segments = buildSegments();

                // With no drawable track, only this message appears over the background. Without
                // the check, buildProjection's bounds would stay infinite and its offsets would
                // not be finite numbers.
                if (segments.isEmpty()) {
                    g2d.setColor(Color.WHITE);
                    g2d.drawString(Messages.get("project3DPreview.noTracks"), 30, 30);

                    return;
                }

                Projection projection = buildProjection(segments, getWidth(), getHeight());

                // The grid is drawn before the segments so that the track lines paint over it.
                if (showGrid) drawGroundGrid(g2d, projection);

                drawSegments(g2d, projection, segments);
                drawLegend(g2d, segments);
                drawStats(g2d, segments);
            } finally {
                g2d.dispose();
            }
        }

        private void drawBackground(Graphics2D g2d) {
            GradientPaint paint = new GradientPaint(
                    0, 0, new Color(16, 28, 42),
                    0, getHeight(), new Color(5, 10, 16)
            );

            g2d.setPaint(paint);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }

        /**
         * Skips null entries and placed tracks without a definition; each flex track adds 48
         * segments.
         */
        private List<Segment3D> buildSegments() {
            List<Segment3D> segments = new ArrayList<>();

            for (PlacedTrack placedTrack : placedTracks) {
                if (placedTrack == null || placedTrack.getDefinition() == null) continue;

                segments.addAll(buildPlacedTrackSegments(placedTrack));
            }

            for (FlexTrack flexTrack : flexTracks) {
                if (flexTrack == null) continue;

                segments.addAll(buildFlexTrackSegments(flexTrack));
            }

            // Ascending depth order; List.sort is stable, so segments at equal depth keep their
            // list order, with placed pieces before flex ones.
            segments.sort((left, right) -> Double.compare(depth(left), depth(right)));

            return segments;
        }

        /** Depth after the view rotation (projectRaw's rotated y), so far segments are painted first. */
        private double depth(Segment3D segment) {
            double radians = Math.toRadians(viewAngleDegrees);
            // Uses the segment midpoint in the same rotated-y formula as projectRaw. A larger
            // value lands lower on screen, so ascending order paints the upper, farther segments
            // first.
            return (segment.start.x + segment.end.x) / 2.0 * Math.sin(radians) + segment.averageY() * Math.cos(radians);
        }

        /**
         * Turns one placed piece into straight chords between its connector points, so a curve
         * piece appears as a single straight segment from A to B.
         */
        private List<Segment3D> buildPlacedTrackSegments(PlacedTrack placedTrack) {
            List<Segment3D> segments = new ArrayList<>();
            TrackDefinition definition = placedTrack.getDefinition();

            List<TrackConnector> connectors = definition.getConnectors();

            // With fewer than two connectors there is nothing to join, so an empty list is
            // returned.
            if (connectors == null || connectors.size() < 2) return segments;

            TrackConnector connectorA = findConnector(connectors, "A");

            TrackType trackType = definition.getType();

            // Straight and curve pieces need both A and B; if either is missing, the piece draws
            // nothing instead of falling through to the rules below.
            if (trackType == TrackType.STRAIGHT || trackType == TrackType.CURVE) {
                TrackConnector connectorB = findConnector(connectors, "B");

                if (connectorA != null && connectorB != null) segments.add(new Segment3D(
                        toPoint3D(placedTrack, connectorA),
                        toPoint3D(placedTrack, connectorB),
                        false
                ));

                return segments;
            }

            // Other types that have an A connector draw a spoke from A to each other connector;
            // for example, connectors A, B and C yield A-B and A-C.
            if (connectorA != null) {
                Iterator<TrackConnector> iterator = connectors.iterator();

                while (iterator.hasNext()) {
                    TrackConnector connector = iterator.next();

                    if (connector != connectorA) segments.add(new Segment3D(
                            toPoint3D(placedTrack, connectorA),
                            toPoint3D(placedTrack, connector),
                            false
                    ));
                }

                return segments;
            }

            // Without an A connector, the connectors are chained in list order, so n connectors
            // give n-1 segments.
            for (int index = 0; index < connectors.size() - 1; index++) {
                segments.add(new Segment3D(
                        toPoint3D(placedTrack, connectors.get(index)),
                        toPoint3D(placedTrack, connectors.get(index + 1)),
                        false
                ));
            }

            return segments;
        }

        /**
         * Samples the cubic Bezier at 49 evenly spaced parameter values, from 0 to 1, which gives
         * 48 segments marked as flex. Height changes linearly with the parameter, not with
         * distance along the curve.
         */
        private List<Segment3D> buildFlexTrackSegments(FlexTrack flexTrack) {
            List<Segment3D> segments = new ArrayList<>();
            Point3D previousPoint = null;
            int steps = 48;
            double[] start = new double[] { flexTrack.getStartX(), flexTrack.getStartY() };
            double[] startControl = flexTrack.startControlPoint();
            double[] endControl = flexTrack.endControlPoint();
            double[] end = new double[] { flexTrack.getEndX(), flexTrack.getEndY() };

            for (int index = 0; index <= steps; index++) {
                double ratio = index / (double) steps;
                double[] point = bezierPoint(ratio, start, startControl, endControl, end);
                // Linear interpolation: with a start of 0 mm and an end of 60 mm, index 12 gives a
                // ratio of 0.25 and a height of 15 mm.
                double heightMm = flexTrack.getStartHeightMm()
                        + ratio * (flexTrack.getEndHeightMm() - flexTrack.getStartHeightMm());
                Point3D currentPoint = new Point3D(point[0], point[1], heightMm);

                if (previousPoint != null) segments.add(new Segment3D(previousPoint, currentPoint, true));

                previousPoint = currentPoint;
            }

            return segments;
        }

        /**
         * Connector positions are local to the piece, so they are rotated and moved into world
         * coordinates; the height comes from the piece's A and B heights.
         */
        private Point3D toPoint3D(PlacedTrack placedTrack, TrackConnector connector) {
            Point2D point = toWorld(
                    placedTrack.getX(),
                    placedTrack.getY(),
                    placedTrack.getRotationDegrees(),
                    connector.getX(),
                    connector.getY()
            );
            double heightMm = getConnectorHeightMm(placedTrack, connector);

            return new Point3D(point.getX(), point.getY(), heightMm);
        }

        /**
         * A and B take their own heights (case is ignored), and any other id gets the mean of the
         * two; for example, A at 20 mm and B at 50 mm give 35 mm for C. Missing inputs give ground
         * level 0.
         */
        private double getConnectorHeightMm(PlacedTrack placedTrack, TrackConnector connector) {
            if (placedTrack == null || connector == null || connector.getId() == null)
                return 0.0;

            if ("A".equalsIgnoreCase(connector.getId()))
                return placedTrack.getHeightAMm();
            if ("B".equalsIgnoreCase(connector.getId()))
                return placedTrack.getHeightBMm();

            return (placedTrack.getHeightAMm() + placedTrack.getHeightBMm()) / 2.0;
        }

        /**
         * Returns the first match with case ignored, skipping null entries and null ids, or null
         * when nothing matches.
         */
        private TrackConnector findConnector(List<TrackConnector> connectors, String id) {
            for (TrackConnector connector : connectors) {
                if (connector != null && connector.getId() != null && connector.getId().equalsIgnoreCase(id))
                    return connector;
            }

            return null;
        }

        /**
         * Rotates the local point by rotationDegrees about the origin point and then translates it
         * there. For example, local (10, 0) at 90 degrees from origin (100, 100) maps to (100,
         * 110).
         */
        private Point2D toWorld(
                double originX,
                double originY,
                double rotationDegrees,
                double localX,
                double localY
        ) {
            double rotationRadians = Math.toRadians(rotationDegrees);
            double cos = Math.cos(rotationRadians);
            double sin = Math.sin(rotationRadians);
            double worldX = originX + localX * cos - localY * sin;
            double worldY = originY + localX * sin + localY * cos;

            return new Point2D.Double(worldX, worldY);
        }

        /**
         * Bernstein form of a cubic Bezier: a ratio of 0 returns start, 1 returns end, and 0.5
         * weights the four points by 1/8, 3/8, 3/8 and 1/8.
         */
        private double[] bezierPoint(
                double ratio,
                double[] start,
                double[] startControl,
                double[] endControl,
                double[] end
        ) {
            double inverse = 1.0 - ratio;
            double x = inverse * inverse * inverse * start[0]
                    + 3.0 * inverse * inverse * ratio * startControl[0]
                    + 3.0 * inverse * ratio * ratio * endControl[0]
                    + ratio * ratio * ratio * end[0];
            double y = inverse * inverse * inverse * start[1]
                    + 3.0 * inverse * inverse * ratio * startControl[1]
                    + 3.0 * inverse * ratio * ratio * endControl[1]
                    + ratio * ratio * ratio * end[1];

            return new double[] { x, y };
        }

        /**
         * Fits the projected bounding box of all segment ends into the panel, less 110 px of width
         * and 130 px of height, keeping the aspect ratio, then applies zoom and pan. Because it
         * runs on every paint, rotating the view also refits the drawing.
         */
        private Projection buildProjection(List<Segment3D> segments, int width, int height) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            for (Segment3D segment : segments) {
                Point2D startProjection = projectRaw(segment.start);
                Point2D endProjection = projectRaw(segment.end);

                minX = Math.min(minX, Math.min(startProjection.getX(), endProjection.getX()));
                minY = Math.min(minY, Math.min(startProjection.getY(), endProjection.getY()));
                maxX = Math.max(maxX, Math.max(startProjection.getX(), endProjection.getX()));
                maxY = Math.max(maxY, Math.max(startProjection.getY(), endProjection.getY()));
            }

            // The lower bounds of 1 keep the scale positive on a tiny panel and prevent division
            // by zero when all points share one projected x or y.
            double availableWidth = Math.max(1.0, width - 110.0);
            double availableHeight = Math.max(1.0, height - 130.0);
            double contentWidth = Math.max(1.0, maxX - minX);
            double contentHeight = Math.max(1.0, maxY - minY);
            double scale = Math.min(availableWidth / contentWidth, availableHeight / contentHeight) * zoom;
            // Centres the scaled box. For example, a width of 1200, content of 500 at scale 2 and
            // a minX of -100 give (1200 - 1000) / 2 + 200 = 300 before the pan is added.
            double offsetX = (width - contentWidth * scale) / 2.0 - minX * scale + panX;
            // Centred the same way as x, plus 10 px that shifts the content down.
            double offsetY = (height - contentHeight * scale) / 2.0 - minY * scale + 10.0 + panY;

            return new Projection(scale, offsetX, offsetY);
        }

        /**
         * Rotates the ground plane by the view angle, squashes x by 0.70 and y by 0.35 to tilt it,
         * then lifts each point by its height times the exaggeration. For example, at angle 0 the
         * point (100, 200, 10) with exaggeration 4 projects to (70, 70 - 40) = (70, 30).
         */
        private Point2D projectRaw(Point3D point) {
            double radians = Math.toRadians(viewAngleDegrees);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            double rotatedX = point.x * cos - point.y * sin;
            double rotatedY = point.x * sin + point.y * cos;
            double projectedX = rotatedX * 0.70;
            double projectedY = rotatedY * 0.35 - point.z * heightExaggeration;

            return new Point2D.Double(projectedX, projectedY);
        }

        /**
         * Applies the fitted scale and offsets, then rounds to whole pixels.
         */
        private Point project(Point3D point, Projection projection) {
            Point2D raw = projectRaw(point);
            int x = (int) Math.round(raw.getX() * projection.scale + projection.offsetX);
            int y = (int) Math.round(raw.getY() * projection.scale + projection.offsetY);

            return new Point(x, y);
        }

        /**
         * Draws 33 lines in each direction on the z = 0 plane, from -4000 to 4000 world units in
         * steps of 250. The grid's extent is fixed and does not follow the track bounds.
         */
        private void drawGroundGrid(Graphics2D g2d, Projection projection) {
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.setColor(new Color(95, 115, 135, 45));

            double min = -4000.0;
            double max = 4000.0;
            double step = 250.0;

            for (double value = min; value <= max; value += step) {
                Point a = project(new Point3D(value, min, 0.0), projection);
                Point b = project(new Point3D(value, max, 0.0), projection);

                g2d.drawLine(a.x, a.y, b.x, b.y);
            }

            for (double value = min; value <= max; value += step) {
                Point a = project(new Point3D(min, value, 0.0), projection);
                Point b = project(new Point3D(max, value, 0.0), projection);

                g2d.drawLine(a.x, a.y, b.x, b.y);
            }
        }

        /**
         * Draws each segment as two rails offset sideways in screen space from the projected line,
         * so the rail spacing is fixed in pixels and does not grow with zoom.
         */
        private void drawSegments(Graphics2D g2d, Projection projection, List<Segment3D> segments) {
            boolean skipNulReverse = RouteDialog.isInitialized();

            for (Segment3D segment : segments) {
                Point start = project(segment.start, projection);
                Point end = project(segment.end, projection);

                double deltaX = end.x - start.x;
                double deltaY = end.y - start.y;
                double length = Math.hypot(deltaX, deltaY);

                if (length < 0.01 && skipNulReverse) continue;

                // Turning the direction (dx, dy) by 90 degrees gives (-dy, dx), and dividing by
                // the length makes it a unit vector, so railOffset is in pixels; a horizontal
                // segment gets the normal (0, 1).
                double normalX = -deltaY / length;
                double normalY = deltaX / length;
                // Flex rails sit a little closer together and are thinner than placed-track rails,
                // which tells the two kinds apart.
                double railOffset = segment.flex ? 2.0 : 2.4;
                float railWidth = segment.flex ? 1.25f : 1.45f;
                float sleeperWidth = 1.0f;
                int leftStartX = (int) Math.round(start.x + normalX * railOffset);
                int leftStartY = (int) Math.round(start.y + normalY * railOffset);
                int leftEndX = (int) Math.round(end.x + normalX * railOffset);
                int leftEndY = (int) Math.round(end.y + normalY * railOffset);
                int rightStartX = (int) Math.round(start.x - normalX * railOffset);
                int rightStartY = (int) Math.round(start.y - normalY * railOffset);
                int rightEndX = (int) Math.round(end.x - normalX * railOffset);
                int rightEndY = (int) Math.round(end.y - normalY * railOffset);
                // The colour comes from the mean height of both ends, so a ramp from 30 to 60 mm
                // (mean 45 mm) is drawn in the 40 to 80 band.
                Color lineColor = showTrackColors
                        ? colorForHeight((segment.start.z + segment.end.z) / 2.0)
                        : new Color(210, 210, 195);

                // Shadow pass first: both rails are drawn 2 px right and down in translucent
                // black, underneath the coloured rails.
                g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(new Color(0, 0, 0, 90));
                g2d.drawLine(leftStartX + 2, leftStartY + 2, leftEndX + 2, leftEndY + 2);
                g2d.drawLine(rightStartX + 2, rightStartY + 2, rightEndX + 2, rightEndY + 2);

                if (showSleepers) {
                    // sleeperCount is a number of intervals, about one per 13 pixels and at least
                    // one; for a 65 px segment it is 5, so the loop's ratios run 0, 0.2 … 1.0,
                    // covering both ends.
                    int sleeperCount = Math.max(1, (int) (length / 13.0));

                    g2d.setStroke(new BasicStroke(
                            sleeperWidth,
                            BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND
                    ));
                    g2d.setColor(new Color(190, 145, 80, 180));

                    for (int index = 0; index <= sleeperCount; index++) {
                        double ratio = index / (double) sleeperCount;
                        double x = start.x + deltaX * ratio;
                        double y = start.y + deltaY * ratio;

                        // Each sleeper is a crosswise line that reaches 1.2 px beyond each rail.
                        g2d.drawLine(
                                (int) Math.round(x + normalX * (railOffset + 1.2)),
                                (int) Math.round(y + normalY * (railOffset + 1.2)),
                                (int) Math.round(x - normalX * (railOffset + 1.2)),
                                (int) Math.round(y - normalY * (railOffset + 1.2))
                        );
                        if (!skipNulReverse) break;
                    }
                }

                // The coloured rails are drawn after the sleepers so that they cover them.
                g2d.setStroke(new BasicStroke(
                        railWidth,
                        BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND
                ));
                g2d.setColor(lineColor);
                g2d.drawLine(leftStartX, leftStartY, leftEndX, leftEndY);
                g2d.drawLine(rightStartX, rightStartY, rightEndX, rightEndY);

                // A thin translucent white line over each rail gives it a highlight.
                g2d.setStroke(new BasicStroke(0.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(new Color(255, 255, 255, 120));
                g2d.drawLine(leftStartX, leftStartY, leftEndX, leftEndY);
                g2d.drawLine(rightStartX, rightStartY, rightEndX, rightEndY);

                // A dark centre line runs between the rails along the projected segment itself.
                g2d.setStroke(new BasicStroke(0.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(new Color(0, 0, 0, 120));
                g2d.drawLine(start.x, start.y, end.x, end.y);

                if (!skipNulReverse) break;
            }
        }

        /**
         * Each band includes its lower edge, so exactly 40 mm is yellow and exactly 0 is green.
         * These bands must match the labels written out in drawLegend.
         */
        private Color colorForHeight(double heightMm) {
            if (heightMm < 0.0) return new Color(80, 145, 235);
            if (heightMm < 40.0) return new Color(60, 190, 80);
            if (heightMm < 80.0) return new Color(245, 230, 70);
            if (heightMm < 120.0) return new Color(245, 150, 65);
            return new Color(250, 70, 70);
        }

        /**
         * Fixed 125 by 190 box at the top left. Its colours and ranges are repeated here rather
         * than taken from colorForHeight, so any change must be made in both places.
         */
        private void drawLegend(Graphics2D g2d, List<Segment3D> segments) {
            int x = 20;
            int y = 20;
            int width = 125;
            int height = 190;

            g2d.setColor(new Color(10, 16, 24, 185));
            g2d.fillRoundRect(x, y, width, height, 12, 12);
            g2d.setColor(new Color(150, 170, 190, 70));
            g2d.drawRoundRect(x, y, width, height, 12, 12);

            g2d.setColor(Color.WHITE);
            g2d.drawString("Height (mm)", x + 16, y + 28);

            drawLegendLine(g2d, x + 18, y + 58, new Color(250, 70, 70), "≥ 120");
            drawLegendLine(g2d, x + 18, y + 88, new Color(245, 150, 65), "80 - 120");
            drawLegendLine(g2d, x + 18, y + 118, new Color(245, 230, 70), "40 - 80");
            drawLegendLine(g2d, x + 18, y + 148, new Color(60, 190, 80), "0 - 40");
            drawLegendLine(g2d, x + 18, y + 178, new Color(80, 145, 235), "< 0");
        }

        /**
         * A 24 px swatch with the label 38 px to its right; y is the swatch's centre line, and the
         * text baseline sits 5 px lower.
         */
        private void drawLegendLine(Graphics2D g2d, int x, int y, Color color, String label) {
            g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.setColor(color);
            g2d.drawLine(x, y, x + 24, y);

            g2d.setColor(Color.WHITE);
            g2d.drawString(label, x + 38, y + 5);
        }

        /**
         * The counts come from the copied lists, so null entries and pieces without a definition
         * are counted even though they produce no segments.
         */
        private void drawStats(Graphics2D g2d, List<Segment3D> segments) {
            String line1 = "Placed tracks:  " + placedTracks.size();
            String line2 = "Flex tracks:    " + flexTracks.size();
            String line3 = "Total segments: " + segments.size();

            int padding = 16;
            FontMetrics metrics = g2d.getFontMetrics();
            // The box width follows the widest line plus 34 px, and y anchors the box 20 px above
            // the panel's bottom edge, so it stays in place as the panel resizes.
            int contentWidth = Math.max(
                    Math.max(metrics.stringWidth(line1), metrics.stringWidth(line2)),
                    metrics.stringWidth(line3)
            ) + 34;
            int lineHeight = metrics.getHeight();
            int contentHeight = lineHeight * 3 + 34;
            int x = 20;
            int y = getHeight() - contentHeight - 20;

            g2d.setColor(new Color(10, 16, 24, 185));
            g2d.fillRoundRect(x, y, contentWidth, contentHeight, 12, 12);
            g2d.setColor(new Color(150, 170, 190, 70));
            g2d.drawRoundRect(x, y, contentWidth, contentHeight, 12, 12);

            g2d.setColor(Color.WHITE);
            g2d.drawString(line1, x + padding, y + 26);
            g2d.drawString(line2, x + padding, y + 26 + lineHeight);
            g2d.drawString(line3, x + padding, y + 26 + lineHeight * 2);
        }
    }

    /**
     * Immutable point: x and y lie on the layout plane, and z is the height in millimetres.
     */
    private static final class Point3D {

        private final double x;
        private final double y;
        private final double z;

        private Point3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * One straight piece of drawn track; flex selects the thinner, closer rail style in
     * drawSegments.
     */
    private static final class Segment3D {

        private final Point3D start;
        private final Point3D end;
        private final boolean flex;

        private Segment3D(Point3D start, Point3D end, boolean flex) {
            this.start = start;
            this.end = end;
            this.flex = flex;
        }

        /**
         * This midpoint y is used by depth to order segments.
         */
        private double averageY() {
            return (start.y + end.y) / 2.0;
        }
    }

    /**
     * Screen mapping for one paint: screen = raw * scale + offset on each axis. buildProjection
     * creates it and project reads it.
     */
    private static final class Projection {

        private final double scale;
        private final double offsetX;
        private final double offsetY;

        private Projection(double scale, double offsetX, double offsetY) {
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
