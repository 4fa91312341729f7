package app.itrain.tcd;

import java.util.List;

/**
 * Outcome of CompatibilityChecker: the problems found (none means the import can be converted)
 * and a printable summary.
 */
public final class CompatibilityReport {
	private final List<String> problems;
	private final String summary;

	CompatibilityReport(List<String> problems, String summary) {
		this.problems = List.copyOf(problems);
		this.summary = summary;
	}

	public boolean isCompatible() {
		return problems.isEmpty();
	}

	public String getSummary() {
		return summary;
	}
}
