/*
 * Turns a track layout and its feedback definitions into named blocks. The layout becomes a graph
 * whose edges are tracks. Each feedback's tracks seed a chain that grows through nodes of degree
 * two, and every feedback touching that chain joins the resulting block. One set of consumed edge
 * ids, seeded with the caller's exclusions, is shared by the whole run, so no edge lands in two
 * blocks. Each finished block gets its tracks ordered by walking the chain from its leftmost end,
 * plus the connectors at both ends as its geometric direction. Feedbacks are handled in list
 * order, which decides which feedback seeds a chain and how blocks are numbered.
 */
package app.feedback.block;

import a.a.b.TrackDefinition;
import a.a.b.TrackType;
import app.canvas.FlexTrack;
import app.canvas.PlacedTrack;
import app.graph.Graph;
import app.graph.GraphEdge;
import app.graph.GraphNode;
import app.graph.TrackGraphBuilder;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the radius handed to the graph builder, and each buildBlocks call keeps its own
 * working state, so one instance can serve several calls.
 */
public class BlockBuilder {

    private static final Logger LOG = LogManager.getLogger(BlockBuilder.class);

    /**
     * Passed unchanged to TrackGraphBuilder on every build and used nowhere else in this class.
     */
    private final double minRadius;

    public BlockBuilder(double minRadius) {
        this.minRadius = minRadius;
    }

    /**
     * Delegates with an empty exclusion set, so every layout element may join a block.
     */
    public List<BlockDefinition> buildBlocks(
            List<PlacedTrack> placedTracks,
            List<FlexTrack> flexTracks,
            List<FeedbackDefinition> feedbacks) {
        return buildBlocks(placedTracks, flexTracks, feedbacks, Set.of());
    }

    /**
     * Blockbildung:
     * Die übergebenen Layoutelemente gelten als bereits verbraucht und
     * können nicht mehr in neue Blöcke aufgenommen werden.
     */
    public List<BlockDefinition> buildBlocks(
            List<PlacedTrack> placedTracks,
            List<FlexTrack> flexTracks,
            List<FeedbackDefinition> feedbacks,
            Set<LayoutElementRef> excludedLayoutRefs) {

        // An empty list comes back before any graph is built when there is no track of either kind
        // or no feedback at all.
        List<BlockDefinition> result = new ArrayList<>();

        if ((placedTracks == null || placedTracks.isEmpty())
                && (flexTracks == null || flexTracks.isEmpty())) {
            return result;
        }

        if (feedbacks == null || feedbacks.isEmpty()) {
            return result;
        }

        Graph graph = new TrackGraphBuilder(minRadius).build(placedTracks, flexTracks);

        // Track guid to graph edge, one map per track kind; if two edges carry the same guid, put
        // keeps the later edge in graph order.
        Map<String, GraphEdge> edgeByPlacedTrackGuid = new LinkedHashMap<>();
        Map<String, GraphEdge> edgeByFlexTrackGuid = new LinkedHashMap<>();

        for (GraphEdge edge : graph.getEdges()) {
            if (edge.getTrack() != null) {
                edgeByPlacedTrackGuid.put(edge.getTrack().getGuid(), edge);
            }
            if (edge.getFlexTrack() != null) {
                edgeByFlexTrackGuid.put(edge.getFlexTrack().getGuid(), edge);
            }
        }

        // Ids of edges already placed in a block or excluded. Seed selection and chain growth
        // share this set across all blocks of this call. Every added edge is recorded here at
        // once, which keeps each edge in at most one block.
        Set<Integer> consumedEdgeIds = new HashSet<>();

        // Exclusions are matched by comparing LayoutElementRef values with contains. Every edge
        // must carry a placed or flex track here, since toElementRef throws otherwise.
        if (excludedLayoutRefs != null && !excludedLayoutRefs.isEmpty()) {
            for (GraphEdge edge : graph.getEdges()) {
                LayoutElementRef ref = toElementRef(edge);
                if (excludedLayoutRefs.contains(ref)) {
                    consumedEdgeIds.add(edge.getId());
                }
            }
        }

        // Feedbacks already assigned to a block, so a feedback reached through an earlier block's
        // chain does not seed a second block.
        Set<String> consumedFeedbackGuids = new HashSet<>();
        // Advances only when a block is actually added, so skipped feedbacks leave no gaps in the
        // names.
        int blockIndex = 1;

        for (FeedbackDefinition feedback : feedbacks) {

            if (feedback == null) {
                continue;
            }

            if (consumedFeedbackGuids.contains(feedback.getGuid())) {
                LOG.info("[RK-BLOCK-BUILD] skip feedback={} reason=already-consumed", feedback.getName());
                continue;
            }

            List<GraphEdge> seedEdges = collectSeedEdges(feedback, edgeByPlacedTrackGuid, edgeByFlexTrackGuid);

            if (seedEdges.isEmpty()) {
                LOG.info("[RK-BLOCK-BUILD] skip feedback={} reason=no-seed-edges", feedback.getName());
                continue;
            }

            // One free seed is enough to try building a block; a feedback whose seeds were all
            // taken by earlier or excluded blocks is skipped.
            boolean hasFreeSeed = false;
            for (GraphEdge edge : seedEdges) {
                if (!consumedEdgeIds.contains(edge.getId())) {
                    hasFreeSeed = true;
                    break;
                }
            }

            if (!hasFreeSeed) {
                LOG.info("[RK-BLOCK-BUILD] skip feedback={} reason=all-seeds-consumed", feedback.getName());
                continue;
            }

            LinkedHashSet<GraphEdge> blockEdges = new LinkedHashSet<>();

            // Only the first usable seed starts a chain. Once the block holds edges, a later seed
            // is taken only if the chain already reached it.
            for (GraphEdge seedEdge : seedEdges) {

                if (seedEdge == null || !isUsableEdge(seedEdge)) {
                    continue;
                }

                // ein Abschnitt jenseits einer Weiche gehört nicht zur Kette dieses Blocks
                if (!blockEdges.isEmpty() && !blockEdges.contains(seedEdge)) {
                    continue;
                }

                // A consumed seed is not added, but the chain is still extended from both its
                // ends; consumed neighbours stop that extension at once.
                if (!consumedEdgeIds.contains(seedEdge.getId())) {
                    blockEdges.add(seedEdge);
                    consumedEdgeIds.add(seedEdge.getId());
                }

                // Both directions are followed because the seed may lie in the middle of its
                // chain.
                extendChain(seedEdge.getNodeA(), seedEdge, blockEdges, consumedEdgeIds);
                extendChain(seedEdge.getNodeB(), seedEdge, blockEdges, consumedEdgeIds);
            }

            if (blockEdges.isEmpty()) {
                LOG.info("[RK-BLOCK-BUILD] skip feedback={} reason=empty-block-edges", feedback.getName());
                continue;
            }

            // The full feedback list is scanned, so every feedback referencing any track of the
            // chain joins the block, not only the one that seeded it.
            List<String> containedFeedbackGuids = collectFeedbackGuids(blockEdges, feedbacks);

            // The block is dropped, but its edges stay in consumedEdgeIds and blockIndex does not
            // advance.
            if (containedFeedbackGuids.isEmpty()) {
                LOG.info("[RK-BLOCK-BUILD] skip feedback={} reason=no-feedbacks-found-in-block", feedback.getName());
                continue;
            }

            // Names are B plus the index padded to at least three digits: index 7 gives B007 and
            // index 1000 gives B1000.
            BlockDefinition block = createBlock(
                    String.format("B%03d", blockIndex++),
                    containedFeedbackGuids,
                    new ArrayList<>(blockEdges));

            result.add(block);

            consumedFeedbackGuids.addAll(containedFeedbackGuids);

            LOG.info("[RK-BLOCK-BUILD] created block={} feedbacks={} edgeCount={}",
                    block.getName(),
                    containedFeedbackGuids,
                    blockEdges.size());
        }

        return result;
    }

    /**
     * Fills a block with its feedback guids and, when it has edges, with its tracks in walk order
     * and the connectors at both ends.
     */
    private BlockDefinition createBlock(String name,
                                        List<String> feedbackGuids,
                                        List<GraphEdge> edges) {

        BlockDefinition block = new BlockDefinition(name);

        if (feedbackGuids != null) {
            for (String feedbackGuid : feedbackGuids) {
                block.addFeedbackGuid(feedbackGuid);
            }
        }

        if (edges == null || edges.isEmpty()) {
            return block;
        }

        // Degrees are counted inside the block only, so a node that continues into tracks outside
        // the block still counts as a chain end.
        Map<GraphNode, List<GraphEdge>> nodeToEdges = indexEdgesByNode(edges);
        List<GraphNode> endpoints = findEndpointNodes(nodeToEdges);

        GraphNode startNode;
        GraphNode endNode;

        // A plain chain has two ends, and sorting by x, then y, then id makes the choice
        // independent of map order. For example, ends at (3,8) and (10,5) give start (3,8) and end
        // (10,5). A single-edge block has its own two nodes as ends.
        if (endpoints.size() >= 2) {
            endpoints.sort(Comparator
                    .comparingDouble(GraphNode::getX)
                    .thenComparingDouble(GraphNode::getY)
                    .thenComparingInt(GraphNode::getId));

            startNode = endpoints.get(0);
            endNode = endpoints.get(endpoints.size() - 1);
        } else {
            // Ohne zwei Kettenenden (z. B. Ring): vom äußersten Knoten einmal herum zu ihm zurück
            List<GraphNode> allNodes = new ArrayList<>(nodeToEdges.keySet());
            allNodes.sort(Comparator
                    .comparingDouble(GraphNode::getX)
                    .thenComparingDouble(GraphNode::getY)
                    .thenComparingInt(GraphNode::getId));

            // Start and end are the same node here, so both connector ids below are looked up at
            // that node.
            startNode = allNodes.get(0);
            endNode = startNode;
        }

        List<GraphEdge> ordered = walkChain(startNode, nodeToEdges);

        List<LayoutElementRef> orderedRefs = new ArrayList<>();
        for (GraphEdge edge : ordered) {
            orderedRefs.add(toElementRef(edge));
        }
        block.setElementsInOrder(orderedRefs);

        // Direction is the first edge with its connector at the start node, and the last edge with
        // its connector at the end node. For a single-edge block both refs name the same track,
        // with its two opposite connectors.
        if (!ordered.isEmpty()) {
            GraphEdge firstEdge = ordered.get(0);
            GraphEdge lastEdge = ordered.get(ordered.size() - 1);

            block.setGeometricDirection(
                    toElementRef(firstEdge),
                    endpointConnectorId(firstEdge, startNode),
                    toElementRef(lastEdge),
                    endpointConnectorId(lastEdge, endNode));
        }

        return block;
    }

    /**
     * Returns the guids of feedbacks that reference at least one track carried by the block's
     * edges, in feedback list order and without duplicates.
     */
    private List<String> collectFeedbackGuids(Set<GraphEdge> blockEdges,
                                              List<FeedbackDefinition> feedbacks) {

        List<String> result = new ArrayList<>();

        if (blockEdges == null || blockEdges.isEmpty() || feedbacks == null || feedbacks.isEmpty()) {
            return result;
        }

        // Guids are kept apart by track kind, so a ref is matched only against tracks of its own
        // element type.
        Set<String> blockPlacedTrackGuids = new HashSet<>();
        Set<String> blockFlexTrackGuids = new HashSet<>();

        for (GraphEdge edge : blockEdges) {
            if (edge == null) {
                continue;
            }
            if (edge.getTrack() != null) {
                blockPlacedTrackGuids.add(edge.getTrack().getGuid());
            }
            if (edge.getFlexTrack() != null) {
                blockFlexTrackGuids.add(edge.getFlexTrack().getGuid());
            }
        }

        for (FeedbackDefinition feedback : feedbacks) {

            if (feedback == null) {
                continue;
            }

            boolean hitsBlock = false;

            for (LayoutElementRef ref : feedback.getElements()) {

                if (ref == null) {
                    continue;
                }

                if (ref.getElementType() == LayoutElementType.PLACED_TRACK) {
                    if (blockPlacedTrackGuids.contains(ref.getElementGuid())) {
                        hitsBlock = true;
                        break;
                    }
                } else if (ref.getElementType() == LayoutElementType.FLEX_TRACK) {
                    if (blockFlexTrackGuids.contains(ref.getElementGuid())) {
                        hitsBlock = true;
                        break;
                    }
                }
            }

            if (hitsBlock && !result.contains(feedback.getGuid())) {
                result.add(feedback.getGuid());
            }
        }

        return result;
    }

    /**
     * Each edge is listed under both of its nodes, so a node's list size is its degree within the
     * block.
     */
    private Map<GraphNode, List<GraphEdge>> indexEdgesByNode(List<GraphEdge> edges) {

        Map<GraphNode, List<GraphEdge>> map = new HashMap<>();

        for (GraphEdge edge : edges) {
            map.computeIfAbsent(edge.getNodeA(), key -> new ArrayList<>()).add(edge);
            map.computeIfAbsent(edge.getNodeB(), key -> new ArrayList<>()).add(edge);
        }

        return map;
    }

    /**
     * Nodes with exactly one block edge are chain ends; a closed ring yields none.
     */
    private List<GraphNode> findEndpointNodes(Map<GraphNode, List<GraphEdge>> nodeToEdges) {

        List<GraphNode> endpoints = new ArrayList<>();

        for (Map.Entry<GraphNode, List<GraphEdge>> entry : nodeToEdges.entrySet()) {
            if (entry.getValue().size() == 1) {
                endpoints.add(entry.getKey());
            }
        }

        return endpoints;
    }

    /**
     * Läuft vom Startknoten entlang der Kanten und liefert sie in Reihenfolge.
     */
    private List<GraphEdge> walkChain(GraphNode startNode,
                                      Map<GraphNode, List<GraphEdge>> nodeToEdges) {

        List<GraphEdge> result = new ArrayList<>();

        if (startNode == null || nodeToEdges == null || nodeToEdges.isEmpty()) {
            return result;
        }

        GraphNode currentNode = startNode;
        GraphEdge previousEdge = null;
        // In a ring the walk ends back at the start once both of its edges are used. For example,
        // a ring of four edges returns each of the four once.
        Set<Integer> usedEdgeIds = new HashSet<>();

        while (true) {

            List<GraphEdge> incidentEdges = nodeToEdges.get(currentNode);

            if (incidentEdges == null || incidentEdges.isEmpty()) {
                break;
            }

            GraphEdge nextEdge = null;

            // Takes the first incident edge that is neither the one just arrived on nor already
            // walked, so at a node with more than two block edges only one branch is followed.
            for (GraphEdge edge : incidentEdges) {

                if (previousEdge != null && edge.getId() == previousEdge.getId()) {
                    continue;
                }

                if (usedEdgeIds.contains(edge.getId())) {
                    continue;
                }

                nextEdge = edge;
                break;
            }

            if (nextEdge == null) {
                break;
            }

            result.add(nextEdge);
            usedEdgeIds.add(nextEdge.getId());

            // A null other node ends the walk with the edge already recorded.
            GraphNode nextNode = nextEdge.getOtherNode(currentNode);

            if (nextNode == null) {
                break;
            }

            previousEdge = nextEdge;
            currentNode = nextNode;
        }

        return result;
    }

    /**
     * A placed track takes precedence when an edge carries both kinds; an edge with neither throws
     * IllegalArgumentException.
     */
    private LayoutElementRef toElementRef(GraphEdge edge) {

        if (edge.getTrack() != null) {
            return new LayoutElementRef(
                    LayoutElementType.PLACED_TRACK,
                    edge.getTrack().getGuid());
        }

        if (edge.getFlexTrack() != null) {
            return new LayoutElementRef(
                    LayoutElementType.FLEX_TRACK,
                    edge.getFlexTrack().getGuid());
        }

        throw new IllegalArgumentException("edge has neither placedTrack nor flexTrack");
    }

    /**
     * Compares nodes by identity: nodeA gives the from label and nodeB the to label. The result is
     * null when the edge touches the wanted node at neither end.
     */
    private String endpointConnectorId(GraphEdge edge, GraphNode wantedNode) {

        if (edge == null || wantedNode == null) {
            return null;
        }

        if (edge.getNodeA() == wantedNode) {
            return edge.getFromLabel();
        }

        if (edge.getNodeB() == wantedNode) {
            return edge.getToLabel();
        }

        return null;
    }

    /**
     * Seeds are the usable edges that the feedback's elements resolve to, deduplicated in element
     * order; refs of other element types and unknown guids are skipped.
     */
    private List<GraphEdge> collectSeedEdges(FeedbackDefinition feedback,
                                             Map<String, GraphEdge> edgeByPlacedTrackGuid,
                                             Map<String, GraphEdge> edgeByFlexTrackGuid) {

        List<GraphEdge> seeds = new ArrayList<>();

        if (feedback == null) {
            return seeds;
        }

        for (LayoutElementRef ref : feedback.getElements()) {

            if (ref == null) {
                continue;
            }

            GraphEdge edge = null;

            if (ref.getElementType() == LayoutElementType.PLACED_TRACK) {
                edge = edgeByPlacedTrackGuid.get(ref.getElementGuid());

            } else if (ref.getElementType() == LayoutElementType.FLEX_TRACK) {
                edge = edgeByFlexTrackGuid.get(ref.getElementGuid());
            }

            if (edge == null) {
                continue;
            }

            if (!isUsableEdge(edge)) {
                continue;
            }

            if (!seeds.contains(edge)) {
                seeds.add(edge);
            }
        }

        return seeds;
    }

    /**
     * Verlängert die Kette über Knoten mit genau zwei Kanten, solange die
     * nächste Kante nutzbar und noch nicht verbraucht ist.
     */
    private void extendChain(GraphNode startNode,
                             GraphEdge previousEdge,
                             LinkedHashSet<GraphEdge> collected,
                             Set<Integer> consumedEdgeIds) {

        if (startNode == null || previousEdge == null) {
            return;
        }

        GraphNode currentNode = startNode;
        GraphEdge currentPreviousEdge = previousEdge;

        while (true) {

            // The degree comes from the graph node itself rather than from the block, so growth
            // stops at an open end or any branching node.
            if (currentNode.getDegree() != 2) {
                return;
            }

            GraphEdge nextEdge = findNeighborEdge(currentNode, currentPreviousEdge);

            if (nextEdge == null) {
                return;
            }

            if (!isUsableEdge(nextEdge)) {
                return;
            }

            // Besides keeping edges out of two blocks, this check ends the loop on a ring when the
            // walk comes back to an edge it already took.
            if (consumedEdgeIds.contains(nextEdge.getId())) {
                return;
            }

            collected.add(nextEdge);
            consumedEdgeIds.add(nextEdge.getId());

            GraphNode nextNode = nextEdge.getOtherNode(currentNode);

            if (nextNode == null) {
                return;
            }

            currentPreviousEdge = nextEdge;
            currentNode = nextNode;
        }
    }

    /**
     * Returns the node's first edge other than the one arrived on, compared by identity; at a node
     * of degree two that is the single way onward.
     */
    private GraphEdge findNeighborEdge(GraphNode node, GraphEdge ignoredEdge) {

        if (node == null || ignoredEdge == null) {
            return null;
        }

        for (GraphEdge edge : node.getEdges()) {
            if (edge != ignoredEdge) {
                return edge;
            }
        }

        return null;
    }

    /**
     * Flex tracks are always usable. A placed track is usable only if its definition's type is
     * STRAIGHT, CURVE or DECOUPLER, so any other type, or a missing definition or type, ends a
     * chain and cannot seed one.
     */
    private boolean isUsableEdge(GraphEdge edge) {

        if (edge == null) {
            return false;
        }

        if (edge.getFlexTrack() != null) {
            return true;
        }

        PlacedTrack placedTrack = edge.getTrack();

        if (placedTrack == null) {
            return false;
        }

        TrackDefinition definition = placedTrack.getDefinition();

        if (definition == null) {
            return false;
        }

        TrackType type = definition.getType();

        if (type == null) {
            return false;
        }

        switch (type) {
            case STRAIGHT:
            case CURVE:
            case DECOUPLER:
                return true;
            default:
                return false;
        }
    }
}
