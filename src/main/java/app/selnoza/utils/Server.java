/*
 * Wraps each backend endpoint in a static call that builds a URL, hands the request to HTTPUtils,
 * waits for its WebResponse and reduces the outcome to an ErrorType or a Results object. Login and
 * Google sign-in go to AUTH_HOST and heartbeats to HEARTBEAT_HOST. Form, image, message and file
 * calls go to a domain passed in by the caller, along with its auth cookie. In every method an
 * IOException is caught and reported as NETWORK instead of being thrown, and a status other than
 * success is mapped to an ErrorType. The only shared state is the two public host fields, which
 * are read fresh on each call.
 */
package app.selnoza.utils;

import android.os.Build;
import android.util.Log;

import app.selnoza.Selnoza;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    private static final String TAG = "Server";

    /**
     * Request parameter keys; USERNAME_PARAM also carries the Google id in googleLogin, and
     * IDS_PARAM carries a JSON array serialized to text.
     */
    public static final String
            USERNAME_PARAM = "username",
            PASSWORD_PARAM = "password",
            DEV_INFO_PARAM = "deviceInfo",
            IDS_PARAM = "ids",
            GTOKEN_PARAM = "gtoken";

    /**
     * Keys that only sendHeartbeat adds, next to PAYLOAD_PARAM, so the heartbeat server sees app
     * and OS versions with each report.
     */
    public static final String
            APP_VERSION_PARAM = "appVersion",
            APP_VERSION_CODE_PARAM = "appVersionCode",
            ANDROID_VERSION_PARAM = "androidVersion";

    public static final String PAYLOAD_PARAM = "payload";

    private static final String AUTH_PATH = "/api/v1/selnoza-auth/login";
    private static final String AUTH_GOOGLE_PATH = "/api/v1/selnoza-auth/glogin";
    private static final String FORM_TYPES_PATH = "/api/v1/selnoza/form-types";
    private static final String FORM_DATA_LIST_PATH = "/api/v1/selnoza/form-data-list";
    private static final String FORM_DATAS_PATH = "/api/v1/selnoza/form-datas";
    private static final String FORM_DATA_CREATE_PATH = "/api/v1/selnoza/form-datas/new";
    /**
     * Same string as FORM_DATA_CREATE_PATH; updateFormData is told apart from createFormData only
     * by sending PUT instead of POST.
     */
    private static final String FORM_DATA_UPDATE_PATH = "/api/v1/selnoza/form-datas/new";
    /**
     * The trailing slash lets an id be appended directly, e.g. formDataId "42" gives
     * ".../images/new/42"; the message, heartbeat and files-info paths below work the same way.
     */
    private static final String IMAGE_UPLOAD_PATH = "/api/v1/selnoza/images/new/";
    private static final String RETRIEVE_MESSAGES_PATH = "/api/v1/selnoza/messages/";
    /**
     * Same path as RETRIEVE_MESSAGES_PATH; retrieveMessages GETs it with a last id appended, while
     * markMessagesAsReaded POSTs to it with a user id appended.
     */
    private static final String MARK_MESSAGES_PATH = "/api/v1/selnoza/messages/";
    private static final String VALIDATE_GOOGLE_PATH = "/api/v1/validate/google";
    private static final String SEND_HEARTBEAT_PATH = "/api/v1/heartbeats/";
    private static final String RETRIEVE_FILES_INFO_PATH = "/api/v1/selnoza/files-info/";

    /**
     * The fixed hosts of login and Google sign-in, and of heartbeats. The system properties
     * selnoza.authHost and selnoza.heartbeatHost, or an assignment, point them elsewhere.
     */
    public static String AUTH_HOST = System.getProperty("selnoza.authHost", "https://auth-server.example");
    public static String HEARTBEAT_HOST = System.getProperty("selnoza.heartbeatHost", "https://heartbeat-server.example");

    /**
     * Outcomes reported by the methods below: NETWORK for I/O or unparsable bodies, NOT_ALLOWED
     * for 401, CREDENTIALS for most other failure statuses, plus NOT_ACCESS and NOT_FOUND from
     * updateFormData, INCORRECT_PARAMS from sendHeartbeat and INTERNAL_ERROR when device info
     * cannot be built.
     */
    public enum ErrorType {NO_ERRORS, NETWORK, CREDENTIALS, INCORRECT_PARAMS, NOT_ALLOWED, NO_APP, ALREADY_USER, INTERNAL_ERROR, BAD_RESPONSE, NOT_ACCESS, NOT_FOUND}

    public interface OnLoginResponse {
        void onSuccess(long insertId);
        void onFailure(ErrorType errorType);
        void onCancelled();
    }

    /**
     * Posts username, password and a device-info JSON string to AUTH_HOST, and on 200 wraps the
     * parsed JSON object body in Results.Login; every other path produces a Results.Login carrying
     * only an ErrorType.
     */
    public static Results.Login login(String username, String password, String firebaseToken) {
        Map<String, String> params = new HashMap<>();

        params.put(USERNAME_PARAM, username);
        params.put(PASSWORD_PARAM, password);

        JSONObject devInfo;
        try {
            devInfo = DeviceUtils.getDeviceInfo();
            // org.json putOpt skips the entry when the value is null, so a null firebaseToken
            // leaves the key out of deviceInfo instead of failing.
            devInfo.putOpt("firebaseToken", firebaseToken);
        } catch (JSONException e) {
            Log.e(TAG, "Problem serialize devInfo", e);
            // A JSONException while building device info ends the call before any request is sent.
            return new Results.Login(ErrorType.INTERNAL_ERROR);
        }
        params.put(DEV_INFO_PARAM, devInfo.toString());

        WebResponse result;
        try {
            // This overload carries no cookie, because login is what obtains the session.
            result = HTTPUtils.doURLAction("POST", AUTH_HOST + AUTH_PATH, params);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at login", e);
            return new Results.Login(ErrorType.NETWORK);
        }

        // Only exactly 200 counts as success; e.g. 401 becomes NOT_ALLOWED, while 403, 500 or even
        // 204 become CREDENTIALS.
        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "LOGIN: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.Login(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            JSONObject userInfo;
            try {
                userInfo = new JSONObject(result.getResponse());
            } catch (JSONException e) {
                Log.e(TAG, "Invalid response", e);
                // A 200 whose body is not a JSON object is reported as NETWORK, so callers cannot
                // tell it apart from a lost connection.
                return new Results.Login(ErrorType.NETWORK);
            }

            return new Results.Login(userInfo);
        }
    }

    /**
     * GETs the form-type list from the caller's domain with the auth cookie; the body must parse
     * as a JSON array, which is handed to Results.FormTypes.
     */
    public static Results.FormTypes getFormTypes(String domain, String authCookie) {
        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("GET", domain + FORM_TYPES_PATH, null, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at formTypes", e);
            return new Results.FormTypes(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "FORM_TYPES: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.FormTypes(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            JSONArray formTypes;
            try {
                // A body that is valid JSON but an object rather than an array also throws here
                // and ends as NETWORK.
                formTypes = new JSONArray(result.getResponse());
            } catch (JSONException e) {
                Log.e(TAG, "Invalid response", e);
                return new Results.FormTypes(ErrorType.NETWORK);
            }

            return new Results.FormTypes(formTypes);
        }
    }

    /**
     * Unlike getFormTypes, does no parsing here: on 200 the raw response string goes straight to
     * Results.FormDataList.
     */
    public static Results.FormDataList getFormDataList(String domain, String authCookie) {
        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("GET", domain + FORM_DATA_LIST_PATH, null, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at formTypes", e);
            return new Results.FormDataList(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "FORM_DATA_LIST: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.FormDataList(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            return new Results.FormDataList(result.getResponse());
        }
    }

    /**
     * POSTs the requested ids as a single "ids" parameter and passes the raw body of a 200
     * response to Results.FormDatas.
     */
    public static Results.FormDatas getFormDatas(String domain, String authCookie, JSONArray formDatasIds) {
        Map<String, String> params = new HashMap<>();
        // JSONArray.toString yields compact JSON, e.g. ids 3 and 5 give "[3,5]"; a null array
        // would throw here before any request is made.
        params.put(IDS_PARAM, formDatasIds.toString());

        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("POST", domain + FORM_DATAS_PATH, params, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at form datas", e);
            return new Results.FormDatas(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "FORM_DATAS: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.FormDatas(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            return new Results.FormDatas(result.getResponse());
        }
    }

    /**
     * Sends payload through HTTPUtils.postJSON and reports only an ErrorType; the response body is
     * logged on failure and otherwise discarded.
     */
    public static ErrorType createFormData(String domain, String cookie, JSONObject payload) {
        WebResponse result = null;

        try {
            result = HTTPUtils.postJSON("POST",  domain + FORM_DATA_CREATE_PATH, payload, cookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at create form data", e);
            return ErrorType.NETWORK;
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "CREATE_FORM_DATA: (" + result.getStatusCode() + ") " + result.getResponse());
            return result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS;
        } else {
            return ErrorType.NO_ERRORS;
        }
    }

    /**
     * Same request shape as createFormData but with PUT, and it separates more failure statuses
     * than the other methods.
     */
    public static ErrorType updateFormData(String domain, String cookie, JSONObject payload) {
        WebResponse result = null;

        try {
            result = HTTPUtils.postJSON("PUT",  domain + FORM_DATA_UPDATE_PATH, payload, cookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at update form data", e);
            return ErrorType.NETWORK;
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "UPDATE_FORM_DATA: (" + result.getStatusCode() + ") " + result.getResponse());
            // 409 maps to NOT_ACCESS and 404 to NOT_FOUND; as elsewhere, 401 maps to NOT_ALLOWED
            // and any other code to CREDENTIALS.
            switch (result.getStatusCode()) {
                case HttpURLConnection.HTTP_CONFLICT:
                    return ErrorType.NOT_ACCESS;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return ErrorType.NOT_FOUND;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return ErrorType.NOT_ALLOWED;
                default:
                    return ErrorType.CREDENTIALS;
            }
        } else {
            return ErrorType.NO_ERRORS;
        }
    }

    /**
     * Uploads the file at filePath under fileName to the image endpoint of formDataId, always
     * declaring it as image/jpeg, whatever the file holds.
     */
    public static ErrorType uploadImage(String domain, String cookie, String filePath,
                                        String fileName, String formDataId) {
        WebResponse result = null;

        try {
            result = HTTPUtils.uploadFile("POST",  domain + IMAGE_UPLOAD_PATH + formDataId,
                    filePath, fileName, "image/jpeg", cookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at upload image", e);
            return ErrorType.NETWORK;
        }

        // Both 200 and 201 count as success here, unlike the other calls, which accept only 200.
        if ((result.getStatusCode() != HttpURLConnection.HTTP_OK) &&
                (result.getStatusCode() != HttpURLConnection.HTTP_CREATED)) {
            Log.i(TAG, "UPLOAD_IMAGE: (" + result.getStatusCode() + ") " + result.getResponse());
            return result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS;
        } else {
            return ErrorType.NO_ERRORS;
        }
    }

    /**
     * GETs messages after lastId, e.g. lastId "17" requests ".../messages/17", and passes the raw
     * 200 body to Results.Messages.
     */
    public static Results.Messages retrieveMessages(String domain, String authCookie, String lastId) {
        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("GET", domain + RETRIEVE_MESSAGES_PATH + lastId, null, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at messages", e);
            return new Results.Messages(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "MESSAGES: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.Messages(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            return new Results.Messages(result.getResponse());
        }
    }

    /**
     * POSTs the message ids as a JSON array string to the messages path suffixed with userId,
     * returning only an ErrorType.
     */
    public static ErrorType markMessagesAsReaded(String domain, String authCookie, String userId, JSONArray messagesIds) {
        Map<String, String> params = new HashMap<>();
        params.put(IDS_PARAM, messagesIds.toString());

        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("POST", domain + MARK_MESSAGES_PATH + userId, params, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at mark messages", e);
            return ErrorType.NETWORK;
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "MARK: (" + result.getStatusCode() + ") " + result.getResponse());
            return result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS;
        } else {
            return ErrorType.NO_ERRORS;
        }
    }

    /**
     * Sends only the Google token, with no device info and no cookie, to AUTH_HOST and handles the
     * reply exactly as login does: 200 with a JSON object gives user info, anything else an
     * ErrorType.
     */
    public static Results.Login validateGoogleLogin(String gToken, String firebaseToken) {
        Map<String, String> params = new HashMap<>();

        params.put(GTOKEN_PARAM, gToken);

        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("POST", AUTH_HOST + VALIDATE_GOOGLE_PATH, params);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at validate google", e);
            return new Results.Login(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "VALIDATE_GOOGLE: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.Login(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            JSONObject userInfo;
            try {
                userInfo = new JSONObject(result.getResponse());
            } catch (JSONException e) {
                Log.e(TAG, "Invalid response", e);
                return new Results.Login(ErrorType.NETWORK);
            }

            return new Results.Login(userInfo);
        }
    }

    /**
     * Mirrors login, but sends the Google id under the username key and the Google token in place
     * of a password, to the Google login path.
     */
    public static Results.Login googleLogin(String gId, String gToken, String firebaseToken) {
        Map<String, String> params = new HashMap<>();

        params.put(USERNAME_PARAM, gId);
        params.put(GTOKEN_PARAM, gToken);

        JSONObject devInfo;
        try {
            devInfo = DeviceUtils.getDeviceInfo();
            // Same putOpt rule as in login: a null firebaseToken is simply omitted from
            // deviceInfo.
            devInfo.putOpt("firebaseToken", firebaseToken);
        } catch (JSONException e) {
            Log.e(TAG, "Problem serialize devInfo", e);
            return new Results.Login(ErrorType.INTERNAL_ERROR);
        }
        params.put(DEV_INFO_PARAM, devInfo.toString());

        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("POST", AUTH_HOST + AUTH_GOOGLE_PATH, params);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at glogin", e);
            return new Results.Login(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "gLOGIN: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.Login(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            JSONObject userInfo;
            try {
                userInfo = new JSONObject(result.getResponse());
            } catch (JSONException e) {
                Log.e(TAG, "Invalid response", e);
                return new Results.Login(ErrorType.NETWORK);
            }

            return new Results.Login(userInfo);
        }
    }

    /**
     * Reports payload for device devId to HEARTBEAT_HOST without a cookie, tagging it with app
     * version, version code and Android release.
     */
    public static Results.Base sendHeartbeat(String devId, JSONArray payload) {
        Map<String, String> params = new HashMap<>();
        params.put(PAYLOAD_PARAM, payload.toString());

        params.put(APP_VERSION_PARAM, Selnoza.VERSION);
        // Concatenation with an empty string turns the version code into its decimal text, e.g. 57
        // becomes "57".
        params.put(APP_VERSION_CODE_PARAM, ""+Selnoza.VERSION_CODE);
        params.put(ANDROID_VERSION_PARAM, Build.VERSION.RELEASE);
        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("POST", HEARTBEAT_HOST + SEND_HEARTBEAT_PATH + devId, params);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at heartbeat", e);
            return new Results.Base(ErrorType.NETWORK);
        }

        // Any status other than 200, including 401, is reported as INCORRECT_PARAMS, since this
        // call has no NOT_ALLOWED or CREDENTIALS branch.
        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "HEARTBEAT: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.Base(ErrorType.INCORRECT_PARAMS);
        } else {
            return new Results.Base(ErrorType.NO_ERRORS);
        }
    }

    /**
     * Joins both ids into the path with a slash between them, e.g. formTypeId "7" and formDataId
     * "42" give ".../files-info/7/42", and passes the raw 200 body to Results.FilesInfo.
     */
    public static Results.FilesInfo retrieveFilesInfo(String domain, String authCookie, String formTypeId, String formDataId) {
        WebResponse result;
        try {
            result = HTTPUtils.doURLAction("GET", domain + RETRIEVE_FILES_INFO_PATH + formTypeId + "/" + formDataId, null, authCookie);
        } catch (IOException e) {
            Log.e(TAG, "Network problem at retrieve files", e);
            return new Results.FilesInfo(ErrorType.NETWORK);
        }

        if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "FILES_INFO: (" + result.getStatusCode() + ") " + result.getResponse());
            return new Results.FilesInfo(result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                    ErrorType.NOT_ALLOWED : ErrorType.CREDENTIALS);
        } else {
            return new Results.FilesInfo(result.getResponse());
        }
    }
}
