// Stands in for ymupgrade's firmware server. Run: java stubs/FirmwareServer.java PORT FILE
// On 127.0.0.1:PORT, GET /iot/upgrade answers {"md5": FILE's MD5, computed at each request, "url":
// where FILE is served}; GET /<FILE's name> serves its bytes; anything else is 404.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class FirmwareServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Paths.get(args[1]);
        String path = "/" + file.getFileName();
        MessageDigest md5 = MessageDigest.getInstance("MD5"); // the server answers one request at a time
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String asked = exchange.getRequestURI().getPath();
            byte[] body = asked.equals("/iot/upgrade") || asked.equals(path) ? Files.readAllBytes(file) : null;
            if (asked.equals("/iot/upgrade")) {
                String hex = String.format("%032x", new BigInteger(1, md5.digest(body)));
                body = ("{\"md5\":\"" + hex + "\",\"url\":\"http://127.0.0.1:" + port + path + "\"}").getBytes();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        System.out.println("Firmware server on http://127.0.0.1:" + port + "/ serving " + file);
    }
}
