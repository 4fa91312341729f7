package app.itrain.tcd;

/**
 * One run of equal catalogue pieces in a block: {@code count} times the track {@code catalogueId}.
 */
public final class CompositionItem {
	private final String catalogueId;
	private final int count;

	public CompositionItem(String catalogueId, int count) {
		this.catalogueId = catalogueId == null ? "" : catalogueId;
		this.count = count;
	}

	public String getCatalogueId() {
		return catalogueId;
	}

	public int getCount() {
		return count;
	}
}
