package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Comparator;

/**
 * Orders the works of special transport by their number, the latest first.
 */
public class BundleComparator implements Comparator<OrderBundle> {

    @Override
    public int compare(OrderBundle first, OrderBundle second) {
        return Integer.compare(second.getNumber(), first.getNumber());
    }
}
