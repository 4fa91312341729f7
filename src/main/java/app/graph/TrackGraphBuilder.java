package app.graph;

import a.a.b.TrackConnector;
import a.a.b.TrackType;
import app.canvas.FlexTrack;
import app.canvas.PlacedTrack;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the track topology: one node per connector / flex end in world
 * coordinates (points closer than minRadius mm are merged into one node)
 * and one edge per route through a track piece.
 *
 * Routes per piece (connector ids of TrackDefinition):
 * - STRAIGHT, CURVE, DECOUPLER, BUFFER_STOP: A-B
 * - turnouts, curved turnouts, three-way: A to every other connector
 * - CROSSING: A-B, C-D
 * - DOUBLE_SLIP: A-B, C-D, A-D, C-B
 * - TURNTABLE: every pair of spokes
 * - flex track: A (start) - B (end)
 * Disabled connectors get neither node nor edge.
 */
public class TrackGraphBuilder {

    private static final Logger log = LogManager.getLogger(TrackGraphBuilder.class);

    private final double minRadius;

    private final List<GraphNode> nodes = new ArrayList<>();

    private final List<GraphEdge> edges = new ArrayList<>();

    public TrackGraphBuilder(double minRadius) {
        this.minRadius = minRadius;
    }

    public Graph build(List<PlacedTrack> placedTracks, List<FlexTrack> flexTracks) {
        nodes.clear();
        edges.clear();

        if (placedTracks != null) {
            for (PlacedTrack placedTrack : placedTracks) {
                addPlacedTrack(placedTrack);
            }
        }

        if (flexTracks != null) {
            for (FlexTrack flexTrack : flexTracks) {
                GraphNode start = nodeAt(flexTrack.getStartX(), flexTrack.getStartY());
                GraphNode end = nodeAt(flexTrack.getEndX(), flexTrack.getEndY());
                link(new GraphEdge(edges.size() + 1, flexTrack, "A", "B", start, end));
            }
        }

        log.debug("track graph: nodes={} edges={}", nodes.size(), edges.size());
        return new Graph(nodes, edges);
    }

    private void addPlacedTrack(PlacedTrack placedTrack) {
        Map<String, GraphNode> nodeById = new LinkedHashMap<>();

        for (TrackConnector connector : placedTrack.getResolvedConnectors()) {
            if (placedTrack.isConnectorDisabled(connector.getId())) {
                continue;
            }
            Point2D point = toWorld(placedTrack, connector);
            nodeById.put(connector.getId(), nodeAt(point.getX(), point.getY()));
        }

        List<String> ids = new ArrayList<>(nodeById.keySet());
        TrackType type = placedTrack.getDefinition().getType();

        switch (type) {
            case TURNOUT_LEFT:
            case TURNOUT_RIGHT:
            case CURVED_TURNOUT_LEFT:
            case CURVED_TURNOUT_RIGHT:
            case THREE_WAY:
                for (String id : ids) {
                    if (!"A".equals(id)) {
                        addEdge(placedTrack, nodeById, "A", id);
                    }
                }
                break;
            case CROSSING:
                addEdge(placedTrack, nodeById, "A", "B");
                addEdge(placedTrack, nodeById, "C", "D");
                break;
            case DOUBLE_SLIP:
                addEdge(placedTrack, nodeById, "A", "B");
                addEdge(placedTrack, nodeById, "C", "D");
                addEdge(placedTrack, nodeById, "A", "D");
                addEdge(placedTrack, nodeById, "C", "B");
                break;
            case TURNTABLE:
                for (int i = 0; i < ids.size(); i++) {
                    for (int j = i + 1; j < ids.size(); j++) {
                        addEdge(placedTrack, nodeById, ids.get(i), ids.get(j));
                    }
                }
                break;
            default:
                addEdge(placedTrack, nodeById, "A", "B");
                break;
        }
    }

    private void addEdge(PlacedTrack placedTrack, Map<String, GraphNode> nodeById, String from, String to) {
        GraphNode nodeA = nodeById.get(from);
        GraphNode nodeB = nodeById.get(to);
        if (nodeA == null || nodeB == null) {
            return;
        }
        link(new GraphEdge(edges.size() + 1, placedTrack, from, to, nodeA, nodeB));
    }

    private void link(GraphEdge edge) {
        edges.add(edge);
        edge.getNodeA().addEdge(edge);
        edge.getNodeB().addEdge(edge);
    }

    /** The node at this point, or a new one if no node lies within minRadius. */
    private GraphNode nodeAt(double x, double y) {
        for (GraphNode node : nodes) {
            if (Math.hypot(node.getX() - x, node.getY() - y) <= minRadius) {
                return node;
            }
        }
        GraphNode node = new GraphNode(nodes.size() + 1, x, y);
        nodes.add(node);
        return node;
    }

    /** Same transformation as Project3DPreviewFrame.toWorld: translate(x, y) then rotate. */
    private Point2D toWorld(PlacedTrack placedTrack, TrackConnector connector) {
        double rotationRadians = Math.toRadians(placedTrack.getRotationDegrees());
        double cos = Math.cos(rotationRadians);
        double sin = Math.sin(rotationRadians);
        double worldX = placedTrack.getX() + connector.getX() * cos - connector.getY() * sin;
        double worldY = placedTrack.getY() + connector.getX() * sin + connector.getY() * cos;
        return new Point2D.Double(worldX, worldY);
    }
}
