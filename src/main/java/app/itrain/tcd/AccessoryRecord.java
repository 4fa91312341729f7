package app.itrain.tcd;

/**
 * An accessory read from a TCD file: its tag (turnout, signal, relay, ...), name, state, address
 * and the accessory protocol of its interface.
 */
public final class AccessoryRecord {
	private final String kind;
	private final String name;
	private final String state;
	private final int address;
	private final String protocol;

	public AccessoryRecord(String kind, String name, String state, int address, String protocol) {
		this.kind = kind;
		this.name = name;
		this.state = state;
		this.address = address;
		this.protocol = protocol;
	}

	public String getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public int getAddress() {
		return address;
	}

	public String getProtocol() {
		return protocol;
	}
}
