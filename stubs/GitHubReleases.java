// Stand-in for GitHub's releases server, for CoreUpdater on this machine:
//   java stubs/GitHubReleases.java FOLDER PORT
// serves GET /repos/{owner}/{repo}/releases/latest as {"tag_name": TAG}, TAG being the newest folder
// (by time) that holds files under FOLDER/{owner}/{repo}/ (a tag may hold a slash: app/v2.6.1),
// and GET /{owner}/{repo}/releases/download/{tag}/{file} from FOLDER/{owner}/{repo}/{tag}/{file}.
// Point the app at it with -Dgithub.api=http://127.0.0.1:PORT/repos -Dgithub.download=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class GitHubReleases {
    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/", 6);
            try {
                if (parts.length == 6 && parts[1].equals("repos") && parts[4].equals("releases") && parts[5].equals("latest")) {
                    Path repo = root.resolve(parts[2]).resolve(parts[3]);
                    try (Stream<Path> files = Files.walk(repo)) {
                        Path tag = files.filter(Files::isRegularFile).map(Path::getParent)
                                .max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElseThrow();
                        String name = repo.relativize(tag).toString();
                        send(exchange, 200, ("{\"tag_name\":\"" + name + "\"}").getBytes());
                    }
                } else if (parts.length == 6 && parts[3].equals("releases") && parts[4].equals("download")) {
                    send(exchange, 200, Files.readAllBytes(root.resolve(parts[1]).resolve(parts[2]).resolve(parts[5]).normalize()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("GitHub releases stand-in on http://127.0.0.1:" + args[1] + " serving " + root);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
