/*
 * Turns the error object of a user-API JSON reply into the fields of a ServerScriptV1ErrorData. It
 * flags the error, copies the server's message, details and code, and maps the code to a readable
 * display message. Codes are powers of two held as strings and matched exactly by a string switch,
 * and any other value gets a generic unknown-code message. A reply without an error key leaves the
 * error data untouched.
 */
package com.calrozo.serverlogic.SelleBex24.UserApiServerLogic;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.ErrorParser;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parser keeps no instance state, so a single instance can serve every response of a worker.
 */
public class UserApiV1ErrorParser implements ErrorParser {
    //Error codes:
    private static final String ERROR_CODE_USER_ACCOUNT_NO_USER_ID = "2";//required parameter userId not passed
    private static final String ERROR_CODE_USER_ACCOUNT_INVALID_HASH = "4";//invalid hash
    private static final String ERROR_CODE_USER_ACCOUNT_NO_USER_DATA = "8";//user not found on the server
    private static final String ERROR_CODE_USER_ACCOUNT_NOT_ENOUGH_COINS = "16";//not enough coins
    private static final String ERROR_CODE_USER_ACCOUNT_NOT_ALLOWED_ACTION = "32";//wrong action
    private static final String ERROR_CODE_USER_ACCOUNT_PRESET_ALREADY_PURCHASED = "64";//preset already purchased
    private static final String ERROR_CODE_USER_ACCOUNT_PROMO_CODE_DOESNT_EXIST = "128";//wrong promocode
    private static final String ERROR_CODE_USER_ACCOUNT_PROMO_CODE_WAS_USED_BY_USER = "256";//promocode already used by user
    private static final String ERROR_CODE_USER_ACCOUNT_PROMO_CODE_IS_FULLY_USED = "512";//promocode already fully used
    private static final String ERROR_CODE_USER_ACCOUNT_WRONG_SCRIPT_VERSION = "1024";//wrong script version
    private static final String ERROR_CODE_USER_ACCOUNT_REQUIRED_PARAMETERS_MISSED = "2048";//one of the required parameters were missed
    private static final String ERROR_CODE_USER_ACCOUNT_FIREBASE_SYNCED = "4096";//firebase account already synced
    private static final String ERROR_CODE_USER_ACCOUNT_OLD_ACCOUNT_SYNCED = "8192";//old user account already synced
    private static final String ERROR_CODE_USER_ACCOUNT_WRONG_PARAMETER_VALUE = "16384";//wrong parameter passed
    private static final String ERROR_CODE_USER_ACCOUNT_NO_USER_DATA_OLD_ACCOUNT = "32768";//old account with provided id not found
    private static final String ERROR_CODE_USER_ACCOUNT_WRONG_PRESET_ID = "65536";//wrong paid preset id to purchase
    private static final String ERROR_CODE_USER_ACCOUNT_TOO_LONG_STRING = "131072";//string is too long
    private static final String ERROR_CODE_USER_ACCOUNT_IMAGE_NOT_PASSED = "262144";//image not passed
    private static final String ERROR_CODE_USER_ACCOUNT_WRONG_IMAGE_EXTENSION = "524288";//bad extension for image file
    private static final String ERROR_CODE_USER_ACCOUNT_TOO_BIG_IMAGE_SIZE = "1048576";//image file is too big (in bytes)
    private static final String ERROR_CODE_USER_ACCOUNT_IMAGE_FILE_NOT_VALID = "2097152";//image file not valid
    private static final String ERROR_CODE_USER_ACCOUNT_UPLOAD_IMAGE_FAILED = "4194304";//upload image failed
    /**
     * New codes need both a constant here and a matching case below; a constant alone still falls
     * to the unknown-code branch.
     */
    private static final String ERROR_CODE_USER_ACCOUNT_TOO_BIG_WIDTH_OR_HEIGHT = "8388608";//image width or height too big

    @Override
    public void parseServerResponse(JSONObject jsonObject, ServerErrorData serverErrorData) throws JSONException {
        // Precondition: serverErrorData must be a ServerScriptV1ErrorData, or this cast throws
        // ClassCastException before the reply is looked at.
        ServerScriptV1ErrorData errorData = (ServerScriptV1ErrorData) serverErrorData;
        // Only the presence of the error key matters. hasError is set before anything inside the
        // key is read, so it stays set even if reading the error object then throws.
        if (jsonObject.has("error")) {
            // The whole reply is logged before parsing, so the raw error remains visible even if
            // parsing fails.
            MiscUtils.log("[FEED] Server returned error: " + jsonObject, true);
            errorData.hasError = true;

            // If error is not a JSON object, this throws JSONException, which is passed on to the
            // caller.
            JSONObject errorObj = jsonObject.getJSONObject("error");

            // message and details are optional, and when they are absent their fields keep their
            // earlier values.
            if (errorObj.has("message")) {
                errorData.serverErrorMessage = errorObj.getString("message");
            }
            if (errorObj.has("details")) {
                errorData.serverErrorDetails = errorObj.getString("details");
            }
            // Without a code, no display message is set here, so displayErrorMessage keeps
            // whatever value it had, and that value is what gets logged below.
            if (errorObj.has("code")) {
                errorData.serverErrorCode = errorObj.getString("code");

                // Each known code appends itself to a fixed text. For example, code "8" yields
                // "user not found on the server 8", and code "1024" yields "wrong script version
                // 1024".
                switch (errorData.serverErrorCode) {
                    case ERROR_CODE_USER_ACCOUNT_NO_USER_ID:
                        errorData.displayErrorMessage = "required parameter userId not passed " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_INVALID_HASH:
                        errorData.displayErrorMessage = "invalid hash " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_NO_USER_DATA:
                        errorData.displayErrorMessage = "user not found on the server " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_NOT_ENOUGH_COINS:
                        errorData.displayErrorMessage = "not enough coins " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_NOT_ALLOWED_ACTION:
                        errorData.displayErrorMessage = "wrong action " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_PRESET_ALREADY_PURCHASED:
                        errorData.displayErrorMessage = "preset already purchased " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_PROMO_CODE_DOESNT_EXIST:
                        errorData.displayErrorMessage = "wrong promocode " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_PROMO_CODE_WAS_USED_BY_USER:
                        errorData.displayErrorMessage = "promocode already used by user " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_PROMO_CODE_IS_FULLY_USED:
                        errorData.displayErrorMessage = "promocode already fully used " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_WRONG_SCRIPT_VERSION:
                        errorData.displayErrorMessage = "wrong script version " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_REQUIRED_PARAMETERS_MISSED:
                        errorData.displayErrorMessage = "required parameters missing " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_FIREBASE_SYNCED:
                        errorData.displayErrorMessage = "firebase account already synced " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_OLD_ACCOUNT_SYNCED:
                        errorData.displayErrorMessage = "old user account already synced " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_WRONG_PARAMETER_VALUE:
                        errorData.displayErrorMessage = "wrong parameter passed " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_NO_USER_DATA_OLD_ACCOUNT:
                        errorData.displayErrorMessage = "old user account not found " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_WRONG_PRESET_ID:
                        errorData.displayErrorMessage = "wrong paid preset id to purchase " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_TOO_LONG_STRING:
                        errorData.displayErrorMessage = "string is too long " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_IMAGE_NOT_PASSED:
                        errorData.displayErrorMessage = "image not passed " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_WRONG_IMAGE_EXTENSION:
                        errorData.displayErrorMessage = "wrong image extension " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_TOO_BIG_IMAGE_SIZE:
                        errorData.displayErrorMessage = "image file is too big (in bytes)" + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_IMAGE_FILE_NOT_VALID:
                        errorData.displayErrorMessage = "image file not valid " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_UPLOAD_IMAGE_FAILED:
                        errorData.displayErrorMessage = "upload image failed " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_TOO_BIG_WIDTH_OR_HEIGHT:
                        errorData.displayErrorMessage = "image width or height too big " + errorData.serverErrorCode;
                        break;

                    // Unknown codes, including combined flags or differently formatted numbers
                    // such as "08", still get a message that carries the raw code, so the log
                    // shows what the server sent.
                    default:
                        errorData.displayErrorMessage = "unknown error code " + errorData.serverErrorCode;
                        break;
                }
            }

            // This is logged for every reply that has an error key, whether or not a code was
            // present.
            MiscUtils.log("[FeedApiErrorParser] " + errorData.displayErrorMessage, true);
        }
    }
}
