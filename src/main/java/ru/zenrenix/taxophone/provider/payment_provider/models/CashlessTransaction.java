package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Tips paid to the driver through Google Pay.
 */
public class CashlessTransaction extends BaseTransaction {
}
