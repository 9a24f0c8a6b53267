package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What pays: a saved card, or the gate through which a new card is added.
 */
public interface PaymentSource {
}
