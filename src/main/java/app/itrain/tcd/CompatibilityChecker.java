package app.itrain.tcd;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.b.TrackType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that a catalogue holds what TrackLayoutWriter needs for an import: a track of each
 * turnout's type and every catalogue id a block composition names. A turnout type that none of
 * TrackLayoutWriter's type rules names (y-type, five-way, cross-single-slip, ...) has no track.
 */
public final class CompatibilityChecker {

	/** The words TrackLayoutWriter.trackTypeOf maps to a track type. */
	private static final List<String> KNOWN_TYPES = List.of("three", "double-slip", "cross-fixed", "left", "right");

	private CompatibilityChecker() {
	}

	public static CompatibilityReport check(TcdImportResult result, RailCatalogue catalogue) {
		Set<TrackType> types = EnumSet.noneOf(TrackType.class);
		Set<String> ids = new HashSet<>();
		for (TrackDefinition definition : catalogue.getTracks()) {
			if (definition.getType() != null) {
				types.add(definition.getType());
			}
			ids.add(definition.getId());
		}

		List<String> problems = new ArrayList<>();
		int turnouts = 0;
		for (LayoutItem item : result.getLayoutItems()) {
			if ("turnout".equals(item.getKind())) {
				turnouts++;
				TrackType type = TrackLayoutWriter.trackTypeOf(item);
				if (KNOWN_TYPES.stream().noneMatch(item.getType().toLowerCase(Locale.ROOT)::contains)
						|| !types.contains(type)) {
					problems.add("turnout '" + item.getName() + "' of type '" + item.getType()
						+ "': the catalogue has no track for it");
				}
			}
		}
		for (BlockRecord block : result.getBlocks()) {
			for (CompositionItem item : block.getItems()) {
				if (!ids.contains(item.getCatalogueId())) {
					problems.add("block '" + block.getId() + "' uses catalogue id '" + item.getCatalogueId()
						+ "'; the catalogue has no such track");
				}
			}
		}

		StringBuilder summary = new StringBuilder();
		summary.append("Catalogue   : ").append(catalogue.getName())
			.append(" (").append(catalogue.getTracks().size()).append(" tracks)\n");
		summary.append("Turnouts    : ").append(turnouts).append('\n');
		summary.append("Blocks      : ").append(result.getBlocks().size()).append('\n');
		summary.append("Result      : ").append(problems.isEmpty() ? "compatible" : "not compatible, "
			+ problems.size() + " problem(s)");
		for (String problem : problems) {
			summary.append("\n  - ").append(problem);
		}
		return new CompatibilityReport(problems, summary.toString());
	}
}
