/*
 * Stand-in for the cameras' HTTP server, which these machines can't reach. It serves the two
 * playlists and the segments that Downloader and Recorder ask for, for any cid, on 127.0.0.1.
 *
 * Start: java stubs/CameraServer.java PORT [SECONDS]
 * A new segment comes every 10 s of wall clock; each covers SECONDS (default 10) of stream time,
 * counted from the time the server started.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class CameraServer {

    static long startMillis = System.currentTimeMillis();
    static long seconds = 10;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1)
            seconds = Long.parseLong(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CameraServer::handle);
        server.start();
        System.out.println("Camera server on 127.0.0.1:" + port + ", " + seconds + " s a segment");
    }

    // Path of segment n of a camera: the last 27 characters are its start and end stamps.
    static String segment(String cid, long n) {
        long start = startMillis / 1000 + n * seconds;
        return "/segment.ts?cid=" + cid + "&t=" + start + ".00-" + (start + seconds) + ".00";
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String cid = "";
        if (query != null)
            for (String param : query.split("&"))
                if (param.startsWith("cid="))
                    cid = param.substring(4);
        // Newest segment: one every 10 s of wall clock.
        long newest = (System.currentTimeMillis() - startMillis) / 10000;
        String body;
        if (path.equals("/variant.m3u8")) {
            body = "#EXTM3U\n";
            for (long n = Math.max(0, newest - 2); n <= newest; n++)
                body += "#EXTINF:" + seconds + ".0,\n" + segment(cid, n) + "\n";
        } else if (path.equals("/master.m3u8")) {
            body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000000\n/variant.m3u8?cid=" + cid
                    + "&var=orig\n" + segment(cid, newest) + "\n";
        } else if (path.equals("/segment.ts") && query != null && query.length() >= 27) {
            body = "[segment cid=" + cid + " " + query.substring(query.length() - 27) + "]\n";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
