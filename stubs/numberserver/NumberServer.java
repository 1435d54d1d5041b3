// Stand-in for the number server that REST_URL names: HTTPS on port 443 with the default key store,
// answering each number with its mark in stubs/marks.properties.
package numberserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public final class NumberServer {
    private static HttpsServer sServer;

    public static void start() throws Exception {
        Properties marks = new Properties();
        marks.load(Files.newBufferedReader(Paths.get("stubs/marks.properties")));
        sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        sServer.createContext("/vrapi/query_number.php", exchange -> {
            String num = URLDecoder.decode(
                    exchange.getRequestURI().getRawQuery().replaceAll("^.*number=([^&]*).*$", "$1"), "UTF-8");
            byte[] body = ("show({\"NumInfo\":\"" + marks.getProperty(num, "暂无标记") + "\"})")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sServer.start();
    }

    public static void stop() {
        sServer.stop(0);
    }
}
