/*
 * Stand-in for the operator's billing gateway, which is not rebuilt here: a small HTTP server on
 * this machine that takes the game's order request (/bizcontrol/OrderSingleGame) and always
 * answers unpaid, in the form the game reads (the result after "et=", the status after
 * "tatus="). Any other path gets 404. Start it with: java -cp target/classes BillingServer 8180
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class BillingServer {
    // result 1 (refused) with status 1302: not paid
    private static final String UNPAID = "ret=1\r\nstatus=1302";

    private final HttpServer server;

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = UNPAID.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new BillingServer(Integer.parseInt(args[0]));
    }
}
