package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * The errors of the requests about an order that the ride screen tells apart.
 */
public class OrderRequestErrors {

    /** The server could not put the user through to the crew: the app dials itself. */
    public static class CrewPhoneException extends Exception {
        public CrewPhoneException(String message) {
            super(message);
        }
    }
}
