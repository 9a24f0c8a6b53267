package oh;

/**
 * What the ride screen hands an order's steps to.
 */
public class OrderDelegate {
}
