package fg;

/**
 * A message that a panel of the ride screen hands to the screen to show.
 */
public class MessageInfo {
}
