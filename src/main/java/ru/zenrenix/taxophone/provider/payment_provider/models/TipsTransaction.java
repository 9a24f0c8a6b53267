package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Tips paid to the driver with a saved card.
 */
public class TipsTransaction extends BaseTransaction {
}
