/*
 * Serves a local web UI over HTTP. The root path maps to index.html, "/data.json" returns the
 * shared status array as UTF-8 JSON, and any other path is read from the classpath under
 * /resources/web, or answered with 404 if no such resource exists. The constructor registers one
 * handler for every path and starts the server on a cached thread pool. join stops the server and
 * then the pool.
 */
package Application.v2.ui.menu.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

public class WebUI {
    /**
     * The server binds to loopback only, at field initialisation, so an already-used port makes
     * the constructor throw IOException.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
    private final ThreadPoolExecutor threadPoolExecutor;
    public static final String RESOURCES_WEB_PATH = "/resources/web";
    private static class UiHandler implements HttpHandler{
        private final JSONArray status;
        @Override
        public void handle(HttpExchange he) throws IOException {
            String path = he.getRequestURI().getPath();
            if(path.equals("/"))
                path = "/index.html";
            else if(path.equals("/data.json")){
                // Serialising under the array's monitor keeps writers that lock the same array
                // from changing it mid-write.
                synchronized(status) {
                    byte[] data = status.toString().getBytes(Charset.forName("UTF-8"));
                    he.getResponseHeaders().put("Content-Type", Collections.singletonList("application/json; charset=utf-8"));
                    // The length counts UTF-8 bytes, not characters, so a status text "é" adds
                    // two.
                    he.sendResponseHeaders(200, data.length);
                    he.getResponseBody().write(data);
                    he.close();
                }
                return;
            }
            InputStream is = this.getClass().getResourceAsStream(RESOURCES_WEB_PATH + path);
            if (is == null) {
                // A length of -1 sends the headers with no response body.
                he.sendResponseHeaders(404, -1);
                he.close();
                return;
            }
            byte[] response = is.readAllBytes();
            is.close();
            he.sendResponseHeaders(200, response.length);
            he.getResponseBody().write(response);
            he.close();
        }

        public UiHandler(JSONArray status) {
            this.status = status;
        }
    }
    public void join(){
        // Open exchanges get up to one second to finish; shutdownNow then interrupts any handler
        // threads still running.
        server.stop(1);
        threadPoolExecutor.shutdownNow();
    }
    public WebUI(JSONArray status) throws IOException {
        this.server.createContext("/", new UiHandler(status));
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        this.server.setExecutor(threadPoolExecutor);
        this.server.start();
    }
}
