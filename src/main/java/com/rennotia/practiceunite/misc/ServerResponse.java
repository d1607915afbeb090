/*
 * Parses a server reply as JSON, keeping its completion time and "response" value, and turns any
 * "error" member into a SecurityException.
 */
package com.rennotia.practiceunite.misc;

import org.json.JSONObject;

public class ServerResponse
{
    public String completedAt;
    public Object response;

    public ServerResponse(String responseFromServer) throws Exception
    {
        if (responseFromServer == null) {
            throw new Exception("Null response from server");
        }

        JSONObject jsonResponse = new JSONObject(responseFromServer);
        completedAt = jsonResponse.optString("request_completed_at");

        if (jsonResponse.has("response")) {
            response = jsonResponse.get("response");
        }
        if (jsonResponse.has("error")) {
            // An error wins even when "response" is also present; the exact text "Authentication
            // required!" is swapped for a log-out-and-in-again message.
            if (jsonResponse.get("error").equals("Authentication required!")) {
				throw new SecurityException("Authentication error occurred. Please, try to log out and then log in again.");
            } else {
                throw new SecurityException(jsonResponse.getString("error"));
            }
        }
    }
}
