/*
 * Holds typed results of server calls, each pairing an ErrorType from Base with an optional
 * payload. Constructors that take raw response text parse it themselves. If parsing fails, they
 * log the text, set the error to BAD_RESPONSE and leave the payload null. Constructors that take
 * an ErrorType leave the payload null. Callers should check getError before using a payload
 * getter.
 */
package app.selnoza.utils;

import android.util.Log;

import app.selnoza.data.FormDataJson;
import app.selnoza.utils.Server.ErrorType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Results {

    private static final String TAG = "Results";

    static public class Login extends Base {
        private JSONObject userInfo;

        /**
         * Success always records NO_ERRORS and stores userInfo as given.
         */
        public Login(JSONObject userInfo) {
            super(ErrorType.NO_ERRORS);
            this.userInfo = userInfo;
        }

        public Login(ErrorType type) {
            super(type);
        }

        public JSONObject getUserInfo() {
            return userInfo;
        }
    }

    static public class FormDatas extends Base {

        /**
         * A single mapper per class is shared by all instances, so parsing does not build a new
         * one each time.
         */
        private static final ObjectMapper mapper = new ObjectMapper();

        private List<FormDataJson> formDatas;

        public FormDatas(String array) {
            super(ErrorType.NO_ERRORS);
            try {
                // Deserializes a JSON array into FormDataJson items. For example, "[]" gives an
                // empty list with NO_ERRORS, while malformed text gives BAD_RESPONSE and a null
                // list.
                formDatas = mapper.readValue(array, TypeFactory.defaultInstance().constructCollectionType(List.class, FormDataJson.class));
            } catch (JsonProcessingException e) {
                Log.e(TAG, "Fail to parse FormDatas response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                formDatas = null;
            } catch (IOException e) {
                Log.e(TAG, "IOException when parse FormDatas response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                formDatas = null;
            }
        }

        public FormDatas(ErrorType error) {
            super(error);
        }

        public List<FormDataJson> getFormDatas() { return formDatas; }
    }

    static public class FormDataList extends Base {

        private static final ObjectMapper mapper = new ObjectMapper();

        private HashSet<String> ids;

        public FormDataList(String array) {
            super(ErrorType.NO_ERRORS);
            try {
                // Parsing into a HashSet collapses duplicates and drops order, e.g. ["a","a","b"]
                // becomes {"a","b"}.
                ids = mapper.readValue(array, TypeFactory.defaultInstance().constructCollectionType(HashSet.class, String.class));
            } catch (JsonProcessingException e) {
                Log.e(TAG, "Fail to parse FormDataList response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                ids = null;
            } catch (IOException e) {
                Log.e(TAG, "IOException when parse FormDataList response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                ids = null;
            }
        }

        public FormDataList(ErrorType error) {
            super(error);
        }

        public HashSet<String> getIds() { return ids; }
    }

    static public class Messages extends Base {
        private JSONArray messages;

        public Messages(String array) {
            super(ErrorType.NO_ERRORS);
            try {
                // Text that is not a JSON array throws JSONException, which switches this result
                // to BAD_RESPONSE.
                messages = new JSONArray(array);
            } catch(JSONException e) {
                Log.e(TAG, "Fail to parse messages response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                messages = null;
            }
        }

        public Messages(ErrorType error) {
            super(error);
        }

        public JSONArray getMessages() { return messages; }
    }

    static public class FormTypes extends Base {
        private JSONArray formTypes;

        /**
         * Unlike the text constructors, this takes an already parsed array and does no validation.
         */
        public FormTypes(JSONArray formTypes) {
            super(ErrorType.NO_ERRORS);
            this.formTypes = formTypes;
        }

        public FormTypes(ErrorType error) {
            super(error);
        }

        public JSONArray getFormTypes() { return formTypes; }
    }

    static public class FilesInfo extends Base {
        private JSONArray filesInfo;

        public FilesInfo(String array) {
            super(ErrorType.NO_ERRORS);
            try {
                // Parsed the same way as Messages, with a failure giving BAD_RESPONSE and a null
                // payload.
                filesInfo = new JSONArray(array);
            } catch(JSONException e) {
                Log.e(TAG, "Fail to parse files info response:\n" + array, e);
                error = ErrorType.BAD_RESPONSE;
                filesInfo = null;
            }
        }

        public FilesInfo(ErrorType error) {
            super(error);
        }

        public JSONArray getFilesInfo() { return filesInfo; }
    }

    static public class Base {
        /**
         * Package-private and non-final so that subclass constructors can replace NO_ERRORS with
         * BAD_RESPONSE after calling super.
         */
        ErrorType error;

        public Base(ErrorType error) {
            this.error = error;
        }

        public ErrorType getError() {
            return error;
        }
    }
}
