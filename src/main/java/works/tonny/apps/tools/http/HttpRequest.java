package works.tonny.apps.tools.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request description of the older HTTP stack: its method and data types are what RequestTask
 * takes, and HttpLogin sets its headers.
 */
public class HttpRequest {

    public enum Method {
        Get, Post
    }

    public enum DataType {
        XML, TEXT, FILE
    }

    /**
     * Insertion order is kept. Setting a name again replaces its value but keeps its position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
