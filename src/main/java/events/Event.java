package events;

/**
 * An event of a crew that the ride screen is told of.
 */
public class Event {
}
