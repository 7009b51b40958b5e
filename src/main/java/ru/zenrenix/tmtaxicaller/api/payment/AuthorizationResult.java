/*
 * Parses a card authorization response. A data.type of "cards" means the card is already added,
 * while "authorizations" carries a confirmation type and, for web_form, a path to open.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import com.google.gson.JsonObject;

public class AuthorizationResult {

    private String id;
    private String type;
    private String authorizationPath;
    private String authorizationType;

    public AuthorizationResult(JsonObject jsonObject) {
        initWithJson(jsonObject);
    }

    /**
     * Expects a data object with id and type. Attributes are read only for type authorizations,
     * and authorization_path only when confirmation is web_form; in the other cases
     * authorizationType and authorizationPath stay null.
     */
    public void initWithJson(JsonObject jsonObject) {
        JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
        id = dataObject.get("id").getAsString();
        type = dataObject.get("type").getAsString();
        if (type.equals("authorizations")) {
            JsonObject attributesObject = dataObject.get("attributes").getAsJsonObject();
            authorizationType = attributesObject.get("confirmation").getAsString();
            if (authorizationType.equals("web_form")) {
                authorizationPath = attributesObject.get("authorization_path").getAsString();
            }
        }
    }

    public boolean isFinished() {
        return type.equals("cards");
    }

    /**
     * Valid only while authorization is still required; on a cards result it throws
     * IllegalStateException.
     */
    public boolean isWebAuthorization() {
        if (isAuthorizationRequired()) {
            return authorizationType.equals("web_form");
        } else {
            throw new IllegalStateException("Result is not authorization");
        }
    }

    public boolean isAmountAuthorization() {
        if (isAuthorizationRequired()) {
            return authorizationType.equals("amount");
        } else {
            throw new IllegalStateException("Result is not authorization");
        }
    }

    public boolean isAuthorizationRequired() {
        return !isFinished();
    }

    /**
     * Throws unless the result needs authorization and its confirmation is web_form. On a cards
     * result, isWebAuthorization throws first.
     */
    public String getAuthorizationPath() {
        if (isWebAuthorization()) {
            return authorizationPath;
        } else {
            throw new IllegalStateException("Authorization type is not web_form");
        }
    }

    public String getAuthorizationType() {
        return authorizationType;
    }

    public String getId() {
        return id;
    }
}
