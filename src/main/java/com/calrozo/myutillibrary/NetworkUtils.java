package com.calrozo.myutillibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    private boolean mIsInterrupted = false;
    private String mLastErrorString = null;
    private boolean mIsError = true;

    public String sendHttpGet(String url) {
        // Cleared on every call; riseError sets it again on any failure.
        mIsError = false;
        String result = null;
        URL obj;
        HttpURLConnection con;
        BufferedReader in = null;
        try
        {
            obj = new URL(url);
            con = (HttpURLConnection)obj.openConnection();
            con.setRequestMethod("GET");

            int responseCode = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null and records the
            // code as the last error.
            if(responseCode != 200) {
                riseError("Server response code is : " + responseCode);
                return null;
            }

            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // The flag is checked after each line is read and is never cleared. After interrupt()
            // this instance returns a partial body, or an empty one on later calls.
            while ((inputLine = in.readLine()) != null && !mIsInterrupted) {
                // Every line gets "\n", so a non-empty result always ends with a newline.
                response.append(inputLine + "\n");
            }
            result = response.toString();


        } catch (Exception e) {
            riseError("Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {

            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                riseError("Exception: " + e.getMessage());
                e.printStackTrace();
            }


        }

        // Null on failure; getLastErrorString still holds messages from earlier calls.
        return result;
    }

    private void riseError(String errorString) {
        MiscUtils.log(errorString, true);
        mLastErrorString = errorString;
        mIsError = true;
    }

    public void interrupt() {
        mIsInterrupted = true;
    }

    public String getLastErrorString() {
        return mLastErrorString;
    }

}
