/*
 * Contract for turning a JSON server response into error data.
 */
package com.calrozo.serverlogic;

import org.json.JSONException;
import org.json.JSONObject;

public interface ErrorParser {
    void parseServerResponse (JSONObject jsonResponse, ServerErrorData serverErrorData) throws JSONException;
}
