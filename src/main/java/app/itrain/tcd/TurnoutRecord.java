package app.itrain.tcd;

/**
 * A switchboard turnout as TrackLayoutWriter reads it; LayoutItem implements it.
 */
public interface TurnoutRecord {

	String getKind();

	String getName();

	String getType();

	int getGridX();

	int getGridY();

	String getDirection();

	boolean isPlaced();
}
