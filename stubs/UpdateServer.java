// Stand-in for the music server's two app-update endpoints, which can't be had here:
// GET /api/app/android/version answers {"code": CODE, "version": "VERSION"}, GET /api/app/android
// the bytes of RELEASE.apk, anything else 404.
// Run: java stubs/UpdateServer.java RELEASE.apk CODE VERSION [PORT], port 8080 when left out.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8080;
        var server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            byte[] body = switch (exchange.getRequestURI().getPath()) {
                case "/api/app/android/version" ->
                        ("{\"code\": " + args[1] + ", \"version\": \"" + args[2] + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                case "/api/app/android" -> Files.readAllBytes(Path.of(args[0]));
                default -> null;
            };
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving release " + args[2] + " (code " + args[1] + ") on port " + port);
    }
}
