/*
 * Tests TrackGraphBuilder. Connectors of placed and flex tracks become nodes, merged when they lie
 * within the builder's distance, and each route through a piece becomes an edge between two nodes.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import a.a.b.TrackDefinition;
import a.a.b.TrackGeometry;
import a.a.b.TrackType;
import app.canvas.FlexTrack;
import app.canvas.PlacedTrack;

class TrackGraphBuilderTest {

    private static TrackDefinition track(TrackType type, Double length, Double radius, Double angle) {
        TrackDefinition def = new TrackDefinition(type.name(), type.name(), type);
        def.setGeometry(new TrackGeometry(length, radius, angle, null, null, null));
        return def;
    }

    @Test
    void connectorsBecomeMergedWorldNodesAndPiecesBecomeEdges() {
        PlacedTrack s1 = new PlacedTrack(track(TrackType.STRAIGHT, 100.0, null, null), 0, 0, 0);
        // 1 mm gap to s1.B, rotated so that B lies at (101, 100)
        PlacedTrack s2 = new PlacedTrack(track(TrackType.STRAIGHT, 100.0, null, null), 101, 0, 90);
        // Its A sits on s2.B at (101, 100), the point that becomes the only junction.
        PlacedTrack turnout = new PlacedTrack(track(TrackType.TURNOUT_LEFT, 100.0, 400.0, 30.0), 101, 100, 90);
        FlexTrack flex = new FlexTrack(101, 200, 270, 500, 500, 0, 0.35);

        // With 2.0, the 1 mm gap between s1.B and s2.A is closed.
        Graph graph = new TrackGraphBuilder(2.0).build(List.of(s1, s2, turnout), List.of(flex));

        assertEquals(6, graph.nodeCount());
        // One edge for each straight, two for the turnout's routes from A, and one for the flex
        // track.
        assertEquals(5, graph.edgeCount());
        assertEquals(3, graph.getEndpoints().size());

        GraphNode junction = graph.getJunctions().get(0);
        assertEquals(1, graph.getJunctions().size());
        assertEquals(101.0, junction.getX(), 1e-9);
        assertEquals(100.0, junction.getY(), 1e-9);
        // The junction's three edges are s2's B end and the turnout's A, which appears once for
        // each route.
        assertEquals(List.of("B", "A", "A"),
                junction.getEdges().stream()
                        .map(e -> e.getNodeA() == junction ? e.getFromLabel() : e.getToLabel())
                        .toList());

        // below the 1 mm gap, s1.B and s2.A stay apart
        assertEquals(7, new TrackGraphBuilder(0.5).build(List.of(s1, s2, turnout), List.of(flex)).nodeCount());
    }

    @Test
    void doubleSlipJoinsEachLeftEndToEachRightEnd() {
        TrackDefinition def = new TrackDefinition("ds", "ds", TrackType.DOUBLE_SLIP);
        def.setGeometry(new TrackGeometry(200.0, null, null, 24.3, null, null));

        // A null flex list is accepted.
        Graph graph = new TrackGraphBuilder(2.0).build(List.of(new PlacedTrack(def, 0, 0, 0)), null);

        assertEquals(4, graph.nodeCount());
        // Four connectors and four routes: first the two straight routes, A-B and C-D, then the
        // two crossing ones.
        assertEquals(List.of("A-B", "C-D", "A-D", "C-B"),
                graph.getEdges().stream().map(e -> e.getFromLabel() + "-" + e.getToLabel()).toList());
    }
}
