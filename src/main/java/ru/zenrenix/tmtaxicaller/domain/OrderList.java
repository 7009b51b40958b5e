/*
 * A process-wide registry of orders keyed by id, plus a list of ids the user cancelled. The single
 * instance is created lazily with double-checked locking on a volatile field. Every static
 * accessor locks that instance while it touches either collection. remove and clear update both
 * collections together.
 */
package ru.zenrenix.tmtaxicaller.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderList {
    /**
     * volatile, so a thread passing the unsynchronized null check sees a fully constructed
     * instance.
     */
    private static volatile OrderList mInstance;
    private List<String> mCanceledByUserOrders;
    private HashMap<String, Order> mOrders;

    private OrderList() {
        mCanceledByUserOrders = new ArrayList<String>();
        mOrders = new HashMap<String, Order>();
    }

    public static OrderList instance() {
        if (mInstance == null) {
            synchronized (OrderList.class) {
                if (mInstance == null) {
                    mInstance = new OrderList();
                }
            }
        }

        return mInstance;
    }

    public static void put(Order order) {
        OrderList orderList = instance();
        synchronized (orderList) {
            // Keyed by getId() when called. An order with no id yet is stored under null, and a
            // later put with the same id replaces the earlier order.
            orderList.mOrders.put(order.getId(), order);
        }
    }

    public static void remove(String orderId) {
        OrderList orderList = instance();
        synchronized (orderList) {
            orderList.mOrders.remove(orderId);
            orderList.mCanceledByUserOrders.remove(orderId);
        }
    }

    public static Order get(String orderId) {
        OrderList orderList = instance();
        synchronized (orderList) {
            return orderList.mOrders.get(orderId);
        }
    }

    /**
     * Returns true as soon as any stored order's state reports isInProcess, and false when the map
     * is empty.
     */
    public static boolean hasActiveOrders() {
        OrderList orderList = instance();
        synchronized (orderList) {
            for (Order order : orderList.mOrders.values())
                if (order.getState().isInProcess())
                    return true;
        }

        return false;
    }

    public static void clear() {
        OrderList orderList = instance();
        synchronized (orderList) {
            orderList.mOrders.clear();
            orderList.mCanceledByUserOrders.clear();
        }
    }

    public static void cancelByUser(String orderId) {
        OrderList orderList = instance();
        synchronized (orderList) {
            // The indexOf check keeps each id in the list at most once.
            if (orderList.mCanceledByUserOrders.indexOf(orderId) < 0) {
                orderList.mCanceledByUserOrders.add(orderId);
            }
        }
    }

    public static boolean isCancelledByUser(String orderId) {
        OrderList orderList = instance();
        synchronized (orderList) {
            return orderList.mCanceledByUserOrders.indexOf(orderId) >= 0;
        }
    }
}
