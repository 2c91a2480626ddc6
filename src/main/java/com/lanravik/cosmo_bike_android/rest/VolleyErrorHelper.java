/*
 * Turns Volley request errors into text and a type code for the caller. getMessage sends server
 * and authentication failures through handleServerError, which reads the response body for a
 * message the server supplied. Every other error gets Volley's own message. getErrorType maps the
 * error's class to one of the string codes below. All members are static, and the private
 * constructor keeps the class from being instantiated.
 */
package com.lanravik.cosmo_bike_android.rest;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Helper to determine volley errors
 */
public class VolleyErrorHelper {
    private static final String TAG = VolleyErrorHelper.class.getSimpleName();

    /**
     * Codes returned by getErrorType; callers compare against these exact strings.
     */
    private static final String TIMEOUT_ERROR = "TIMEOUT_ERROR";
    private static final String GENERIC_ERROR = "GENERIC_ERROR";
    private static final String SERVER_ERROR = "SERVER_ERROR";
    private static final String NO_CONNECTION_ERROR = "NO_CONNECTION_ERROR";
    private static final String NETWORK_ERROR = "NETWORK_ERROR";
    private static final String AUTH_FAILURE_ERROR = "AUTH_FAILURE_ERROR";
    private static final String PARSE_ERROR = "PARSE_ERROR";

    /**
     * Content of Volley Error should be returned to the User
     */
    public static String getMessage(VolleyError error) {
        // Only ServerError and AuthFailureError carry an HTTP response worth reading here;
        // timeouts, connection and parse errors go straight to error.getMessage().
        if (isServerProblem(error)) {
            return handleServerError(error);
        }
        return error.getMessage();
    }

    /**
     * Type Of Network Error would help us to determine which actions can be performed
     * based on the error.
     * @param error The Volley Error
     * @return ErrorType mapping the Volley exception
     */
    public static String getErrorType(VolleyError error){
        // The first matching type wins, so NoConnectionError is tested before its superclass
        // NetworkError.
        if (error instanceof TimeoutError) {
            return TIMEOUT_ERROR;
        } else if (error instanceof ServerError) {
            return SERVER_ERROR;
        } else if (error instanceof AuthFailureError) {
            return AUTH_FAILURE_ERROR;
        } else if (error instanceof NoConnectionError) {
            return NO_CONNECTION_ERROR;
        } else if (error instanceof NetworkError) {
            return NETWORK_ERROR;
        } else if (error instanceof ParseError) {
            return PARSE_ERROR;
        } else {
            return GENERIC_ERROR;
        }
    }

    private static boolean isNetworkProblem(VolleyError error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }
    private static boolean isServerProblem(VolleyError error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
    private static String handleServerError(VolleyError error) {

        // This is null when the failure produced no HTTP response, and then Volley's message is
        // returned.
        NetworkResponse response = error.networkResponse;

        if(response != null) {
            // The body is decoded with the platform default charset, both here and for parsing.
            Log.i(TAG, "Res " + response.statusCode + " " + new String(response.data));
            switch (response.statusCode) {
                // For these statuses the body is expected to be a flat JSON object of string
                // values; other statuses fall through to the end of the switch and return Volley's
                // message.
                case 400:// Bad Request
                case 401:// UnAuthorized
                case 403:// Forbidden
                case 412:// Precondition failed
                case 424:// Failed Dependency
                    try {
                        // Example: a 400 with body {"errorText":"Invalid code"} returns "Invalid
                        // code". "errorText" wins over "error_description" when both exist.
                        Map<String, String> errorMessage = new Gson().fromJson(new String(response.data), new TypeToken<Map<String, String>>(){}.getType());
                        if (errorMessage != null){
                            if (errorMessage.containsKey("errorText")){
                                return errorMessage.get("errorText");
                            }else if (errorMessage.containsKey("error_description")){
                                return errorMessage.get("error_description");
                            }
                        }
                    }catch (Exception e){
                        // nothing, only available in JSON
                    }
                    // Reached when the body is not such JSON (any exception is swallowed), parses
                    // to null, or lacks both keys.
                    return error.getMessage();
            }
            // Other Server Error
            return error.getMessage();
        } else{
            return error.getMessage();
        }

    }
    private VolleyErrorHelper() {
    }
}
