/*
 * Stand-in for the game download server: serves one game of the given size on 127.0.0.1 (a port
 * of its own), honouring "Range: bytes=<from>-" requests, optionally slowly; /fail answers 500.
 * It keeps the requests it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    public final byte[] game;
    /** Each request: method, path and its Range header, e.g. "GET /game.apk bytes=100-". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    private final int mDelayPerKb;

    private GameServer(int size, int delayPerKb) throws IOException {
        game = new byte[size];
        for (int i = 0; i < size; i++) {
            game[i] = (byte) (i * 31 + i / 256);
        }
        mDelayPerKb = delayPerKb;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/game.apk", this::serveGame);
        mServer.createContext("/fail", exchange -> {
            requests.add(exchange.getRequestMethod() + " /fail");
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        mServer.start();
    }

    /** Serves a game of that many bytes, waiting that many ms after each KB it sends. */
    public static GameServer start(int size, int delayPerKb) throws IOException {
        return new GameServer(size, delayPerKb);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serveGame(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " /game.apk" + (range == null ? "" : " " + range));
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Math.min(game.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        }
        if (from > 0) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (game.length - 1) + "/" + game.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, game.length - from);
        try (OutputStream body = exchange.getResponseBody()) {
            for (int i = from; i < game.length; i += 1024) {
                body.write(game, i, Math.min(1024, game.length - i));
                body.flush();
                if (mDelayPerKb > 0) {
                    Thread.sleep(mDelayPerKb);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
        exchange.close();
    }
}
