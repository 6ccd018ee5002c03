/*
 * Mutable record filled in by the request, the error parser and the hash check. hasError alone
 * decides whether a task failed.
 */
package com.calrozo.serverlogic.ServerScriptV1Logic;

import com.calrozo.serverlogic.ServerErrorData;

public class ServerScriptV1ErrorData implements ServerErrorData {
    public boolean hasError;
    public int serverResponseCode;
    public String serverErrorCode;
    public String serverErrorMessage;
    public String serverErrorDetails;
    public String displayErrorMessage;
}
