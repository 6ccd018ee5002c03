/*
 * Script version string and JSON key names used in version 1 server replies, including the code,
 * message and details keys of the error object.
 */
package com.calrozo.serverlogic.ServerScriptV1Logic;

public class ServerScriptV1Constants {
    public final static String SERVER_V1_SCRIPT_VERSION = "1";


    // Server API responses
    public final static String SERVER_V1_RESPONSE_DATA = "data";

    public final static String SERVER_V1_RESPONSE_ERROR = "error";
    public final static String SERVER_V1_RESPONSE_ERROR_CODE = "code";
    public final static String SERVER_V1_RESPONSE_ERROR_MESSAGE= "message";
    public final static String SERVER_V1_RESPONSE_ERROR_DETAILS= "details";
}
