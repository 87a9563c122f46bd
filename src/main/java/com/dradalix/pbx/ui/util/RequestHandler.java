/*
 * Each public method builds its URL from ActivityHelper.getServerUrl(), queues one Volley request
 * and reports through a callback. JSON responses are parsed in the listener, and a missing field
 * is reported as a failure carrying the JSONException message. The calls depend on each other
 * through values kept in ActivityHelper: getRealmFromCompany stores the API key that
 * fetchCompanyContactsFromServer and generateAuthToken send as X-Api-Key. forwardCall instead
 * sends an auth token and an account id read from ActivityHelper. Failures of the string-callback
 * requests pass through errorListener, which prefers the server's own message.
 */
package com.dradalix.pbx.ui.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dradalix.pbx.AppController;
import com.dradalix.pbx.database.CompanyContactsDBClass;
import com.dradalix.pbx.interfaces.VolleyHashMapCallBack;
import com.dradalix.pbx.interfaces.VolleyStringCallBack;
import com.dradalix.pbx.ui.util.Model.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the PBX's provisioning web API at ActivityHelper.getServerUrl(). Requests go through
 * Volley, so every callback runs on the main thread. Requests are tagged with the caller's class
 * name, so an activity can cancel its own with AppController.cancelPendingRequests.
 */
public class RequestHandler {
    private static final String TAG = "RequestHandler";

    /**
     * Looks up the SIP realm for a company name or for a realm itself, keeps the company's API key
     * and passes the realm on.
     */
    public static void getRealmFromCompany(Context context, String company, final VolleyStringCallBack callBack) {
        // The company name is URL-encoded so it stays one query value; "A & B" goes out as
        // A%20%26%20B.
        String url = ActivityHelper.getServerUrl() + "/api/realm?company=" + Uri.encode(company);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The key is stored before the realm is read, so a response that has
                            // api_key but no realm still replaces the stored key while reporting
                            // failure.
                            ActivityHelper.setApiKey(response.getString("api_key"));
                            callBack.completion(true, response.getString("realm"));
                        } catch (JSONException e) {
                            Log.e(TAG, "Realm: " + e.getMessage());
                            callBack.completion(false, e.getMessage());
                        }
                    }
                }, errorListener(callBack));
        // Tagged with the calling context's simple class name, so cancelling that name also drops
        // this request.
        AppController.getInstance().addToRequestQueue(request, context.getClass().getSimpleName());
    }

    /**
     * Fetches the company's people and stores each one in the database. The extension of the
     * person who owns the logged-in device becomes the user's extension.
     */
    public static void fetchCompanyContactsFromServer(final Context context, final VolleyStringCallBack callBack) {
        String url = ActivityHelper.getServerUrl() + "/api/contacts";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            CompanyContactsDBClass companyContactsDBClass = new CompanyContactsDBClass(context);
                            // A missing contacts array fails the response before anything is
                            // stored. A bad person partway through ends the loop, and the people
                            // before it stay stored.
                            JSONArray people = response.getJSONArray("contacts");
                            for (int i = 0; i < people.length(); i++) {
                                JSONObject person = people.getJSONObject(i);
                                Contact contact = new Contact();
                                contact.id = person.getString("id");
                                contact.firstName = person.getString("first_name");
                                contact.lastName = person.getString("last_name");

                                // Each person gets exactly one phone entry, which is the extension
                                // labelled "Extension".
                                HashMap<String, String> phone = new HashMap<>();
                                phone.put("phoneNumber", person.getString("extension"));
                                phone.put("phoneType", "Extension");
                                contact.phones = new ArrayList<>();
                                contact.phones.add(phone);

                                contact.devices = new ArrayList<>();
                                JSONArray devices = person.getJSONArray("devices");
                                for (int j = 0; j < devices.length(); j++) {
                                    contact.devices.add(devices.getString(j));
                                    // Every matching device sets the extension again, so if
                                    // several people list the logged-in user's device, the last
                                    // one in the array wins.
                                    if (devices.getString(j).equals(ActivityHelper.getUserName())) {
                                        ActivityHelper.setUserExtension(person.getString("extension"));
                                    }
                                }
                                companyContactsDBClass.addCompanyContact(contact);
                            }
                            // The count is the number of people in the response; twelve entries
                            // give "Fetched 12 contacts".
                            callBack.completion(true, "Fetched " + people.length() + " contacts");
                        } catch (JSONException e) {
                            Log.e(TAG, "Contacts: " + e.getMessage());
                            callBack.completion(false, e.getMessage());
                        }
                    }
                }, errorListener(callBack)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the key used is the one
                // stored at that moment, not when the request was built.
                headers.put("X-Api-Key", ActivityHelper.getApiKey());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(request, context.getClass().getSimpleName());
    }

    /**
     * Gets an account id and a fresh auth token for the stored API key.
     */
    public static void generateAuthToken(final VolleyHashMapCallBack callBack) {
        String url = ActivityHelper.getServerUrl() + "/api/auth-token";
        // POST with a null JSON body, so only the X-Api-Key header identifies the caller.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            HashMap<String, String> tokenResponse = new HashMap<>();
                            tokenResponse.put("account_id", response.getString("account_id"));
                            tokenResponse.put("auth_token", response.getString("auth_token"));
                            callBack.completion(true, tokenResponse);
                        } catch (JSONException e) {
                            Log.e(TAG, "Auth token: " + e.getMessage());
                            // Failures here pass null instead of a message, so a caller gets no
                            // map to read.
                            callBack.completion(false, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Auth token: " + errorMessage(error));
                        callBack.completion(false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Api-Key", ActivityHelper.getApiKey());
                return headers;
            }
        };
        // Tagged with this class's TAG because no context is passed, so cancelling an activity's
        // tag leaves this request running.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Turns call forwarding of the user's calls to the number on (status true) or off, with the
     * stored account id and auth token.
     */
    public static void forwardCall(Context context, final String username, final String number, final Boolean status, final VolleyStringCallBack callBack) {
        String url = ActivityHelper.getServerUrl() + "/api/call-forwarding";
        // StringRequest sends getParams form-encoded in the POST body, and the raw response text
        // is passed on as the success message.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.completion(true, response);
                    }
                }, errorListener(callBack)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Uses the auth token, not the API key, so the token and account id must already
                // be stored in ActivityHelper before this is sent.
                headers.put("X-Auth-Token", ActivityHelper.getAuthToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("account_id", ActivityHelper.getAccountId());
                params.put("user", username);
                params.put("number", number);
                // The Boolean is sent as "true" or "false"; a null status is sent as "null".
                params.put("enabled", String.valueOf(status));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, context.getClass().getSimpleName());
    }

    /**
     * Shared by the three requests that report through a VolleyStringCallBack. The message can be
     * null when Volley's error has none.
     */
    private static Response.ErrorListener errorListener(final VolleyStringCallBack callBack) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = errorMessage(error);
                Log.e(TAG, "Request failed: " + message);
                callBack.completion(false, message);
            }
        };
    }

    /**
     * The server sends errors as {"message": "..."}; without an answer from it, the error's own
     * message is used.
     */
    private static String errorMessage(VolleyError error) {
        // Timeouts and connection failures carry no network response, so they fall through to the
        // error's own message.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // The body is decoded with the platform default charset. A body that is not JSON,
                // or that has no "message", is logged and falls through.
                return new JSONObject(new String(error.networkResponse.data)).getString("message");
            } catch (JSONException e) {
                Log.e(TAG, "Error body: " + e.getMessage());
            }
        }
        return error.getMessage();
    }
}
