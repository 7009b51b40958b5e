/*
 * Holds one payment card read from a JSON object with an "id" and an "attributes" object, and
 * masks the card number while reading it. createFromJson copies each attribute that is present and
 * runs the masking step right after the number is set, so the stored number shows '*' wherever the
 * source had 'X'.
 */
package ru.zenrenix.tmtaxicaller.domain.payment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Card
{
    private String id;
    private String number;
    private String brand;
    private boolean authorized;
    private String paymentSystem;

    public Card(String id)
    {
        this.id = id;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public void setIsAuthorized(boolean value)
    {
        this.authorized = value;
    }

    public void setPaymentSystem(String value)
    {
        this.paymentSystem = value;
    }

    public String getId()
    {
        return id;
    }

    public String getBrand()
    {
        return brand;
    }

    public boolean isAuthorized()
    {
        return authorized;
    }

    public String getNumber()
    {
        return number;
    }

    public String getPaymentSystem()
    {
        return paymentSystem;
    }

    /**
     * Needs "id" and an "attributes" object, since both are dereferenced without checks. A missing
     * attribute is skipped, which leaves number, brand and payment system null and authorized
     * false. An attribute present with JSON null is not skipped and goes to getAsString.
     */
    public static Card createFromJson(JsonObject jsonObject)
    {
        String id = jsonObject.get("id").getAsString();
        JsonObject attributes = jsonObject.get("attributes").getAsJsonObject();

        JsonElement number = attributes.get("number");
        JsonElement brand = attributes.get("brand");
        JsonElement authorized = attributes.get("authorized");
        JsonElement paymentSystem = attributes.get("payment_system");

        Card card = new Card(id);
        if (number != null) {
            card.setNumber(number.getAsString());
        }
        // Runs after setNumber so the masking sees the parsed number, e.g. "XXXX XXXX XXXX 1234"
        // is stored as "**** **** **** 1234".
        card.replaceCharactersInCardNumber();
        if (brand != null) {
            card.setBrand(brand.getAsString());
        }
        if (authorized != null) {
            card.setIsAuthorized(authorized.getAsBoolean());
        }
        if (paymentSystem != null) {
            card.setPaymentSystem(paymentSystem.getAsString());
        }

        return card;
    }

    /**
     * Does nothing when number is null, so a card without a number keeps a null number.
     */
    private void replaceCharactersInCardNumber()
    {
        if (number != null) {
            number = number.replace('X', '*');
        }
    }
}
