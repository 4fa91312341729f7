package app.itrain.tcd;

/**
 * A feedback read from a TCD file: its name and the address on its interface.
 */
public final class FeedbackRecord {
	private final String name;
	private final int address;

	public FeedbackRecord(String name, int address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public int getAddress() {
		return address;
	}
}
