// Stand-in for the address service https://api.ipify.org, on 127.0.0.2 port 443 (the name
// resolves through stubs/hosts) with the build's certificate: it answers 200 with the caller's
// address as the server saw it.
package ir.bellavan.pilot.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class AddressService implements Closeable {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpsServer server;

    public AddressService() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Host.tls()));
        // Any path and query get the bare address as text, whereas api.ipify.org answers
        // format=json with a JSON object.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override public void close() {
        server.stop(0);
    }
}
