package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * An entry of the user's current orders: a live order (CREATED) or the draft not sent yet
 * (UNCREATED).
 */
public interface OrderItem {

    enum Type { CREATED, UNCREATED }

    Type getType();

    long getId();
}
