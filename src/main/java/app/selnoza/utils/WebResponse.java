package app.selnoza.utils;

/**
 * An HTTP reply: its status code and its body (or the status message when no body could be read).
 */
public class WebResponse {
    private final int statusCode;
    private final String response;

    public WebResponse(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }
}
