/*
 * Paints the layout back to front, so later layers cover earlier ones: grid, block bands, flex
 * tracks, placed tracks, accessory states, feedback highlights, selection, block marks, open
 * connectors, then train labels. paint stores the graphics context, the view transform, its x
 * scale and the gauge in fields that every helper reads, so the helpers only work inside a paint
 * call. Shapes are built in world mm and passed through the view. Stroke widths are given in mm
 * and multiplied by the scale to get pixels. Dots, ticks and labels are sized in fixed pixels
 * around a transformed point.
 */
package app.canvas;

import a.a.b.TrackConnector;
import a.a.b.TrackDefinition;
import a.a.b.TrackType;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;
import a.a.r.UISettings;
import app.vehicle.Vehicle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Draws the canvas: grid, blocks (free/reserved/occupied) under the tracks, the tracks coloured by
 * height (faded outside the current height slice), turntables with spokes and bridge, accessory
 * states, feedbacks (free/occupied), block direction arrows with stop and brake positions, open
 * connectors and placed trains. Shapes are in world mm and drawn through the canvas's view.
 */
final class LayoutPainter {

    /**
     * Rails, the turntable pit outline, active spokes and the outlines of state dots.
     */
    private static final Color RAIL = new Color(60, 60, 60);
    private static final Color OPEN_CONNECTOR = new Color(220, 30, 30);
    /**
     * White overlay on the route an accessory has set.
     */
    private static final Color ROUTE_SET = new Color(255, 255, 255);
    private static final Color SELECTED = new Color(30, 110, 255);

    private final CanvasPanel canvas;
    /**
     * The fields below are refreshed at the start of each paint and are stale between calls.
     */
    private Graphics2D g;
    private AffineTransform view;
    /**
     * Screen pixels per world mm, taken from the x scale only.
     */
    private double scale;
    private double gauge;

    LayoutPainter(CanvasPanel canvas) {
        this.canvas = canvas;
    }

    void paint(Graphics2D g2) {
        g = g2;
        view = canvas.getView();
        scale = view.getScaleX();
        gauge = canvas.getGaugeMm();
        UISettings ui = canvas.getProject().getUiSettings();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawGrid();
        // Block bands are 3.2 gauges wide, drawn before the 1.9-gauge track bed, so they show as a
        // coloured margin around the track. For a 16.5 mm gauge that is 52.8 mm against 31.35 mm.
        for (BlockDefinition block : canvas.getProject().getBlockDefinitions()) {
            Color color = blockColor(block, ui);
            if (color != null) {
                for (LayoutElementRef ref : block.getElements()) {
                    stroke(canvas.routesOf(ref), color, gauge * 3.2, false);
                }
            }
        }
        for (FlexTrack ft : canvas.getFlexTracks()) {
            drawTrack(List.of(TrackShapes.flexPath(ft)), ft.getMinHeightMm(), ft.getMaxHeightMm(), ui);
        }
        for (PlacedTrack pt : canvas.getPlacedTracks()) {
            // Turntables skip drawDecoration; drawTurntable draws their routes itself, over the
            // pit.
            if (pt.getDefinition().getType() == TrackType.TURNTABLE) {
                drawTurntable(pt, ui);
            } else {
                drawTrack(canvas.routesOf(pt), pt.getMinHeightMm(), pt.getMaxHeightMm(), ui);
                drawDecoration(pt);
            }
        }
        // Accessory states come after all tracks, so a set route overlays the bed.
        for (AccessoryDefinition acc : canvas.getProject().getAccessoryDefinitions()) {
            drawAccessoryState(acc, canvas.getAccessoryState(acc));
        }
        for (FeedbackDefinition fb : canvas.getProject().getFeedbackDefinitions()) {
            boolean occupied = canvas.getFeedbackTracker().isFeedbackOccupied(fb.getGuid());
            // Occupied feedbacks are always drawn; free ones only when the UI setting asks for
            // them.
            if (occupied || ui.isShowFreeFeedbacks()) {
                for (LayoutElementRef ref : fb.getElements()) {
                    stroke(canvas.routesOf(ref), occupied ? ui.getOccupiedFeedbackColor() : ui.getFreeFeedbackColor(),
                            gauge * 0.9, false);
                }
            }
        }
        for (LayoutElementRef ref : canvas.getSelection()) {
            stroke(canvas.routesOf(ref), SELECTED, gauge * 0.5, false);
        }
        for (BlockDefinition block : canvas.getProject().getBlockDefinitions()) {
            drawBlockMarks(block, ui);
        }
        // Open connectors are 8 px dots centred on the transformed point, the same size at any
        // zoom.
        g.setColor(OPEN_CONNECTOR);
        for (Point2D p : canvas.getOpenConnectors()) {
            Point2D s = view.transform(p, null);
            g.fill(new Ellipse2D.Double(s.getX() - 4, s.getY() - 4, 8, 8));
        }
        for (Vehicle train : canvas.getProject().getTrains()) {
            drawTrain(train);
        }
    }

    private void drawGrid() {
        double step = 100.0;
        // The 100 mm grid is skipped once its lines would be under 12 px apart; at a scale of 0.1
        // they would be 10 px apart, so no grid is drawn.
        if (step * scale < 12) {
            return;
        }
        // The world points under the top-left and bottom-right pixels bound the loops.
        Point2D min = canvas.toWorld(0, 0);
        Point2D max = canvas.toWorld(canvas.getWidth(), canvas.getHeight());
        g.setColor(new Color(225, 225, 218));
        g.setStroke(new BasicStroke(1f));
        // Starting at floor(min/step)*step keeps lines on multiples of 100; a left edge at -250
        // starts the loop at -300.
        for (double x = Math.floor(min.getX() / step) * step; x <= max.getX(); x += step) {
            g.draw(view.createTransformedShape(new Line2D.Double(x, min.getY(), x, max.getY())));
        }
        for (double y = Math.floor(min.getY() / step) * step; y <= max.getY(); y += step) {
            g.draw(view.createTransformedShape(new Line2D.Double(min.getX(), y, max.getX(), y)));
        }
    }

    /** Track bed in the height colour with two rails; faded outside the height slice. */
    private void drawTrack(List<Path2D> routes, double minHeight, double maxHeight, UISettings ui) {
        // Tracks outside the current height slice are drawn at alpha 50 instead of fully opaque.
        int alpha = canvas.isInHeightSlice(minHeight, maxHeight) ? 255 : 50;
        // The colour comes from the mean of the track's two heights; 0 and 60 mm give the colour
        // for 30 mm.
        Color bed = heightColor((minHeight + maxHeight) / 2.0, ui.getMaximumHeight());
        bed = new Color(bed.getRed(), bed.getGreen(), bed.getBlue(), alpha);
        stroke(routes, bed, gauge * 1.9, false);
        // A 1.1-gauge rail stroke is drawn first and then covered by a 0.9-gauge bed stroke,
        // leaving two rail edges of 0.1 gauge each. When a gauge is under 4 px on screen, the
        // width 0 becomes stroke's 1.5 px minimum and the bed overdraw is skipped, so a single
        // centre line remains.
        stroke(routes, new Color(RAIL.getRed(), RAIL.getGreen(), RAIL.getBlue(), alpha), gauge < 4.0 / scale ? 0.0 : gauge * 1.1, false);
        if (gauge >= 4.0 / scale) {
            stroke(routes, bed, gauge * 0.9, false);
        }
    }

    private void drawTurntable(PlacedTrack pt, UISettings ui) {
        TrackDefinition def = pt.getDefinition();
        // Without a radius the pit is an empty ellipse and every spoke starts at the local origin.
        double r = def.getGeometry().hasRadius() ? def.getGeometry().getRadius() : 0.0;
        boolean inSlice = canvas.isInHeightSlice(pt.getMinHeightMm(), pt.getMaxHeightMm());
        Shape pit = view.createTransformedShape(new Ellipse2D.Double(pt.getX() - r, pt.getY() - r, 2 * r, 2 * r));
        g.setColor(new Color(205, 200, 190, inSlice ? 255 : 60));
        g.fill(pit);
        g.setColor(RAIL);
        g.setStroke(new BasicStroke(1.5f));
        g.draw(pit);
        // Maps track-local coordinates, in which the connectors are given, to world mm; the view
        // is then applied on top.
        AffineTransform at = TrackShapes.placement(pt);
        // Every connector in the definition gets a thin grey tick. When the placement has
        // overrides, its resolved connectors are drawn over them in 3 px, brown where disabled.
        for (TrackConnector spoke : def.getConnectors()) {
            drawSpoke(at, spoke, r, new Color(130, 130, 130), 1f);
        }
        if (pt.hasConnectorOverrides()) {
            for (TrackConnector c : pt.getResolvedConnectors()) {
                drawSpoke(at, c, r, pt.isConnectorDisabled(c.getId()) ? new Color(150, 90, 30) : RAIL, 3f);
            }
        }
        drawTrack(canvas.routesOf(pt), pt.getMinHeightMm(), pt.getMaxHeightMm(), ui);
    }

    private void drawSpoke(AffineTransform at, TrackConnector c, double r, Color color, float width) {
        // k is the fraction of the connector vector where the tick starts, so the tick is min(r/4,
        // 2.5 gauges) long measured in radius terms. With r = 200 and a gauge of 16.5, min(50,
        // 41.25) gives k = 0.79375.
        double k = r <= 0.0 ? 0.0 : (r - Math.min(r * 0.25, gauge * 2.5)) / r;
        Shape tick = at.createTransformedShape(new Line2D.Double(c.getX() * k, c.getY() * k, c.getX(), c.getY()));
        g.setColor(color);
        g.setStroke(new BasicStroke(width));
        g.draw(view.createTransformedShape(tick));
    }

    /** Decoupler: a yellow bar across the middle; buffer stop: a red bar at end B. */
    private void drawDecoration(PlacedTrack pt) {
        TrackType type = pt.getDefinition().getType();
        if (type != TrackType.DECOUPLER && type != TrackType.BUFFER_STOP) {
            return;
        }
        // The track length is taken from the local x of connector B. The decoupler bar sits at
        // half of it; the buffer-stop bar sits 0.4 gauge short of it.
        double len = TrackShapes.connector(pt.getDefinition(), "B").getX();
        double x = type == TrackType.DECOUPLER ? len / 2.0 : len - gauge * 0.4;
        Shape bar = TrackShapes.placement(pt).createTransformedShape(new Line2D.Double(x, -gauge * 1.2, x, gauge * 1.2));
        g.setColor(type == TrackType.DECOUPLER ? new Color(230, 190, 0) : new Color(190, 30, 30));
        // At least 2 px wide. Butt caps make the bar end exactly at ±1.2 gauges across the track.
        g.setStroke(new BasicStroke((float) Math.max(2.0, gauge * 0.6 * scale), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(view.createTransformedShape(bar));
    }

    /** The route a switched accessory has set, or a state dot for signals, relays and decouplers. */
    private void drawAccessoryState(AccessoryDefinition acc, AccessoryState state) {
        // Accessories without a known state draw nothing.
        if (state == null) {
            return;
        }
        for (LayoutElementRef ref : acc.getElements()) {
            // pt is null when the element is not a placed track; the routes may still exist, so
            // only a state dot can follow.
            PlacedTrack pt = canvas.findPlacedTrack(ref.getElementGuid());
            List<Path2D> routes = canvas.routesOf(ref);
            if (routes.isEmpty()) {
                continue;
            }
            // Indices into routesOf for the route that the state selects. Two-way turnouts: 1 when
            // DIVERGING, else 0. Three-way: LEFT gives 1, RIGHT gives 2, else 0. Double slip: 2
            // and 3 when DIVERGING, else 0 and 1. Other types select none.
            int[] set = pt == null ? new int[0] : switch (pt.getDefinition().getType()) {
                case TURNOUT_LEFT, TURNOUT_RIGHT, CURVED_TURNOUT_LEFT, CURVED_TURNOUT_RIGHT ->
                        new int[] { state == AccessoryState.DIVERGING ? 1 : 0 };
                case THREE_WAY -> new int[] { state == AccessoryState.LEFT ? 1 : state == AccessoryState.RIGHT ? 2 : 0 };
                case DOUBLE_SLIP -> state == AccessoryState.DIVERGING ? new int[] { 2, 3 } : new int[] { 0, 1 };
                default -> new int[0];
            };
            for (int i : set) {
                // Indices past the available routes are ignored rather than thrown on.
                if (i < routes.size()) {
                    stroke(List.of(routes.get(i)), ROUTE_SET, gauge * 0.35, true);
                }
            }
            // Only GREEN, RED and ON have a dot colour; every other state leaves dot null.
            Color dot = switch (state) {
                case GREEN -> new Color(0, 170, 0);
                case RED -> new Color(210, 0, 0);
                case ON -> new Color(240, 200, 0);
                default -> null;
            };
            // The dot appears only when no route was selected. It is a 10 px circle at half the
            // length of the first route's outline points.
            if (set.length == 0 && dot != null) {
                List<Point2D> line = TrackShapes.points(routes.get(0));
                double[] mid = TrackShapes.pointAt(line, TrackShapes.length(line) / 2.0);
                Point2D s = view.transform(new Point2D.Double(mid[0], mid[1]), null);
                g.setColor(dot);
                g.fill(new Ellipse2D.Double(s.getX() - 5, s.getY() - 5, 10, 10));
                g.setColor(RAIL);
                g.setStroke(new BasicStroke(1f));
                g.draw(new Ellipse2D.Double(s.getX() - 5, s.getY() - 5, 10, 10));
            }
        }
    }

    /** Null when the block is free and free blocks are hidden. */
    private Color blockColor(BlockDefinition block, UISettings ui) {
        // Occupied wins over reserved, and reserved wins over free.
        if (canvas.getFeedbackTracker().isBlockOccupied(block.getGuid())) {
            return ui.getOccupiedBlockColor();
        }
        if (canvas.isBlockReserved(block.getGuid())) {
            return ui.getReservedBlockColor();
        }
        return ui.isShowFreeBlocks() ? ui.getFreeBlockColor() : null;
    }

    /** Name, direction arrow at the end connector, and the stop (red) and brake (orange) positions. */
    private void drawBlockMarks(BlockDefinition block, UISettings ui) {
        if (block.getElements().isEmpty()) {
            return;
        }
        // The name goes on the middle element, index size/2, so four elements put it on the third.
        List<Point2D> middle = canvas.centreLine(block.getElements().get(block.getElements().size() / 2));
        if (middle.size() > 1) {
            double[] p = TrackShapes.pointAt(middle, TrackShapes.length(middle) / 2.0);
            // The label is shifted 2.5 gauges up the screen. The shift is converted to pixels
            // inside label.
            label(block.getName(), p[0], p[1], new Color(255, 255, 255, 200), Color.DARK_GRAY, -gauge * 2.5);
        }
        // Uses the pose as x, y and a heading in radians, and reads it through cos and sin.
        double[] end = canvas.connectorPose(block.getEndElement(), block.getEndConnectorId());
        if (end != null) {
            // The arrow is at least 14 px long on screen, so it stays visible when zoomed out.
            double len = Math.max(gauge * 3.0, 14.0 / scale);
            double hx = Math.cos(end[2]);
            double hy = Math.sin(end[2]);
            // The tip sits on the end connector and the base lies len back along the heading. The
            // two base corners are 0.45 len to either side of the heading.
            double bx = end[0] - hx * len;
            double by = end[1] - hy * len;
            Path2D arrow = new Path2D.Double();
            arrow.moveTo(end[0], end[1]);
            arrow.lineTo(bx - hy * len * 0.45, by + hx * len * 0.45);
            arrow.lineTo(bx + hy * len * 0.45, by - hx * len * 0.45);
            arrow.closePath();
            Shape s = view.createTransformedShape(arrow);
            g.setColor(ui.getBlockDirectionArrowFillColor());
            g.fill(s);
            g.setColor(ui.getBlockDirectionArrowOutlineColor());
            g.setStroke(new BasicStroke(1.5f));
            g.draw(s);
        }
        drawPosition(block.getForwardStopPosition(), "FS", new Color(210, 0, 0));
        drawPosition(block.getForwardBrakePosition(), "FB", new Color(240, 140, 0));
        drawPosition(block.getReverseStopPosition(), "RS", new Color(210, 0, 0));
        drawPosition(block.getReverseBrakePosition(), "RB", new Color(240, 140, 0));
    }

    private void drawPosition(BlockPosition position, String text, Color color) {
        if (position == null) {
            return;
        }
        List<Point2D> line = canvas.centreLine(position.getElementRef());
        if (line.size() < 2) {
            return;
        }
        // pointAt yields x, y and the heading at that distance along the element's centre line.
        double[] p = TrackShapes.pointAt(line, position.getOffsetMmOnElement());
        // Normal to the heading, 1.6 gauges long, so the tick spans 3.2 gauges across the track.
        double nx = -Math.sin(p[2]) * gauge * 1.6;
        double ny = Math.cos(p[2]) * gauge * 1.6;
        g.setColor(color);
        g.setStroke(new BasicStroke(3f));
        g.draw(view.createTransformedShape(new Line2D.Double(p[0] - nx, p[1] - ny, p[0] + nx, p[1] + ny)));
        // The text starts 2 px right of one end of the tick, in screen space.
        Point2D s = view.transform(new Point2D.Double(p[0] + nx, p[1] + ny), null);
        g.setFont(g.getFont().deriveFont(Font.BOLD, 10f));
        g.drawString(text, (float) s.getX() + 2, (float) s.getY());
    }

    /** A placed train at its stored element and offset, else in the middle of its block. */
    private void drawTrain(Vehicle train) {
        // Trains without a block are not drawn.
        if (train.getBlockId() == null) {
            return;
        }
        List<Point2D> line = List.of();
        double offset = train.getOffset();
        if (train.getElementGuid() != null && train.getElementType() != null) {
            // valueOf throws IllegalArgumentException if the stored type name is not a
            // LayoutElementType constant.
            LayoutElementType type = LayoutElementType.valueOf(train.getElementType());
            line = canvas.centreLine(new LayoutElementRef(type, train.getElementGuid()));
        }
        // When the stored element gives no usable line, the train goes to the midpoint of its
        // block's middle element and the stored offset is dropped.
        if (line.size() < 2) {
            BlockDefinition block = canvas.findBlock(train.getBlockId());
            if (block == null || block.getElements().isEmpty()) {
                return;
            }
            line = canvas.centreLine(block.getElements().get(block.getElements().size() / 2));
            offset = TrackShapes.length(line) / 2.0;
        }
        if (line.size() < 2) {
            return;
        }
        // Negative offsets are clamped to the start of the line.
        double[] p = TrackShapes.pointAt(line, Math.max(0.0, offset));
        String text = train.getName() + (train.getLabel() != null ? " " + train.getLabel() : "");
        label(text, p[0], p[1], new Color(30, 70, 160), Color.WHITE, 0.0);
    }

    /**
     * The box is centred on the transformed point, with the text width plus 8 px and the font
     * height plus 2 px. shiftMm is scaled to pixels and added to screen y, so negative values move
     * it up.
     */
    private void label(String text, double x, double y, Color background, Color foreground, double shiftMm) {
        Point2D s = view.transform(new Point2D.Double(x, y), null);
        g.setFont(g.getFont().deriveFont(Font.BOLD, 11f));
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text) + 8;
        int h = fm.getHeight() + 2;
        int left = (int) s.getX() - w / 2;
        int top = (int) (s.getY() + shiftMm * scale) - h / 2;
        g.setColor(background);
        g.fillRoundRect(left, top, w, h, 8, 8);
        g.setColor(foreground);
        g.drawString(text, left + 4, top + fm.getAscent() + 1);
    }

    /**
     * Converts the mm width to pixels with a 1.5 px floor, so thin features survive low zoom. Caps
     * are butt unless round is requested.
     */
    private void stroke(List<Path2D> routes, Color color, double widthMm, boolean round) {
        g.setColor(color);
        g.setStroke(new BasicStroke((float) Math.max(1.5, widthMm * scale),
                round ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        for (Path2D route : routes) {
            g.draw(view.createTransformedShape(route));
        }
    }

    /** Grey at 0 mm, towards blue at the maximum height, brown below 0. */
    private static Color heightColor(double heightMm, int maximumHeight) {
        if (heightMm < 0.0) {
            return new Color(170, 140, 110);
        }
        // A maximum below 1 is treated as 1 so the division stays finite, and t stops at 1 above
        // the maximum. With a maximum of 100, 50 mm gives t = 0.5 and RGB (120, 145, 205).
        double t = Math.min(1.0, heightMm / Math.max(1, maximumHeight));
        return new Color((int) (175 - 110 * t), (int) (175 - 60 * t), (int) (175 + 60 * t));
    }
}
