/*
 * Keeps a process-wide map from order id to payment id and saves it as a JSON string through
 * SettingsProvider. init must run before any other method, because it creates the settings
 * provider and the Gson instance and loads the saved map. If parsing yields null it starts from an
 * empty map. Each write changes the map and then rewrites the whole JSON. Writes and reads both
 * synchronize on the class object.
 */
package ru.zenrenix.tmtaxicaller.domain.payment;

import com.google.gson.Gson;

import java.util.HashMap;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class OrderPaymentsCache {

    private static Gson gson;
    private static MapWrapper orderPayments;
    private static SettingsProvider settingsProvider;

    /**
     * Every other method uses the static fields set here, so this must be called first.
     */
    public static void init(TaxiCallerApplication appContext) {
        settingsProvider = new SettingsProvider(appContext);

        gson = new Gson();
        orderPayments = gson.fromJson(settingsProvider.getOrderPaymentsJsonString(), MapWrapper.class);
        if (orderPayments == null) {
            orderPayments = new MapWrapper();
        }
    }

    public static void setOrderPaymentCreatedFlag(final String orderId, final boolean paymentCreated) {
        synchronized (OrderPaymentsCache.class) {
        }
    }

    /**
     * Replaces any payment id already stored for the order, then saves the whole map.
     */
    public static void setOrderPaymentId(final String orderId, final String paymentId) {
        synchronized (OrderPaymentsCache.class) {
            orderPayments.getMap().put(orderId, paymentId);
            commitChanges();
        }
    }

    public static void deletePaymentForOrder(final String orderId) {
        synchronized (OrderPaymentsCache.class) {
            orderPayments.getMap().remove(orderId);
            commitChanges();
        }
    }

    /**
     * Serializes the entire wrapper, so every write saves all stored pairs. Within this class it
     * is called only while the class lock is held.
     */
    public static void commitChanges() {
        settingsProvider.setOrderPaymentsJsonString(gson.toJson(orderPayments));
    }

    /**
     * Returns null when no payment id is stored for the order.
     */
    public static String getOrderPaymentId(final String orderId) {
        synchronized (OrderPaymentsCache.class) {
            return orderPayments.getMap().get(orderId);
        }
    }

    /**
     * Wraps the map so Gson reads and writes it as the "map" field of an object. Gson calls the
     * no-argument constructor, so saved JSON without that field still leaves an empty map.
     */
    private static class MapWrapper {
        private HashMap<String, String> map;

        public void setMap(HashMap<String, String> map) {
            this.map = map;
        }

        public HashMap<String, String> getMap() {
            return map;
        }

        public MapWrapper() {
            setMap(new HashMap<>());
        }
    }
}
