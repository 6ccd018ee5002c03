/*
 * Sends one HTTP POST and returns the reply body as text, recording failures in a
 * ServerScriptV1ErrorData. The map overload builds a form body and hands it to the string
 * overload. A shared mutex guards the cancel and busy flags, which another thread may set or read
 * while the sender is blocked on the network. A cancelled request returns empty text and leaves
 * the error record as it was.
 */
package com.calrozo.serverlogic.ServerScriptV1Logic;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ServerScriptV1Request {
    private boolean mIsCancelled = false;
    // busy from creation: a worker makes a request only to send it, so a task queued before the send starts waits
    private boolean mIsBusy = true;

    private final Object mMutex = new Object();

    // Send POST with params
    public String sendPost(String urlString, Map<String, String> params, ServerScriptV1ErrorData errorData) {
        synchronized (mMutex) {
            mIsBusy = true;
        }

        StringBuilder body = new StringBuilder("");
        for (String param : params.keySet()) {
            body.append("&").append(param).append("=");
            try {
                body.append(URLEncoder.encode(params.get(param), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                synchronized (mMutex) {
                    if (mIsCancelled)
                        return "";

                    MiscUtils.log("[SERVER REQUEST] Exception while sending post request to server. Exception: " + e.getMessage(), true);
                    errorData.hasError = true;
                    errorData.displayErrorMessage = TextUtils.getErrorMessageFromException(e);
                    e.printStackTrace();

                    synchronized (mMutex) {
                        mIsBusy = false;
                    }
                }
            }
        }

        return sendPost(urlString, body.toString(), errorData);
    }

    // Send POST with POST EXACT body
    public String sendPost(String urlString, String body, ServerScriptV1ErrorData errorData) {
        synchronized (mMutex) {
            mIsBusy = true;
        }

        HttpURLConnection conn = null;
        BufferedReader in = null;
        String result;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Set request method
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Send post request
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(body);
            wr.flush();

            // Blocks until the server answers. Cancellation is checked only after this call, so a
            // cancel does not interrupt the wait.
            int responseCode = conn.getResponseCode();

            synchronized (mMutex) {
                if (mIsCancelled)
                    return "";

                errorData.serverResponseCode = responseCode;

                // The status is stored even on success, so callers can read it from errorData in
                // both cases.
                if (responseCode != 200) {
                    errorData.hasError = true;
                    MiscUtils.log("[SERVER REQUEST] Server response code is : " + responseCode, true);
                    errorData.displayErrorMessage = "Server response code is : " + responseCode;

                    mIsBusy = false;
                    return "";
                }
            }

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // The unlocked check ends the loop early. The locked check stops a line from being
            // added after a cancel that arrives between the two checks.
            while ((inputLine = in.readLine()) != null) {
                if (mIsCancelled)
                    break;

                synchronized (mMutex) {
                    if (!mIsCancelled) {
                        response.append(inputLine + "\n");
                    }
                }
            }
            result = response.toString();
        } catch (Exception e) {
            synchronized (mMutex) {
                if (mIsCancelled)
                    return "";

                MiscUtils.log("[SERVER REQUEST] Exception while sending post request to server. Exception: " + e.getMessage(), true);
                errorData.hasError = true;
                errorData.displayErrorMessage = TextUtils.getErrorMessageFromException(e);
                e.printStackTrace();

                synchronized (mMutex) {
                    mIsBusy = false;
                }
                return "";
            }
        } finally {
            // A failure while closing the reader still marks errorData as failed, so the worker
            // treats the text already read as a failed reply.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    synchronized (mMutex) {
                        if (!mIsCancelled) {
                            e.printStackTrace();
                            MiscUtils.log("[SERVER REQUEST] Exception while sending post request to server. Exception: " + e.getMessage(), true);
                            errorData.hasError = true;
                            errorData.displayErrorMessage = TextUtils.getErrorMessageFromException(e);
                            e.printStackTrace();
                            mIsBusy = false;
                        }
                    }
                }
            }
        }

        synchronized (mMutex) {
            mIsBusy = false;
        }
        return result;
    }

    /**
     * Only sets the flag. The connection carries on until the sender next checks the flag.
     */
    public void cancel() {
        synchronized (mMutex) {
            mIsCancelled = true;
        }
    }

    public boolean isCancelled() {
        synchronized (mMutex) {
            return mIsCancelled;
        }
    }

    public boolean isBusy() {
        synchronized (mMutex) {
            return mIsBusy;
        }
    }
}
