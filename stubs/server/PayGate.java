// Stands in for the payment gate (R.string.paymentServer; the paths of api/payment/PaymentGateService):
// card authorization, the card list, order payments and the agreement. It answers unpaid unless a test approves.
package stubs.server;

import static stubs.server.StubServer.data;
import static stubs.server.StubServer.num;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.round2;
import static stubs.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

/**
 * The payment gate in JSON:API style. By default card authorizations are declined (402), so the card
 * list stays empty, and payments end "failed". After {@link #set} with approve=true, cards are
 * authorized (at once, or after an amount or web-form confirmation) and payments succeed.
 */
final class PayGate {

    /** A card authorization waiting for its confirmation. */
    private record Authorization(String owner, String taxiId, String number) {
    }

    /** An order payment; attributes hold every key PaymentResult reads. */
    private record Payment(String id, String owner, String confirmation, JsonObject attributes) {
    }

    private boolean mApprove;
    private String mConfirmation;
    private int mNextId;
    private final Map<String, JsonObject> mCards = new LinkedHashMap<>();
    private final Map<String, String> mCardOwners = new LinkedHashMap<>();
    private final Map<String, Authorization> mAuthorizations = new LinkedHashMap<>();
    private final Map<String, Payment> mPayments = new LinkedHashMap<>();

    PayGate() {
        reset();
    }

    void reset() {
        mApprove = false;
        mConfirmation = "none";
        mNextId = 1;
        mCards.clear();
        mCardOwners.clear();
        mAuthorizations.clear();
        mPayments.clear();
    }

    /** Control: {"approve": bool, "confirmation": "none" | "amount" | "web_form"}. */
    JsonElement set(JsonObject body) {
        mApprove = StubServer.bool(body, "approve");
        mConfirmation = body.has("confirmation") ? str(body, "confirmation") : "none";
        return state();
    }

    JsonElement state() {
        JsonArray payments = new JsonArray();
        mPayments.values().forEach(p -> payments.add(result(p, "")));
        return obj("approve", mApprove, "confirmation", mConfirmation, "hold_amount", holdAmount(),
                "cards", mCards.values(), "card_owners", mCardOwners, "payments", payments);
    }

    Reply handle(Req req) {
        String path = req.path.replaceAll("^/+|/+$", "");
        String[] s = path.split("/");
        String owner = req.header("X-Access-Token");
        String base = "https://" + req.header("Host") + "/";
        String call = req.method + " " + path.replaceAll("^(authorization|cards|payments/order|payments)/[^/]+", "$1/{id}");
        return switch (call) {
            case "POST authorization" -> authorize(req.body, base);
            case "POST authorization/{id}/finish/code" -> finishWithCode(s[1], req.body);
            case "POST authorization/{id}/finish/web", "GET authorization/{id}/form" -> finish(s[1], req.method.equals("GET"));
            case "GET cards" -> cards(owner, req.q("taxi_id"));
            case "DELETE cards/{id}" -> deleteCard(owner, s[1]);
            case "POST cards/{id}/payments/order" -> pay(owner, s[1], req.body, false, base);
            case "POST cards/{id}/payments/order/check" -> pay(owner, s[1], req.body, true, base);
            case "GET payments/order/{id}" -> payment(owner, s[2], base);
            case "POST payments/order/{id}/confirm" -> confirm(s[2], str(req.body.getAsJsonObject("meta"), "confirm_code"), base);
            case "GET payments/order/{id}/form" -> confirm(s[2], null, base);
            case "DELETE payments/{id}" -> discard(owner, s[1]);
            case "GET settings/agreement" -> Reply.json(200, obj("meta", obj("text", str(settings(), "agreement"))));
            default -> error(404, "Not found", req.method + " " + req.path);
        };
    }

    private static JsonObject settings() {
        return data("paygate.json").getAsJsonObject();
    }

    private static String holdAmount() {
        return str(settings(), "hold_amount");
    }

    private static Reply error(int status, String title, String detail) {
        return Reply.json(status, obj("errors", List.of(obj("status", status, "title", title, "detail", detail))));
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject data = body.getAsJsonObject("data");
        return data == null || !data.has("attributes") ? new JsonObject() : data.getAsJsonObject("attributes");
    }

    // ---- cards ----

    private Reply authorize(JsonObject body, String base) {
        JsonObject a = attributes(body);
        if (!mApprove) {
            return error(402, "Card declined", "The bank declined the card authorization");
        }
        String number = str(a, "card_number").replaceAll("\\D", "");
        boolean web = number.isEmpty();
        if (!web && !luhn(number)) {
            return error(422, "Invalid card number", "The card number fails its check digit");
        }
        String id = "auth-" + mNextId++;
        mAuthorizations.put(id, new Authorization(str(a, "owner_id"), str(a, "taxi_id"), web ? "4111111111111111" : number));
        String confirmation = web ? "web_form" : mConfirmation;
        if (confirmation.equals("none")) {
            return finish(id, false);
        }
        JsonObject attributes = obj("confirmation", confirmation);
        if (confirmation.equals("web_form")) {
            attributes.addProperty("authorization_path", base + "authorization/" + id + "/form");
        }
        return Reply.json(201, obj("data", obj("type", "authorizations", "id", id, "attributes", attributes)));
    }

    private Reply finishWithCode(String id, JsonObject body) {
        if (mAuthorizations.containsKey(id) && Math.abs(num(attributes(body), "confirm_code") - Double.parseDouble(holdAmount())) > 0.001) {
            return error(422, "Wrong amount", "The amount does not match the amount held on the card");
        }
        return finish(id, false);
    }

    /** Adds the authorized card; GET .../form is the bank's page, which the web-form authorization opens. */
    private Reply finish(String id, boolean page) {
        Authorization auth = mAuthorizations.remove(id);
        if (auth == null) {
            return error(404, "Authorization not found", id);
        }
        String number = auth.number();
        String brand = number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MasterCard" : number.startsWith("2") ? "MIR" : "CARD";
        String cardId = "card-" + mNextId++;
        JsonObject card = obj("type", "cards", "id", cardId, "attributes", obj("number",
                number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4),
                "brand", brand, "authorized", true, "payment_system", "paymaster", "taxi_id", auth.taxiId()));
        mCards.put(cardId, card);
        mCardOwners.put(cardId, auth.owner());
        if (page) {
            return new Reply(200, "<html><body><p>Card authorized. You may close this page.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        return Reply.json(201, obj("data", card));
    }

    private Reply cards(String owner, String taxiId) {
        JsonArray result = new JsonArray();
        mCards.forEach((id, card) -> {
            if (mCardOwners.get(id).equals(owner) && (taxiId.isEmpty() || taxiId.equals(str(card.getAsJsonObject("attributes"), "taxi_id")))) {
                result.add(card);
            }
        });
        return Reply.json(200, obj("data", result));
    }

    private Reply deleteCard(String owner, String cardId) {
        if (!owner.equals(mCardOwners.get(cardId))) {
            return error(404, "Card not found", cardId);
        }
        mCards.remove(cardId);
        mCardOwners.remove(cardId);
        return Reply.json(200, obj("meta", new JsonObject()));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    // ---- payments ----

    /** Pays (or, for check, prices) an order with a card of the owner; declined unless approved. */
    private Reply pay(String owner, String cardId, JsonObject body, boolean check, String base) {
        if (!owner.equals(mCardOwners.get(cardId))) {
            return error(404, "Card not found", cardId);
        }
        JsonObject a = attributes(body);
        double amount = num(a, "amount");
        double commission = round2(amount * num(data("options.json").getAsJsonObject(), "payment_comission_percent") / 100);
        String now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        boolean failed = !mApprove && !check;
        JsonObject attributes = obj("amount", str(a, "amount"), "card_id", cardId, "comission", String.valueOf(commission),
                "currency", str(a, "currency"), "description", str(a, "description"), "order_id", str(a, "order_id"),
                "status", failed ? "failed" : mConfirmation.equals("none") ? "pending" : "waiting_confirm",
                "failed_reason", failed ? "Payment declined by the bank" : JsonNull.INSTANCE,
                "created", now, "finished", failed ? now : JsonNull.INSTANCE);
        Payment payment = new Payment(check ? null : "pay-" + mNextId++, owner, mConfirmation, attributes);
        if (!check) {
            mPayments.put(payment.id(), payment);
        }
        return Reply.json(201, result(payment, base));
    }

    private JsonObject result(Payment payment, String base) {
        JsonObject result = obj("data", obj("type", "order_payments", "id", payment.id(), "attributes", payment.attributes()));
        if (str(payment.attributes(), "status").equals("waiting_confirm")) {
            result.add("meta", obj("confirmation", payment.confirmation(),
                    "confirmation_path", base + "payments/order/" + payment.id() + "/form"));
        }
        return result;
    }

    /** A pending payment is settled by the time it is asked for. */
    private Reply payment(String owner, String id, String base) {
        Payment payment = mPayments.get(id);
        if (payment == null || !payment.owner().equals(owner)) {
            return error(404, "Payment not found", id);
        }
        if (str(payment.attributes(), "status").equals("pending")) {
            settle(payment, "success", null);
        }
        return Reply.json(200, result(payment, base));
    }

    /** Confirms a waiting payment with the held amount as code; a null code is the bank's web form. */
    private Reply confirm(String id, String code, String base) {
        Payment payment = mPayments.get(id);
        if (payment == null) {
            return error(404, "Payment not found", id);
        }
        if (str(payment.attributes(), "status").equals("waiting_confirm")) {
            boolean ok = code == null || (code.matches("[0-9.]+") && Math.abs(Double.parseDouble(code) - Double.parseDouble(holdAmount())) < 0.001);
            settle(payment, ok ? "success" : "failed", ok ? null : "Wrong confirmation code");
        }
        if (code == null) {
            return new Reply(200, "<html><body><p>Payment confirmed.</p></body></html>".getBytes(StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
        }
        return Reply.json(200, result(payment, base));
    }

    private Reply discard(String owner, String id) {
        Payment payment = mPayments.get(id);
        if (payment == null || !payment.owner().equals(owner)) {
            return error(404, "Payment not found", id);
        }
        if (!str(payment.attributes(), "status").equals("success")) {
            settle(payment, "failed", "Discarded by the client");
        }
        return Reply.json(200, obj("meta", new JsonObject()));
    }

    private static void settle(Payment payment, String status, String reason) {
        payment.attributes().addProperty("status", status);
        payment.attributes().addProperty("failed_reason", reason);
        payment.attributes().addProperty("finished", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }
}
