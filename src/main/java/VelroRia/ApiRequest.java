package VelroRia;

/**
 * An HTTP request of the REST API: its method, its path under the client's URL, its body and
 * its headers.
 */
public class ApiRequest {

    final String method;
    final String path;
    final String body;
    /**
     * Headers start empty and are only added through setHeader; method, path and body are fixed
     * when the request is made.
     */
    final Response headers = new Response();

    public ApiRequest(String method, String path, String body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    public void setHeader(String name, String value) {
        headers.set(name, value);
    }
}
