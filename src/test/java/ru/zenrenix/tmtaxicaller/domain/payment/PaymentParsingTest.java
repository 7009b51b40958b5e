/*
 * Checks that PaymentResult and Card read the payment gate's JSON replies. payment builds one
 * reply around a chosen status, with an optional meta block appended after data, and json parses
 * it into the object the parsers take. The meta block's confirmation fields are read for the
 * waiting_confirm status and stay null for a failed one. Card attributes absent from the reply
 * come back null.
 */
package ru.zenrenix.tmtaxicaller.domain.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** Parsing of the payment gate's card and payment replies. */
public class PaymentParsingTest
{
    private static JsonObject json(String text)
    {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static String payment(String status, String meta)
    {
        // meta is raw JSON text placed after the data object, so it must either be empty or start
        // with a comma; note the commission arrives under the key comission.
        return "{\"data\":{\"id\":\"p1\",\"attributes\":{\"amount\":\"150.00\",\"card_id\":\"c1\","
                + "\"comission\":\"3.00\",\"currency\":\"RUB\",\"description\":null,\"order_id\":\"42\","
                + "\"status\":\"" + status + "\",\"failed_reason\":null,\"created\":\"t0\",\"finished\":null}}"
                + meta + "}";
    }

    @Test
    public void waitingConfirmationReadsMeta()
    {
        PaymentResult result = PaymentResult.parseFromJson(json(payment("waiting_confirm",
                ",\"meta\":{\"confirmation\":\"web_form\",\"confirmation_path\":\"https://gate/confirm\"}")));
        assertTrue(result.isWaitingConfirmation());
        assertEquals(PaymentResult.CONFIRMATION_WEB, result.getConfirmation());
        assertEquals("https://gate/confirm", result.getConfirmationPath());
        assertEquals("3.00", result.getCommission());
        assertNull(result.getDescription());
    }

    @Test
    public void otherStatesIgnoreMeta()
    {
        // A failed payment with no meta block at all must still parse, with the confirmation left
        // null.
        PaymentResult result = PaymentResult.parseFromJson(json(payment("failed", "")));
        assertTrue(result.isFailed());
        assertFalse(result.isSuccessful());
        assertNull(result.getConfirmation());
        assertEquals("42", result.getOrderId());
    }

    @Test
    public void cardNumberIsMaskedAndMissingAttributesStayUnset()
    {
        Card card = Card.createFromJson(json(
                "{\"id\":\"c7\",\"attributes\":{\"number\":\"XXXXXXXXXXXX1234\",\"authorized\":true}}"));
        assertEquals("c7", card.getId());
        // The gate's X mask characters come back as asterisks, with the last four digits kept.
        assertEquals("************1234", card.getNumber());
        assertTrue(card.isAuthorized());
        assertNull(card.getBrand());
    }
}
