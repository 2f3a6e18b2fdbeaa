package com.talretor.securebrowser.eventbus_pojo;

/**
 * EventBus message about the social sign-in of the account screen: "success", "error" or
 * "signOut".
 */
public class GoogleSignInSuccessEvent {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String SIGN_OUT = "signOut";

    private final String message;

    public GoogleSignInSuccessEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
