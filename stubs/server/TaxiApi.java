// Stands in for the taxi-service API (https://{service_address}:{service_port}/taxi_caller_api/{api_version}/...)
// and the platform calls get_group and options on the same host, working from stubs/server/data/.
package stubs.server;

import static stubs.server.StubServer.GSON;
import static stubs.server.StubServer.bool;
import static stubs.server.StubServer.data;
import static stubs.server.StubServer.firstN;
import static stubs.server.StubServer.meters;
import static stubs.server.StubServer.num;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.round2;
import static stubs.server.StubServer.stamp;
import static stubs.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

/**
 * The taxi-service API: SMS-code auth and tokens, orders stored per client, crews and addresses from
 * data files, office data. Replies are HTTP 200 with a {code, data} envelope; code 0 is success.
 */
final class TaxiApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final long SMS_LIFETIME_MS = 10 * 60 * 1000;
    private static final Set<String> WITH_CREW = Set.of("waiting_confirm", "crew_assigned", "crew_at_place", "client_inside");
    private static final Set<String> CLOSED = Set.of("finished", "aborted");
    private static final Map<String, String> STAMPED = Map.of("get_options", "options.json",
            "get_crew_groups", "crew_groups.json", "get_requirements", "requirements.json", "get_taxi_info", "taxi_info.json");
    private static final Pattern ICON = Pattern.compile("/icons/([^/]+)/(\\d+)x\\d+\\.png");

    /** An API error: the code and, for codes 8/9, the name of the bad parameter. */
    private static final class ApiError extends RuntimeException {
        final int mCode;
        final String mName;

        ApiError(int code, String name) {
            super("code " + code, null, false, false);
            mCode = code;
            mName = name;
        }
    }

    /** A client known by phone digits, after a finished SMS-code auth. */
    private static final class Client {
        String mPhone;
        String mName;
        String mAppId;
        String mToken;
        String mReferralCode;
        String mInviteCode;
        JsonObject mInfo;
    }

    /** An SMS code sent to a phone. */
    private record Sms(String code, long issued, String name) {
    }

    /** A stored order: the create_order body plus what the server and the dispatcher added. */
    private static final class Order {
        int mId;
        Client mClient;
        JsonObject mRequest;
        String mState = "new";
        String mAbortReason;
        String mCreateTime;
        String mSourceTime;
        boolean mPrior;
        JsonObject mCrew;
        JsonObject mBill;
        int mRating;
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Sms> mSms = new HashMap<>();
    private final Map<String, Client> mClients = new HashMap<>();
    private final Map<String, Client> mTokens = new HashMap<>();
    private final Map<Integer, Order> mOrders = new LinkedHashMap<>();
    private final Map<String, String> mLanguages = new HashMap<>();
    private final List<JsonObject> mCrews = new ArrayList<>();
    private int mNextOrderId;

    TaxiApi() {
        reset();
    }

    void reset() {
        mSms.clear();
        mClients.clear();
        mTokens.clear();
        mOrders.clear();
        mLanguages.clear();
        mCrews.clear();
        data("crews.json").getAsJsonArray().forEach(crew -> mCrews.add(crew.getAsJsonObject()));
        mNextOrderId = 1001;
    }

    Reply handle(Req req) {
        if (req.path.startsWith("/icons/")) {
            return icon(req.path);
        }
        String[] parts = req.path.split("/");
        if (parts.length != 4 || !parts[1].equals("taxi_caller_api")) {
            throw new NoSuchElementException(req.path);
        }
        String call = parts[3];
        if (call.equals("get_group")) {
            return group(req);
        }
        if (call.equals("options")) {
            mLanguages.put(req.header("X-Application-Id"), str(req.body.getAsJsonObject("options"), "language"));
            return Reply.json(200, obj("code", 0));
        }
        JsonObject reply;
        try {
            reply = obj("code", 0, "data", call(call, req));
            if (STAMPED.containsKey(call)) {
                reply.addProperty("timestamp", stamp(STAMPED.get(call)));
            }
        } catch (ApiError e) {
            reply = obj("code", e.mCode, "data", e.mName == null ? new JsonObject() : obj("name", e.mName));
        }
        return Reply.json(200, reply);
    }

    private JsonElement call(String call, Req req) {
        return switch (call) {
            case "start_auth" -> startAuth(req);
            case "finish_auth" -> finishAuth(req);
            case "fast_auth" -> fastAuth(req);
            case "check_auth" -> {
                if (!client(req).mPhone.equals(digits(req.q("phone")))) {
                    throw new ApiError(100, null);
                }
                yield new JsonObject();
            }
            case "get_server_time" -> obj("server_time", TIME.format(LocalDateTime.now()));
            case "get_options" -> data("options.json");
            case "get_crew_groups" -> obj("crew_groups", data("crew_groups.json"));
            case "get_requirements" -> obj("crew_props", data("requirements.json"));
            case "get_taxi_info" -> taxiInfo(req);
            case "get_news_version" -> obj("version", data("news.json").getAsJsonObject().get("version"));
            case "get_news" -> obj("news", data("news.json").getAsJsonObject().get("news"));
            case "get_client_info" -> clientInfo(client(req));
            case "check_referral_code" -> obj("success", referralValid(req.q("referral_code"), mTokens.get(req.header("X-Auth"))));
            case "get_my_orders" -> myOrders(client(req));
            case "get_order_state" -> orderJson(order(req, req.q("order_id")));
            case "create_order" -> createOrder(req);
            case "calc_order_cost" -> {
                client(req);
                yield obj("cost", cost(req.body));
            }
            case "get_optimal_crews" -> optimalCrews(req);
            case "set_crew" -> setCrew(req);
            case "cancel_order" -> cancelOrder(req);
            case "feed_back" -> feedBack(req);
            case "set_order_payment_details" -> setPayment(req);
            case "get_addresses_like" -> addressesLike(req);
            case "get_addresses_in_radius" -> addressesInRadius(req.body);
            default -> throw new NoSuchElementException(call);
        };
    }

    // ---- platform: service group, icons ----

    private Reply group(Req req) {
        if (req.header("X-Group-Key").isEmpty()) {
            return Reply.json(403, obj("code", 100));
        }
        JsonObject group = data("services.json").getAsJsonObject();
        for (JsonElement element : group.getAsJsonArray("services")) {
            JsonObject service = element.getAsJsonObject();
            service.addProperty("icons_path", "https://" + req.header("Host") + "/icons/" + str(service, "key"));
            for (Map.Entry<String, String> stamped : STAMPED.entrySet()) {
                service.addProperty(stamped.getKey().substring(4) + "_timestamp", stamp(stamped.getValue()));
            }
        }
        return Reply.json(200, obj("code", 0, "data", group));
    }

    /** GET /icons/{key}/{N}x{N}.png: a disc in the service's colour. */
    private Reply icon(String path) {
        Matcher m = ICON.matcher(path);
        if (!m.matches()) {
            throw new NoSuchElementException(path);
        }
        String color = "#9E9E9E";
        for (JsonElement service : data("services.json").getAsJsonObject().getAsJsonArray("services")) {
            if (str(service.getAsJsonObject(), "key").equals(m.group(1))) {
                color = str(service.getAsJsonObject(), "color");
            }
        }
        int size = Math.min(512, Integer.parseInt(m.group(2)));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillOval(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, out.toByteArray(), "image/png");
    }

    // ---- auth ----

    private JsonObject startAuth(Req req) {
        String phone = digits(req.q("phone"));
        if (phone.length() < 10 || phone.length() > 15) {
            throw new ApiError(101, null);
        }
        String code = String.format("%04d", mRandom.nextInt(10000));
        mSms.put(phone, new Sms(code, System.currentTimeMillis(), req.q("name")));
        System.out.println("SMS code for +" + phone + ": " + code);
        return new JsonObject();
    }

    private JsonObject finishAuth(Req req) {
        String phone = digits(req.q("phone"));
        Sms sms = mSms.get(phone);
        if (sms == null || System.currentTimeMillis() - sms.issued() > SMS_LIFETIME_MS) {
            throw new ApiError(103, null);
        }
        if (!sms.code().equals(req.q("code").trim())) {
            throw new ApiError(102, null);
        }
        mSms.remove(phone);
        Client client = mClients.computeIfAbsent(phone, this::newClient);
        client.mName = sms.name();
        client.mAppId = req.header("X-Application-Id");
        mTokens.remove(client.mToken);
        client.mToken = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mTokens.put(client.mToken, client);
        return obj("auth_token", client.mToken);
    }

    /** A phone that finished an SMS auth from the same app id gets its token back without a code. */
    private JsonObject fastAuth(Req req) {
        Client client = mClients.get(digits(req.q("phone")));
        if (client == null || !client.mAppId.equals(req.header("X-Application-Id"))) {
            throw new ApiError(100, null);
        }
        if (!req.q("name").isEmpty()) {
            client.mName = req.q("name");
        }
        return obj("auth_token", client.mToken);
    }

    String smsCode(String phone) {
        Sms sms = mSms.get(digits(phone));
        if (sms == null) {
            throw new NoSuchElementException("no SMS code for " + phone);
        }
        return sms.code();
    }

    private Client newClient(String phone) {
        Client client = new Client();
        client.mPhone = phone;
        client.mInfo = data("client_info.json").getAsJsonObject();
        client.mReferralCode = "C" + Long.toString(Long.parseLong(phone) % 1679616, 36).toUpperCase(Locale.ROOT);
        return client;
    }

    private Client client(Req req) {
        Client client = mTokens.get(req.header("X-Auth"));
        if (client == null) {
            throw new ApiError(100, null);
        }
        return client;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    // ---- office data, client ----

    private JsonObject taxiInfo(Req req) {
        JsonObject all = data("taxi_info.json").getAsJsonObject();
        String key = all.has(req.header("X-TM-Key")) ? req.header("X-TM-Key") : all.keySet().iterator().next();
        JsonObject info = all.getAsJsonObject(key);
        info.addProperty("icons_path", "https://" + req.header("Host") + "/icons/" + key);
        return info;
    }

    private JsonObject clientInfo(Client client) {
        JsonObject info = client.mInfo.deepCopy();
        info.addProperty("referral_code", client.mReferralCode);
        info.addProperty("invite_referral_code_used", client.mInviteCode != null);
        if (client.mInviteCode != null) {
            info.addProperty("invite_referral_code", client.mInviteCode);
        }
        return info;
    }

    /** A code from referral_codes.json or another client's own code. */
    private boolean referralValid(String code, Client caller) {
        String upper = code.trim().toUpperCase(Locale.ROOT);
        for (JsonElement known : data("referral_codes.json").getAsJsonArray()) {
            if (known.getAsString().equalsIgnoreCase(upper)) {
                return true;
            }
        }
        return mClients.values().stream().anyMatch(c -> c != caller && c.mReferralCode.equals(upper));
    }

    // ---- orders ----

    private JsonObject createOrder(Req req) {
        Client client = client(req);
        JsonObject body = req.body;
        if (!body.has("addresses") || !body.get("addresses").isJsonArray() || body.getAsJsonArray("addresses").isEmpty()) {
            throw new ApiError(8, "addresses");
        }
        JsonObject from = body.getAsJsonArray("addresses").get(0).getAsJsonObject();
        if (str(from, "address").isBlank() && !known(from)) {
            throw new ApiError(9, "addresses");
        }
        Order order = new Order();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime source = now;
        if (!bool(body, "source_time_is_now") && body.has("source_time")) {
            try {
                source = LocalDateTime.parse(str(body, "source_time"), TIME);
            } catch (DateTimeParseException e) {
                throw new ApiError(9, "source_time");
            }
        }
        order.mClient = client;
        order.mRequest = body.deepCopy();
        order.mCreateTime = TIME.format(now);
        order.mSourceTime = TIME.format(source);
        order.mPrior = source.isAfter(now.plusMinutes((long) num(options(), "prior_to_current_before_minutes")));
        int crewId = (int) num(body, "crew_id");
        if (crewId > 0) {
            if (order.mPrior) {
                throw new ApiError(114, null);
            }
            order.mCrew = freeCrew(crewId, null);
            order.mState = "waiting_confirm";
        }
        String code = str(body, "referral_code");
        if (!code.isEmpty() && client.mInviteCode == null && referralValid(code, client)) {
            client.mInviteCode = code.trim().toUpperCase(Locale.ROOT);
        }
        order.mId = mNextOrderId++;
        mOrders.put(order.mId, order);
        return obj("order_id", order.mId);
    }

    private Order order(Req req, String orderId) {
        Client client = client(req);
        Order order;
        try {
            order = mOrders.get(Integer.parseInt(orderId.trim()));
        } catch (NumberFormatException e) {
            order = null;
        }
        if (order == null || order.mClient != client) {
            throw new ApiError(104, null);
        }
        return order;
    }

    private JsonObject myOrders(Client client) {
        JsonArray orders = new JsonArray();
        for (Order order : mOrders.values()) {
            if (order.mClient == client && !CLOSED.contains(order.mState)) {
                orders.add(obj("id", order.mId, "source", str(addresses(order).get(0).getAsJsonObject(), "address"),
                        "source_time", order.mSourceTime, "state", order.mState));
            }
        }
        return obj("orders", orders);
    }

    /** The order as get_order_state gives it; bill is always there. */
    private JsonObject orderJson(Order order) {
        JsonObject json = obj("order_id", order.mId, "state", order.mState, "addresses", addresses(order),
                "comment", str(order.mRequest, "comment"), "bill", order.mBill != null ? order.mBill : emptyBill(order),
                "is_prior", order.mPrior, "create_time", order.mCreateTime, "source_time", order.mSourceTime);
        if (order.mState.equals("aborted")) {
            json.addProperty("abort_reason", order.mAbortReason);
        }
        if (order.mCrew != null) {
            json.add("crew_info", order.mCrew);
        }
        if (num(order.mRequest, "crew_group") > 0) {
            json.add("crew_group", order.mRequest.get("crew_group"));
        }
        if (order.mRequest.has("requirements")) {
            json.add("requirements", order.mRequest.get("requirements"));
        }
        if (order.mRating > 0) {
            json.addProperty("rating", order.mRating);
        }
        return json;
    }

    /** The order's addresses without the blank placeholders the app sends for a missing destination. */
    private static JsonArray addresses(Order order) {
        JsonArray all = order.mRequest.getAsJsonArray("addresses");
        JsonArray result = new JsonArray();
        for (int i = 0; i < all.size(); i++) {
            JsonObject address = all.get(i).getAsJsonObject();
            if (i == 0 || !str(address, "address").isBlank() || known(address)) {
                result.add(address);
            }
        }
        return result;
    }

    private static JsonObject emptyBill(Order order) {
        return obj("sum", 0, "cash_sum", 0, "cashless_sum", 0, "bonus_sum", 0, "bank_card_sum", 0, "trip_time", 0,
                "trip_distance", 0, "client_use_bonus", bool(order.mRequest, "client_use_bonus"),
                "client_use_bank_card", bool(order.mRequest, "client_use_bank_card"), "cashless", bool(order.mRequest, "cashless"));
    }

    private JsonObject setCrew(Req req) {
        Order order = order(req, str(req.body, "order_id"));
        if (CLOSED.contains(order.mState)) {
            throw new ApiError(104, null);
        }
        if (order.mCrew != null && !order.mState.equals("waiting_confirm")) {
            throw new ApiError(113, null);
        }
        int crewId = (int) num(req.body, "crew_id");
        if (crewId > 0 && order.mPrior) {
            throw new ApiError(114, null);
        }
        order.mCrew = crewId > 0 ? freeCrew(crewId, order) : null;
        order.mState = crewId > 0 ? "waiting_confirm" : "new";
        return new JsonObject();
    }

    private JsonObject cancelOrder(Req req) {
        Order order = order(req, str(req.body, "order_id"));
        if (CLOSED.contains(order.mState)) {
            throw new ApiError(104, null);
        }
        order.mState = "aborted";
        order.mAbortReason = "Cancelled by the client";
        return new JsonObject();
    }

    private JsonObject feedBack(Req req) {
        Order order = order(req, str(req.body, "order_id"));
        int rating = (int) num(req.body, "rating");
        if (rating < 1 || rating > 5) {
            throw new ApiError(9, "rating");
        }
        order.mRating = rating;
        return new JsonObject();
    }

    /** The client's split of the bill; the parts must add up to the sum, bonus within the balance. */
    private JsonObject setPayment(Req req) {
        Order order = order(req, str(req.body, "order_id"));
        if (order.mBill == null) {
            order.mBill = bill(order);
        }
        JsonObject b = req.body;
        double parts = num(b, "cash_sum") + num(b, "cashless_sum") + num(b, "bonus_sum") + num(b, "bank_card_sum");
        if (Math.abs(parts - num(order.mBill, "sum")) > 0.01) {
            throw new ApiError(9, "cash_sum");
        }
        if (num(b, "bonus_sum") > num(order.mClient.mInfo, "bonus_balance") + 0.001) {
            throw new ApiError(9, "bonus_sum");
        }
        for (String key : List.of("cash_sum", "cashless_sum", "bonus_sum", "bank_card_sum", "cashless", "client_use_bonus", "client_use_bank_card")) {
            if (b.has(key)) {
                order.mBill.add(key, b.get(key));
            }
        }
        return new JsonObject();
    }

    // ---- crews, cost ----

    private boolean busy(JsonObject crew, Order except) {
        return mOrders.values().stream().anyMatch(o -> o != except && o.mCrew == crew && !CLOSED.contains(o.mState));
    }

    private JsonObject freeCrew(int crewId, Order except) {
        JsonObject crew = mCrews.stream().filter(c -> num(c, "crew_id") == crewId).findFirst().orElseThrow(() -> new ApiError(106, null));
        if (busy(crew, except)) {
            throw new ApiError(112, null);
        }
        return crew;
    }

    /** Free crews that fit the order's group and requirements, nearest to its first address first. */
    private List<JsonObject> crewsFor(JsonObject orderBody, Order except) {
        List<JsonObject> result = new ArrayList<>();
        JsonArray addresses = orderBody.getAsJsonArray("addresses");
        JsonObject from = addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAsJsonObject();
        if (from == null || !known(from)) {
            return result;
        }
        int group = (int) num(orderBody, "crew_group");
        JsonArray wanted = orderBody.has("requirements") ? orderBody.getAsJsonArray("requirements") : new JsonArray();
        double maxDistance = num(data("tariff.json").getAsJsonObject(), "max_crew_distance_m");
        for (JsonObject crew : mCrews) {
            double distance = Math.round(meters(num(from, "lat"), num(from, "lon"), num(crew, "lat"), num(crew, "lon")));
            if (!busy(crew, except) && (group <= 0 || num(crew, "crew_group") == group)
                    && hasAll(crew.getAsJsonArray("requirements"), wanted) && distance <= maxDistance) {
                JsonObject info = crew.deepCopy();
                info.addProperty("distance", distance);
                info.addProperty("is_straight_distance", true);
                result.add(info);
            }
        }
        result.sort(Comparator.comparingDouble(c -> num(c, "distance")));
        return result;
    }

    private static boolean hasAll(JsonArray have, JsonArray wanted) {
        for (JsonElement element : wanted) {
            if (!have.contains(element)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject optimalCrews(Req req) {
        client(req);
        JsonObject body = req.body;
        Order except = null;
        if (!body.has("addresses")) {
            except = order(req, str(body, "order_id"));
            body = except.mRequest;
        }
        return obj("crews_info", crewsFor(body, except));
    }

    private static boolean known(JsonObject address) {
        return num(address, "lat") != 0 || num(address, "lon") != 0;
    }

    /** Route length in km over the known points, straight lines stretched by the tariff's road factor. */
    private static double routeKm(JsonObject orderBody) {
        double km = 0;
        JsonObject last = null;
        for (JsonElement element : orderBody.getAsJsonArray("addresses")) {
            JsonObject point = element.getAsJsonObject();
            if (known(point)) {
                if (last != null) {
                    km += meters(num(last, "lat"), num(last, "lon"), num(point, "lat"), num(point, "lon")) / 1000;
                }
                last = point;
            }
        }
        return km * num(data("tariff.json").getAsJsonObject(), "road_factor");
    }

    private static double cost(JsonObject orderBody) {
        if (!orderBody.has("addresses")) {
            throw new ApiError(8, "addresses");
        }
        JsonObject tariff = data("tariff.json").getAsJsonObject();
        int points = 0;
        for (JsonElement address : orderBody.getAsJsonArray("addresses")) {
            points += known(address.getAsJsonObject()) ? 1 : 0;
        }
        double cost = num(tariff, "base") + num(tariff, "per_km") * routeKm(orderBody) + num(tariff, "per_stop") * Math.max(0, points - 2);
        JsonObject factors = tariff.getAsJsonObject("group_factor");
        double factor = factors.has(str(orderBody, "crew_group")) ? num(factors, str(orderBody, "crew_group")) : 1;
        return round2(Math.max(num(tariff, "min"), cost) * factor);
    }

    /** The bill of a completed ride: cost from the route, bonus as the client asked and may, the rest in cash or cashless. */
    private static JsonObject bill(Order order) {
        double sum = cost(order.mRequest);
        double km = routeKm(order.mRequest);
        JsonObject info = order.mClient.mInfo;
        double bonus = 0;
        if (bool(order.mRequest, "client_use_bonus") && bool(info, "can_use_bonus")) {
            bonus = Math.min(sum, num(info, "bonus_balance"));
            if (bool(info, "use_max_bonus_sum")) {
                bonus = Math.min(bonus, num(info, "max_bonus_sum"));
            }
        }
        boolean cashless = bool(order.mRequest, "cashless");
        JsonObject bill = emptyBill(order);
        bill.addProperty("sum", sum);
        bill.addProperty("bonus_sum", round2(bonus));
        bill.addProperty(cashless ? "cashless_sum" : "cash_sum", round2(sum - bonus));
        bill.addProperty("trip_distance", round2(km));
        bill.addProperty("trip_time", Math.round(km / num(data("tariff.json").getAsJsonObject(), "avg_speed_kmh") * 3600));
        return bill;
    }

    private static JsonObject options() {
        return data("options.json").getAsJsonObject();
    }

    // ---- addresses ----

    private static JsonObject address(String kind, String city, String street, String house, String point, double lat, double lon) {
        return obj("kind", kind, "city", city, "street", street, "house", house, "point", point, "lat", lat, "lon", lon);
    }

    /** Streets and points whose name (with city) holds every word of the text; houses of a named street by prefix. */
    private JsonObject addressesLike(Req req) {
        JsonObject base = data("addresses.json").getAsJsonObject();
        List<JsonObject> result = new ArrayList<>();
        String text = req.q("street").trim();
        String city = req.q("city").trim();
        if (req.q("get_houses").equals("true")) {
            for (JsonElement s : base.getAsJsonArray("streets")) {
                JsonObject street = s.getAsJsonObject();
                if (str(street, "name").equalsIgnoreCase(text) && (city.isEmpty() || str(street, "city").equalsIgnoreCase(city))) {
                    for (JsonElement h : street.getAsJsonArray("houses")) {
                        JsonObject house = h.getAsJsonObject();
                        if (str(house, "name").toLowerCase(Locale.ROOT).startsWith(req.q("house").trim().toLowerCase(Locale.ROOT))) {
                            result.add(address("house", str(street, "city"), str(street, "name"), str(house, "name"), "",
                                    num(house, "lat"), num(house, "lon")));
                        }
                    }
                }
            }
        }
        List<String> words = Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> w.length() >= 2 && w.chars().anyMatch(Character::isLetter)).toList();
        if (!words.isEmpty()) {
            if (req.q("get_streets").equals("true")) {
                for (JsonElement s : base.getAsJsonArray("streets")) {
                    JsonObject street = s.getAsJsonObject();
                    JsonObject first = street.getAsJsonArray("houses").get(0).getAsJsonObject();
                    if (matches(street, words)) {
                        result.add(address("street", str(street, "city"), str(street, "name"), "", "", num(first, "lat"), num(first, "lon")));
                    }
                }
            }
            if (req.q("get_points").equals("true")) {
                for (JsonElement p : base.getAsJsonArray("points")) {
                    JsonObject point = p.getAsJsonObject();
                    if (matches(point, words)) {
                        result.add(address("point", str(point, "city"), "", "", str(point, "name"), num(point, "lat"), num(point, "lon")));
                    }
                }
            }
        }
        if (result.isEmpty()) {
            throw new ApiError(108, null);
        }
        int max = req.q("max_addresses_count").matches("\\d+") ? Integer.parseInt(req.q("max_addresses_count")) : 100;
        return obj("addresses", firstN(result, max));
    }

    private static boolean matches(JsonObject named, List<String> words) {
        String haystack = (str(named, "name") + " " + str(named, "city")).toLowerCase(Locale.ROOT);
        return words.stream().allMatch(haystack::contains);
    }

    /** The house or point nearest to the point, if it lies within the radius (metres). */
    private JsonObject addressesInRadius(JsonObject body) {
        JsonObject base = data("addresses.json").getAsJsonObject();
        double lat = num(body, "lat");
        double lon = num(body, "lon");
        JsonObject best = null;
        double bestDistance = Math.max(1, num(body, "radius"));
        for (JsonElement s : base.getAsJsonArray("streets")) {
            JsonObject street = s.getAsJsonObject();
            for (JsonElement h : street.getAsJsonArray("houses")) {
                JsonObject house = h.getAsJsonObject();
                double d = meters(lat, lon, num(house, "lat"), num(house, "lon"));
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = address("house", str(street, "city"), str(street, "name"), str(house, "name"), "", num(house, "lat"), num(house, "lon"));
                }
            }
        }
        for (JsonElement p : base.getAsJsonArray("points")) {
            JsonObject point = p.getAsJsonObject();
            double d = meters(lat, lon, num(point, "lat"), num(point, "lon"));
            if (d <= bestDistance) {
                bestDistance = d;
                best = address("point", str(point, "city"), "", "", str(point, "name"), num(point, "lat"), num(point, "lon"));
            }
        }
        if (best == null) {
            throw new ApiError(108, null);
        }
        return obj("addresses", List.of(best));
    }

    // ---- control: the dispatcher's side ----

    /** Moves an order to a state, as a dispatcher and driver would; see StubControl.moveOrder. */
    JsonElement move(JsonObject body) {
        Order order = mOrders.get((int) num(body, "order_id"));
        if (order == null) {
            throw new NoSuchElementException("no order " + str(body, "order_id"));
        }
        String state = str(body, "state");
        JsonObject from = addresses(order).get(0).getAsJsonObject();
        switch (state) {
            case "waiting_confirm", "crew_assigned", "crew_at_place", "client_inside" -> {
                if (body.has("crew_id")) {
                    order.mCrew = freeCrewOrFail((int) num(body, "crew_id"), order);
                } else if (order.mCrew == null) {
                    List<JsonObject> crews = crewsFor(order.mRequest, order);
                    if (crews.isEmpty()) {
                        throw new IllegalStateException("no free crew for order " + order.mId);
                    }
                    order.mCrew = freeCrewOrFail((int) num(crews.get(0), "crew_id"), order);
                }
                if (state.equals("crew_at_place") || state.equals("client_inside")) {
                    order.mCrew.add("lat", from.get("lat"));
                    order.mCrew.add("lon", from.get("lon"));
                }
            }
            case "driver_refused" -> order.mCrew = null;
            case "calc_completed", "finished" -> {
                if (order.mBill == null || body.has("bill")) {
                    order.mBill = bill(order);
                    if (body.has("bill")) {
                        JsonObject given = body.getAsJsonObject("bill");
                        given.entrySet().forEach(e -> order.mBill.add(e.getKey(), e.getValue()));
                        if (given.has("sum") && !given.has("cash_sum") && !given.has("cashless_sum")) {
                            order.mBill.addProperty(bool(order.mBill, "cashless") ? "cashless_sum" : "cash_sum",
                                    round2(num(order.mBill, "sum") - num(order.mBill, "bonus_sum")));
                        }
                    }
                }
                if (state.equals("finished")) {
                    JsonObject info = order.mClient.mInfo;
                    info.addProperty("bonus_balance", round2(num(info, "bonus_balance") - num(order.mBill, "bonus_sum")));
                }
            }
            case "aborted" -> order.mAbortReason = body.has("abort_reason") ? str(body, "abort_reason") : "Cancelled by the dispatcher";
            case "new" -> order.mCrew = null;
            default -> throw new IllegalArgumentException("unknown state " + state);
        }
        if (order.mCrew != null && body.has("lat") && body.has("lon")) {
            order.mCrew.add("lat", body.get("lat"));
            order.mCrew.add("lon", body.get("lon"));
        }
        order.mState = state;
        return orderJson(order);
    }

    private JsonObject freeCrewOrFail(int crewId, Order order) {
        try {
            return freeCrew(crewId, order);
        } catch (ApiError e) {
            throw new IllegalStateException("crew " + crewId + (e.mCode == 106 ? " does not exist" : " is busy"));
        }
    }

    JsonElement orders() {
        JsonArray result = new JsonArray();
        mOrders.values().forEach(o -> {
            JsonObject json = orderJson(o);
            json.addProperty("phone", o.mClient.mPhone);
            json.addProperty("auth_token", o.mClient.mToken);
            result.add(json);
        });
        return obj("orders", result, "languages", GSON.toJsonTree(mLanguages));
    }
}
