/*
 * Static helpers for orders: route checks for a live order and for a creation form, detectors that
 * compare two versions of an order's route or options, preset lists of finish choices, and filling
 * an OrderCreationState. fillOrderCreationState combines the form, the server's creation answer
 * and the current values held by CrewTypeManager, CrewRepository, PaymentManager and
 * SettingsHolder, storing new AddressInfo and Requirement objects built from each item instead of
 * the source lists. None of the helpers keeps state of its own.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.ArrayList;
import java.util.List;

import choices.OrderChoice;

import crewtypes.CrewTypeManager;

import xh.OrderItem;

import payment.PaymentManager;

import lf.CrewRepository;

import address.AddressInfo;
import route.RoutePoint;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import settings.SettingsHolder;

import helpers.NumberUtils;

public class OrderUtils {
    public static boolean isRouteValid(Order order) {
        // A route needs at least two points; null points are skipped and one invalid point fails
        // the whole route, so A, null, B passes when A and B are valid.
        if (order == null) {
            return false;
        }
        List<RoutePoint> routePoints = order.getRoutePoints();
        if (routePoints == null || routePoints.size() < 2) {
            return false;
        }
        for (RoutePoint routePoint : routePoints) {
            if (routePoint != null && !routePoint.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rules as isRouteValid, applied to the form's AddressInfo stops.
     */
    public static boolean isRouteValidForCreation(OrderForm order) {
        if (order == null) {
            return false;
        }
        List<AddressInfo> routePoints = order.getStops();
        if (routePoints == null || routePoints.size() < 2) {
            return false;
        }
        for (AddressInfo routePoint : routePoints) {
            if (routePoint != null && !routePoint.isValid()) {
                return false;
            }
        }
        return true;
    }

    private static List<AddressInfo> copyStops(List<AddressInfo> stops) {
        // A null or empty input gives an empty list, whereas copyRequirements gives null for the
        // same input, so after filling, stops is never null but requirements can be.
        if (stops != null && !stops.isEmpty()) {
            List<AddressInfo> copiesStops = new ArrayList<>();
            for (AddressInfo stop : stops) {
                copiesStops.add(new AddressInfo(stop));
            }
            return copiesStops;
        } else {
            return new ArrayList<>();
        }
    }

    private static List<Requirement> copyRequirements(List<Requirement> requirements) {
        List<Requirement> copiesRequirements = null;
        if (requirements != null && !requirements.isEmpty()) {
            copiesRequirements = new ArrayList<>();
            for (Requirement requirement : requirements) {
                copiesRequirements.add(new Requirement(requirement));
            }
        }
        return copiesRequirements;
    }

    public static List<OrderChoice> getBadFinishChoices() {
        // Each call builds a new four-item list as an anonymous ArrayList subclass, so callers can
        // change it without affecting later calls.
        return new ArrayList<OrderChoice>() {
            {
                add(new OrderChoice(R.string.finish_order_choice_0_bad_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_1_bad_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_2_bad_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_3_bad_msg, false));
            }
        };
    }

    public static List<OrderChoice> getGoodFinishChoices() {
        return new ArrayList<OrderChoice>() {
            {
                add(new OrderChoice(R.string.finish_order_choice_0_good_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_1_good_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_2_good_msg, false));
                add(new OrderChoice(R.string.finish_order_choice_3_good_msg, false));
            }
        };
    }

    public static OrderCreationState fillOrderCreationState(OrderForCreatingResponse response, OrderForm order, OrderCreationState state) {
        // Returns null when any argument is null; otherwise it edits the given state and returns
        // that same object.
        if (response == null || order == null || state == null) {
            return null;
        }
        state.setStops(copyStops(order.getStops()));
        state.setCityId(CrewTypeManager.getInstance().getCityId());
        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        // Requirements come from the crew type currently selected in CrewTypeManager, not from the
        // form.
        List<Requirement> requirements = CrewRepository.getInstance().getRequirements(crewType);
        state.setRequirements(copyRequirements(requirements));
        state.setComment(order.getComment());
        state.setTariffName(order.getTariffName());
        state.setClientName(order.getClientName());
        // A form without a date gives the current time here, through setDate.
        state.setDate(order.getDate());
        state.setCreatingData(response.data);
        // A response without data leaves canCreate false and stores null as the creating data, so
        // every error query on the state then answers false.
        state.setCanCreate(response.data != null && response.data.canCreateOrder);
        state.setFavourite(order.getFavourite());
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Without payment options the four flags keep whatever the state held before.
        if (paymentOptions != null) {
            state.setCashAllowed(paymentOptions.isCashAllowed());
            state.setCardAllowed(paymentOptions.isCardAllowed());
            state.setBonusAllowed(paymentOptions.isBonusAllowed());
            state.setReserved(paymentOptions.getReserved());
            state.setQrAllowed(paymentOptions.isQrAllowed());
        }
        state.setVtmKey(SettingsHolder.getInstance().getVtmKey());

        return state;
    }

    public static boolean isRouteCoordinatesChanged(Order order, Order newOrder) {
        // Either order null counts as unchanged; a route list missing on only one side counts as
        // changed, while both missing counts as unchanged.
        if (order == null || newOrder == null) {
            return false;
        }

        List<RoutePoint> oldRoutePoints = order.getRoutePoints();
        List<RoutePoint> newRoutePoint = newOrder.getRoutePoints();

        if (oldRoutePoints == null && newRoutePoint == null) {
            return false;
        } else if (oldRoutePoints == null && newRoutePoint != null) {
            return true;
        } else if (newRoutePoint == null && oldRoutePoints != null) {
            return true;
        }

        // A different number of points is a change; with equal sizes the points are compared index
        // by index.
        if (oldRoutePoints.size() == newRoutePoint.size()) {
            int stopsSize = newRoutePoint.size();
            for (int i = 0; i < stopsSize; i++) {
                RoutePoint oldRoutePoint = oldRoutePoints.get(i);
                RoutePoint newRoutePointItem = newRoutePoint.get(i);

                // Pairs where either point is null or invalid are skipped, so they never count as
                // a change.
                if (oldRoutePoint != null && newRoutePointItem != null &&
                        oldRoutePoint.isValid() && newRoutePointItem.isValid()) {

                    // Coordinates pass through NumberUtils.round with 6 before the exact
                    // comparison, so differences that rounding removes are ignored.
                    double oldLatitude = NumberUtils.round(oldRoutePoint.getLatitude(), 6);
                    double oldLongitude = NumberUtils.round(oldRoutePoint.getLongitude(), 6);
                    double newLatitude = NumberUtils.round(newRoutePointItem.getLatitude(), 6);
                    double newLongitude = NumberUtils.round(newRoutePointItem.getLongitude(), 6);

                    boolean isEqualLatitude = Double.compare(oldLatitude, newLatitude) == 0;
                    boolean isEqualLongitude = Double.compare(oldLongitude, newLongitude) == 0;

                    if (!isEqualLatitude || !isEqualLongitude) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    public static boolean isStopsChanged(Order order, Order newOrder) {
        if (order == null || newOrder == null) {
            return false;
        }

        List<RoutePoint> oldStops = order.getRoutePoints();
        List<RoutePoint> newStops = newOrder.getRoutePoints();

        // && binds tighter than ||, so the test is true when either list is null or one is empty
        // while the other is not. Two empty lists pass on and give false, but two null lists give
        // true, unlike isRouteCoordinatesChanged.
        if (oldStops == null || oldStops.isEmpty() && newStops != null && !newStops.isEmpty() ||
                newStops == null || newStops.isEmpty() && !oldStops.isEmpty()) {
            return true;
        }

        int stopsSize = oldStops.size();
        if (stopsSize != newStops.size()) {
            return true;
        }

        // Points are compared by position with isSameAs, skipping pairs that contain a null.
        for (int i = 0; i < stopsSize; i++) {
            RoutePoint oldRoutePoint = oldStops.get(i);
            RoutePoint newRoutePointItem = newStops.get(i);

            if (oldRoutePoint != null && newRoutePointItem != null &&
                    !oldRoutePoint.isSameAs(newRoutePointItem)) {
                return true;
            }
        }
        return false;
    }

    public static boolean areOptionsChanged(OrderItem[] oldOptions, OrderItem[] newOptions) {
        // A null array on either side counts as unchanged; equal lengths are compared element by
        // element with equals, so the same options in a different order count as changed.
        if (oldOptions == null || newOptions == null) {
            return false;
        }

        if (oldOptions.length != newOptions.length) {
            return true;
        }

        int optionsSize = oldOptions.length;
        for (int i = 0; i < optionsSize; i++) {
            if (!oldOptions[i].equals(newOptions[i])) {
                return true;
            }
        }

        return false;
    }
}
