package app.selnoza.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A record as the server sends it, read by Jackson (Results.FormDatas).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormDataJson {
    @JsonProperty("_id")
    private String id;
    @JsonProperty("formType")
    private String formType;
    @JsonProperty("data")
    private JsonNode data;
    @JsonProperty("updatedAt")
    private long updatedAt;

    public String getId() {
        return id;
    }

    /**
     * The form type's hardname.
     */
    public String getFormType() {
        return formType;
    }

    /**
     * The record's data as JSON text; an empty object when the server sent none.
     */
    public String getData() {
        return data == null || data.isNull() ? "{}" : data.toString();
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
