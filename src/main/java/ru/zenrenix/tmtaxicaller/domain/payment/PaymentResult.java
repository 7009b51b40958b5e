/*
 * Models one payment from a JSON response that has a "data" object (an id plus "attributes") and
 * an optional "meta" object. The constructor is private, so parseFromJson is the way to build one.
 * It copies each attribute as a string, turning JSON null into Java null, and reads the
 * confirmation fields from "meta" only when the status is waiting_confirm. The status stays
 * private and is exposed through four boolean checks, one per known status string. A status
 * matching none of them makes all four return false.
 */
package ru.zenrenix.tmtaxicaller.domain.payment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PaymentResult
{
    /**
     * Confirmation kinds that callers can compare getConfirmation() with. Parsing stores the raw
     * string without checking it against these.
     */
    public static final String CONFIRMATION_WEB = "web_form";
    public static final String CONFIRMATION_AMOUNT = "amount";

    /**
     * Raw status strings. The is* checks compare the stored status with them using exact,
     * case-sensitive equals.
     */
    private static final String FAILED_STATUS = "failed";
    private static final String SUCCESS_STATUS = "success";
    private static final String PENDING_STATUS = "pending";
    private static final String WAITING_CONFIRM_STATUS = "waiting_confirm";

    private String id;
    private String cardId;
    private String amount;
    private String commission;
    private String currency;
    private String description;
    private String orderId;
    private String status;
    private String failedReason;
    private String created;
    private String finished;
    private String confirmation;
    private String confirmationPath;

    /**
     * Private, so instances come from parseFromJson.
     */
    private PaymentResult() { }

    public String getId()
    {
        return id;
    }

    public void setId(String value)
    {
        id = value;
    }

    public String getCardId()
    {
        return cardId;
    }

    private void setCardId(String value)
    {
        cardId = value;
    }

    public String getAmount()
    {
        return amount;
    }

    private void setAmount(String value)
    {
        amount = value;
    }

    public String getCommission()
    {
        return commission;
    }

    private void setCommission(String value)
    {
        commission = value;
    }

    public String getCurrency()
    {
        return currency;
    }

    private void setCurrency(String value)
    {
        currency = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String value)
    {
        orderId = value;
    }

    private String getStatus()
    {
        return status;
    }

    private void setStatus(String value)
    {
        status = value;
    }

    public String getFailedReason()
    {
        return failedReason;
    }

    private void setFailedReason(String value)
    {
        failedReason = value;
    }

    public String getCreated()
    {
        return created;
    }

    private void setCreated(String value)
    {
        created = value;
    }

    public String getFinished()
    {
        return finished;
    }

    private void setFinished(String value)
    {
        finished = value;
    }

    public String getConfirmation()
    {
        return confirmation;
    }

    private void setConfirmation(String value)
    {
        confirmation = value;
    }

    public String getConfirmationPath()
    {
        return confirmationPath;
    }

    private void setConfirmationPath(String value)
    {
        confirmationPath = value;
    }

    /**
     * Each key read here must be present. get returns null for a missing key, and the isJsonNull
     * call on it would then throw. A key present with JSON null becomes a null field instead.
     * "data" and "attributes" must be JSON objects.
     */
    public static PaymentResult parseFromJson(JsonObject json)
    {
        PaymentResult paymentResult = new PaymentResult();

        JsonObject data = json.getAsJsonObject("data");

        JsonElement id = data.get("id");
        // Only id, description and orderId have public setters, so only they can be changed after
        // parsing.
        paymentResult.setId(id.isJsonNull() ? null : id.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        JsonElement amount = attributes.get("amount");
        paymentResult.setAmount(amount.isJsonNull() ? null : amount.getAsString());

        JsonElement cardId = attributes.get("card_id");
        paymentResult.setCardId(cardId.isJsonNull() ? null : cardId.getAsString());

        JsonElement commission = attributes.get("comission");
        paymentResult.setCommission(commission.isJsonNull() ? null : commission.getAsString());

        JsonElement currency = attributes.get("currency");
        paymentResult.setCurrency(currency.isJsonNull() ? null : currency.getAsString());

        JsonElement description = attributes.get("description");
        paymentResult.setDescription(description.isJsonNull() ? null : description.getAsString());

        JsonElement orderId = attributes.get("order_id");
        paymentResult.setOrderId(orderId.isJsonNull() ? null : orderId.getAsString());

        JsonElement status = attributes.get("status");
        // Kept in a local because the "meta" branch below depends on it.
        String statusStr = status.isJsonNull() ? null : status.getAsString();
        paymentResult.setStatus(statusStr);

        JsonElement failedReason = attributes.get("failed_reason");
        paymentResult.setFailedReason(failedReason.isJsonNull() ? null : failedReason.getAsString());

        JsonElement created = attributes.get("created");
        paymentResult.setCreated(created.isJsonNull() ? null : created.getAsString());

        JsonElement finished = attributes.get("finished");
        paymentResult.setFinished(finished.isJsonNull() ? null : finished.getAsString());

        // "meta" is read only for waiting_confirm. In that case "meta", "confirmation" and
        // "confirmation_path" must all be present. For any other status, e.g. "pending",
        // confirmation and confirmationPath stay null even if "meta" carries values.
        if (statusStr != null && statusStr.equals(WAITING_CONFIRM_STATUS)) {
            JsonObject meta = json.getAsJsonObject("meta");
            JsonElement confirmation = meta.get("confirmation");
            paymentResult.setConfirmation(confirmation.isJsonNull() ? null : confirmation.getAsString());

            JsonElement confirmationPath = meta.get("confirmation_path");
            paymentResult.setConfirmationPath(confirmationPath.isJsonNull() ? null : confirmationPath.getAsString());
        }

        return paymentResult;
    }

    /**
     * Each status check calls equals on the stored status, so it needs a status parsed from a
     * non-null "status" value.
     */
    public boolean isWaitingConfirmation()
    {
        return getStatus().equals(WAITING_CONFIRM_STATUS);
    }

    public boolean isSuccessful()
    {
        // Only the exact string "success" counts, so any other casing returns false.
        return getStatus().equals(SUCCESS_STATUS);
    }

    public boolean isPending()
    {
        return getStatus().equals(PENDING_STATUS);
    }

    public boolean isFailed()
    {
        return getStatus().equals(FAILED_STATUS);
    }
}
