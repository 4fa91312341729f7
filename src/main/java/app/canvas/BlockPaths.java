package app.canvas;

import a.a.b.TrackType;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.BlockDefinition;
import a.a.l.BlockPosition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.RouteDefinition;
import a.a.r.RouteDialog;
import app.calibration.StationBlocks;
import app.feedback.block.DirectionMode;
import app.graph.GraphEdge;
import app.graph.GraphNode;
import app.graph.TrackGraphBuilder;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The blocks' place in the track topology, for moves and route metrics: block lengths and
 * distances from a block's start, and the ways between blocks over the tracks that lie in no block
 * (with the turnout states each way needs). Built from the layout as it is when created.
 *
 * <p>A block runs from its start element/connector to its end element/connector. A way leaves a
 * block at its end or start and enters the next block at its start or end; a block is passed
 * through (entered at one side, left at the other), and a FORWARD_ONLY block only from start to
 * end. Turntables are not driven over.</p>
 */
final class BlockPaths {

    /** A turnout on a way and the state the way needs. */
    record Switch(AccessoryDefinition accessory, AccessoryState state) {
    }

    /** A way from one block to the next; trackGuids are the tracks between them. */
    record Leg(BlockDefinition from, boolean leaveAtEnd, BlockDefinition to, boolean enterAtStart, double gapMm,
               List<Switch> switches, Set<String> trackGuids) {
    }

    /** An element of a block in block order, with the graph node it is entered at travelling forward. */
    private record Piece(LayoutElementRef ref, GraphEdge edge, GraphNode entry, double length) {

        /** {connector entered, connector left} travelling forward; A to B when not on the layout. */
        String[] ends() {
            return edge == null ? new String[] { "A", "B" } : entry == edge.getNodeA()
                    ? new String[] { edge.getFromLabel(), edge.getToLabel() } : new String[] { edge.getToLabel(), edge.getFromLabel() };
        }
    }

    private final CanvasPanel canvas;
    private final Map<String, List<GraphEdge>> edgesByElement = new HashMap<>();
    private final Map<String, BlockDefinition> blockByElement = new HashMap<>();
    private final Map<String, List<Piece>> piecesByBlock = new HashMap<>();

    BlockPaths(CanvasPanel canvas) {
        this.canvas = canvas;
        for (GraphEdge e : new TrackGraphBuilder(TrackShapes.JOIN_TOLERANCE_MM)
                .build(canvas.getPlacedTracks(), canvas.getFlexTracks()).getEdges()) {
            edgesByElement.computeIfAbsent(guid(e), k -> new ArrayList<>()).add(e);
        }
        for (BlockDefinition block : canvas.getProject().getBlockDefinitions()) {
            block.getElements().forEach(ref -> blockByElement.putIfAbsent(ref.getElementGuid(), block));
        }
    }

    private static String guid(GraphEdge e) {
        return e.getTrack() != null ? e.getTrack().getGuid() : e.getFlexTrack().getGuid();
    }

    // ---------------------------------------------------------------- blocks

    private List<Piece> pieces(BlockDefinition block) {
        return piecesByBlock.computeIfAbsent(block.getGuid(), k -> buildPieces(block));
    }

    private List<Piece> buildPieces(BlockDefinition block) {
        List<LayoutElementRef> elements = block.getElements();
        List<Piece> pieces = new ArrayList<>();
        GraphNode at = null;
        for (int i = 0; i < elements.size(); i++) {
            LayoutElementRef ref = elements.get(i);
            GraphEdge edge = edge(block, i);
            double length = TrackShapes.length(canvas.centreLine(ref));
            if (edge == null) {
                pieces.add(new Piece(ref, null, null, length));
                at = null;
                continue;
            }
            GraphNode entry;
            if (at != null && edge.getOtherNode(at) != null) {
                entry = at;
            } else if (i == 0 && block.getStartConnectorId() != null && node(edge, block.getStartConnectorId()) != null) {
                entry = node(edge, block.getStartConnectorId());
            } else {
                entry = i + 1 < elements.size() && meets(edge.getNodeA(), elements.get(i + 1)) ? edge.getNodeB() : edge.getNodeA();
            }
            pieces.add(new Piece(ref, edge, entry, length));
            at = edge.getOtherNode(entry);
        }
        return pieces;
    }

    /**
     * The element's edge (a turnout has one per route) whose ends meet the elements before and after
     * it in the block, the block's start and end connectors standing in at its ends; else its first.
     */
    private GraphEdge edge(BlockDefinition block, int i) {
        List<GraphEdge> edges = edgesByElement.getOrDefault(block.getElements().get(i).getElementGuid(), List.of());
        return edges.stream().filter(e -> meets(block, i - 1, e, block.getStartConnectorId()) && meets(block, i + 1, e, block.getEndConnectorId()))
                .findFirst().orElse(edges.isEmpty() ? null : edges.get(0));
    }

    /** Whether element j of the block (none there: the connector, if any) meets an end of the edge. */
    private boolean meets(BlockDefinition block, int j, GraphEdge e, String connectorId) {
        if (j < 0 || j >= block.getElements().size()) {
            return connectorId == null || node(e, connectorId) != null;
        }
        return meets(e.getNodeA(), block.getElements().get(j)) || meets(e.getNodeB(), block.getElements().get(j));
    }

    private static boolean meets(GraphNode node, LayoutElementRef ref) {
        return node.getEdges().stream().anyMatch(e -> guid(e).equals(ref.getElementGuid()));
    }

    private static GraphNode node(GraphEdge edge, String connectorId) {
        return connectorId.equals(edge.getFromLabel()) ? edge.getNodeA()
                : connectorId.equals(edge.getToLabel()) ? edge.getNodeB() : null;
    }

    /** The node at the block's start (atEnd false) or end; null when its tracks are not on the layout. */
    private GraphNode endNode(BlockDefinition block, boolean atEnd) {
        List<Piece> pieces = pieces(block);
        if (pieces.isEmpty()) {
            return null;
        }
        Piece piece = pieces.get(atEnd ? pieces.size() - 1 : 0);
        return piece.edge() == null ? null : atEnd ? piece.edge().getOtherNode(piece.entry()) : piece.entry();
    }

    double length(BlockDefinition block) {
        return pieces(block).stream().mapToDouble(Piece::length).sum();
    }

    /** Per element in block order: {connector entered, connector left} travelling from the block's start to its end. */
    List<String[]> ends(BlockDefinition block) {
        return pieces(block).stream().map(Piece::ends).toList();
    }

    /** Distance from the block's start to the position (offset from its element's connector A); NaN when not in the block. */
    double fromStart(BlockDefinition block, BlockPosition position) {
        double walked = 0.0;
        for (Piece piece : pieces(block)) {
            if (piece.ref().getElementGuid().equals(position.getElementRef().getElementGuid())) {
                boolean enteredAtA = "A".equals(piece.ends()[0]);
                double offset = Math.min(position.getOffsetMmOnElement(), piece.length());
                return walked + (enteredAtA ? offset : piece.length() - offset);
            }
            walked += piece.length();
        }
        return Double.NaN;
    }

    /** {from, to}: where the feedback's tracks in the block begin and end, from the block's start; NaN when none. */
    double[] feedbackSpan(BlockDefinition block, FeedbackDefinition feedback) {
        Set<String> guids = new LinkedHashSet<>();
        feedback.getElements().forEach(ref -> guids.add(ref.getElementGuid()));
        double walked = 0.0;
        double from = Double.NaN;
        double to = Double.NaN;
        for (Piece piece : pieces(block)) {
            if (guids.contains(piece.ref().getElementGuid())) {
                from = Double.isNaN(from) ? walked : from;
                to = walked + piece.length();
            }
            walked += piece.length();
        }
        return new double[] { from, to };
    }

    // ---------------------------------------------------------------- ways between blocks

    /**
     * The ways from the block's end (or start) to the next blocks. With asSet, a turnout that offers
     * a choice is passed only in the state the canvas shows (one without an accessory straight).
     */
    List<Leg> legsFrom(BlockDefinition from, boolean leaveAtEnd, boolean asSet) {
        List<Leg> legs = new ArrayList<>();
        GraphNode exit = endNode(from, leaveAtEnd);
        if (exit == null || (!leaveAtEnd && from.getDirectionMode() == DirectionMode.FORWARD_ONLY)) {
            return legs;
        }
        Piece last = pieces(from).get(leaveAtEnd ? pieces(from).size() - 1 : 0);
        walk(from, leaveAtEnd, exit, last.edge(), 0.0, new ArrayList<>(), new LinkedHashSet<>(), asSet, legs);
        return legs;
    }

    private void walk(BlockDefinition from, boolean leaveAtEnd, GraphNode node, GraphEdge came, double gap,
                      List<Switch> switches, Set<String> tracks, boolean asSet, List<Leg> legs) {
        String cameGuid = guid(came);
        for (GraphEdge e : node.getEdges()) {
            String g = guid(e);
            if (e == came || g.equals(cameGuid)) {
                continue;
            }
            BlockDefinition block = blockByElement.get(g);
            if (block != null) {
                boolean atStart = node == endNode(block, false);
                if (!block.getGuid().equals(from.getGuid()) && (atStart || node == endNode(block, true))
                        && (atStart || block.getDirectionMode() != DirectionMode.FORWARD_ONLY)) {
                    legs.add(new Leg(from, leaveAtEnd, block, atStart, gap, List.copyOf(switches), Set.copyOf(tracks)));
                }
                continue;
            }
            if (tracks.contains(g) || (e.getTrack() != null && e.getTrack().getDefinition().getType() == TrackType.TURNTABLE)) {
                continue;
            }
            AccessoryState position = position(e);
            AccessoryDefinition turnout = position == null ? null : turnoutAt(g);
            if (asSet && position != null && choices(node, g) > 1
                    && (turnout == null ? position != AccessoryState.STRAIGHT : canvas.getAccessoryState(turnout) != state(turnout, position))) {
                continue;
            }
            if (turnout != null) {
                switches.add(new Switch(turnout, state(turnout, position)));
            }
            tracks.add(g);
            walk(from, leaveAtEnd, e.getOtherNode(node), e, gap + length(e), switches, tracks, asSet, legs);
            tracks.remove(g);
            if (turnout != null) {
                switches.remove(switches.size() - 1);
            }
        }
    }

    /** How many routes of the element leave this node. */
    private static int choices(GraphNode node, String elementGuid) {
        return (int) node.getEdges().stream().filter(e -> guid(e).equals(elementGuid)).count();
    }

    /** The position of a turnout or double slip that the route through it needs; null for other tracks. */
    static AccessoryState position(GraphEdge e) {
        if (e.getTrack() == null) {
            return null;
        }
        Set<String> ends = Set.of(e.getFromLabel(), e.getToLabel());
        return switch (e.getTrack().getDefinition().getType()) {
            case TURNOUT_LEFT, TURNOUT_RIGHT, CURVED_TURNOUT_LEFT, CURVED_TURNOUT_RIGHT ->
                    ends.contains("B") ? AccessoryState.STRAIGHT : AccessoryState.DIVERGING;
            case THREE_WAY -> ends.contains("B") ? AccessoryState.STRAIGHT : ends.contains("C") ? AccessoryState.LEFT : AccessoryState.RIGHT;
            case DOUBLE_SLIP -> ends.equals(Set.of("A", "B")) || ends.equals(Set.of("C", "D"))
                    ? AccessoryState.STRAIGHT : AccessoryState.DIVERGING;
            default -> null;
        };
    }

    /** The position as a state of the accessory (a two-state turnout on a three-way track: left and right are diverging). */
    private static AccessoryState state(AccessoryDefinition turnout, AccessoryState position) {
        return !turnout.isThreeWayAccessory() && (position == AccessoryState.LEFT || position == AccessoryState.RIGHT)
                ? AccessoryState.DIVERGING : position;
    }

    private AccessoryDefinition turnoutAt(String elementGuid) {
        for (AccessoryDefinition def : canvas.getProject().getAccessoryDefinitions()) {
            if (def.getType() == AccessoryType.TURNOUT && def.getElements().stream().anyMatch(r -> r.getElementGuid().equals(elementGuid))) {
                return def;
            }
        }
        return null;
    }

    /** Length of the route through the element that the edge stands for. */
    private double length(GraphEdge e) {
        List<Path2D> routes = e.getTrack() != null ? canvas.routesOf(e.getTrack()) : List.of(TrackShapes.flexPath(e.getFlexTrack()));
        Point2D a = e.getNodeA().toPoint();
        Point2D b = e.getNodeB().toPoint();
        double tolerance = 2.0 * TrackShapes.JOIN_TOLERANCE_MM;
        for (Path2D route : routes) {
            List<Point2D> points = TrackShapes.points(route);
            Point2D first = points.get(0);
            Point2D last = points.get(points.size() - 1);
            if ((first.distance(a) <= tolerance && last.distance(b) <= tolerance) || (first.distance(b) <= tolerance && last.distance(a) <= tolerance)) {
                return TrackShapes.length(points);
            }
        }
        return a.distance(b);
    }

    /**
     * The ways along the blocks in order, each block passed through; the first is left at the given
     * side (null: either, the shorter way). Stops at the first pair that no way joins, so fewer legs
     * than pairs mean the blocks are not joined.
     */
    List<Leg> along(List<BlockDefinition> blocks, Boolean firstLeaveAtEnd) {
        List<Leg> legs = new ArrayList<>();
        Boolean leave = firstLeaveAtEnd;
        for (int i = 0; i + 1 < blocks.size(); i++) {
            Leg best = null;
            for (boolean side : leave == null ? List.of(true, false) : List.of(leave)) {
                for (Leg leg : legsFrom(blocks.get(i), side, false)) {
                    if (leg.to().getGuid().equals(blocks.get(i + 1).getGuid()) && (best == null || leg.gapMm() < best.gapMm())) {
                        best = leg;
                    }
                }
            }
            if (best == null) {
                break;
            }
            legs.add(best);
            leave = best.enterAtStart();
        }
        return legs;
    }

    /**
     * The shortest chain of blocks (by count) from the source to every block reachable from it; the
     * source left at the given side (null: either).
     */
    Map<String, List<BlockDefinition>> reachable(BlockDefinition source, Boolean leaveAtEnd) {
        Map<String, List<BlockDefinition>> chains = new LinkedHashMap<>();
        Map<String, List<BlockDefinition>> seen = new HashMap<>();
        Deque<Object[]> queue = new ArrayDeque<>();
        for (boolean side : leaveAtEnd == null ? List.of(true, false) : List.of(leaveAtEnd)) {
            queue.add(new Object[] { source, side, List.of(source) });
        }
        while (!queue.isEmpty()) {
            Object[] state = queue.poll();
            @SuppressWarnings("unchecked")
            List<BlockDefinition> chain = (List<BlockDefinition>) state[2];
            for (Leg leg : legsFrom((BlockDefinition) state[0], (Boolean) state[1], false)) {
                String key = leg.to().getGuid() + leg.enterAtStart();
                if (leg.to().getGuid().equals(source.getGuid()) || seen.containsKey(key)) {
                    continue;
                }
                List<BlockDefinition> longer = new ArrayList<>(chain);
                longer.add(leg.to());
                seen.put(key, longer);
                chains.putIfAbsent(leg.to().getGuid(), Collections.unmodifiableList(longer));
                queue.add(new Object[] { leg.to(), leg.enterAtStart(), longer });
            }
        }
        return chains;
    }

    /** The ways between the route's consecutive blocks: their length and the turnout states they need. */
    List<RouteDialog.RouteInterBlockSegment> segments(RouteDefinition route) {
        List<BlockDefinition> blocks = StationBlocks.resolveBlocks(blockGuids(route), canvas.getProject().getBlockDefinitions());
        return along(blocks, null).stream().map(leg -> new RouteDialog.RouteInterBlockSegment(leg.from().getGuid(), leg.to().getGuid(),
                leg.gapMm(), leg.switches().stream().map(sw -> sw.accessory().getName() + " " + sw.state()).collect(Collectors.joining(", "))))
                .toList();
    }

    /** The route's blocks in driving order: its start, its blocks and its destination (repeats dropped). */
    static List<String> blockGuids(RouteDefinition route) {
        List<String> guids = new ArrayList<>();
        List<String> path = route.getBlockGuids() == null ? List.of() : route.getBlockGuids();
        List<String> all = new ArrayList<>();
        all.add(route.getFromBlockGuid());
        all.addAll(path);
        all.add(route.getToBlockGuid());
        for (String guid : all) {
            if (guid != null && !guid.isBlank() && (guids.isEmpty() || !guids.get(guids.size() - 1).equals(guid))) {
                guids.add(guid);
            }
        }
        return guids;
    }
}
