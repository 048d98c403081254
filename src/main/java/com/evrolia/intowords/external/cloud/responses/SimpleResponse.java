/*
 * Reply with only a result code and message. Its static helper turns a raw reply body into an
 * error code: the body is parsed with Gson, a missing body or a top-level fault object maps to
 * ExternalService.ERROR_MALFORMED_REPLY, and the server's session-error code maps to
 * ExternalService.ERROR_SESSION.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.external.cloud.WebPredictionService;

public class SimpleResponse extends BaseResponse {
    public SimpleResponseResult result;

    @Override
    public String getResultMessage() {
        return result.method_result.res_msg;
    }

    @Override
    public int getResultCode() {
        int retCode;
        // A reply with no result or no method_result makes this read throw; that case is caught,
        // its trace is printed, and 0 is returned.
        try {
            retCode = result.method_result.res_code;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            // If this happen the request was probably not successful!
            retCode = 0;
        }
        return retCode;
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Parsing happens only when the incoming errorCode is 0; any other value is returned
     * unchanged. A null response parses to null, so the short-circuit skips trim, and any result
     * code other than the session error leaves 0 in place.
     */
    public static int getResponseErrorCode(int errorCode, String response) {
        if (errorCode == 0) {
            SimpleResponse resp = new Gson().fromJson(response, SimpleResponse.class);
            if (resp == null || response.trim().startsWith("{\"fault\"")) {
                // not correct response
                errorCode = ExternalService.ERROR_MALFORMED_REPLY;
            } else {
                int code = resp.getResultCode();
                if (code == WebPredictionService.SERVER_SESSION_ERROR) {
                    errorCode = ExternalService.ERROR_SESSION;
                }
            }
        }
        return errorCode;
    }

    public class SimpleResponseResult {
        public MethodResult method_result;
    }
}
