package iap.util;

import org.json.JSONObject;

/**
 * The outcome of a billing operation: a response code (the billing service's, 0 being OK, or one
 * of IabHelper's negative codes) and a message that names it.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String desc = response + ":" + IabHelper.getResponseDesc(response);
        mMessage = message == null || message.trim().length() == 0
                ? desc : message + " (response: " + desc + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** {"response":N,"message":"..."} */
    public String toJsonString() {
        return "{\"response\":" + mResponse + ",\"message\":" + JSONObject.quote(mMessage) + "}";
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
