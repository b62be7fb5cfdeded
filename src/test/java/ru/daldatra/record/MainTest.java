/*
 * Starts one loopback HTTP server for the whole class and checks the files that Main and
 * Downloader leave in the working directory. The server builds each playlist from the cid in the
 * request. path stamps each segment in 10-second steps from t0, so recordFile and recorded can
 * predict both the file name and its expected bytes. Each test starts the work on other threads,
 * polls with await until the files match or about ten seconds pass, and then asserts.
 */
package ru.daldatra.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the cameras' jobs against playlists served on loopback. For any cid the variant playlist
 * lists segments 0 and 1 with a blank line between them; the master one lists segment 1 again,
 * segment 2, and a segment path that does not name segment.ts. A segment's bytes are its request
 * URI in brackets.
 */
public class MainTest {

  /**
   * Whole seconds, shared by the served playlists and the expected file names and contents.
   */
  static long t0 = System.currentTimeMillis() / 1000;
  static HttpServer server;
  static String address;

  static String path(String file, String cid, int i) {
    // For example, t0 = 1000 and i = 2 give "/segment.ts?cid=ca&t=1020.00-1030.00".
    return "/" + file + "?cid=" + cid + "&t=" + (t0 + 10 * i) + ".00-" + (t0 + 10 * i + 10) + ".00";
  }

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into address once the server has
    // started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String uri = ex.getRequestURI().toString();
      // The whole URI is replaced by the text after "cid=" up to the next '&'; a URI without cid=
      // is left unchanged.
      String cid = uri.replaceAll(".*cid=([^&]*).*", "$1");
      String body = "[" + uri + "]";
      if (uri.startsWith("/variant.m3u8"))
        body = "#EXTM3U\n#EXTINF:10.0,\n" + path("segment.ts", cid, 0) + "\n\n#EXTINF:10.0,\n"
            + path("segment.ts", cid, 1) + "\n";
      if (uri.startsWith("/master.m3u8"))
        body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/variant.m3u8?cid=" + cid + "&var=orig\n"
            + path("segment.ts", cid, 1) + "\n" + path("segment.ts", cid, 2) + "\n"
            + path("other.ts", cid, 3) + "\n";
      byte[] bytes = body.getBytes("UTF-8");
      // The length must be the byte count, so it is taken from the encoded array and not from the
      // string.
      ex.sendResponseHeaders(200, bytes.length);
      OutputStream os = ex.getResponseBody();
      os.write(bytes);
      os.close();
    });
    server.start();
    address = "127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  static String read(File f) {
    try {
      // A file that does not exist yet reads as "", so await's checks can run before anything has
      // been written.
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 100 tries 100 ms apart, about ten seconds; it never fails by itself and leaves that to
    // the assertions that follow.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
      Thread.sleep(100);
  }

  static File recordFile(String name, long startSeconds) {
    return new File("elect2012_" + name + "_"
        + new SimpleDateFormat("dd_HHmmss").format(new Date(startSeconds * 1000)) + ".ts");
  }

  static String recorded(String cid) {
    // Segment 1 is listed by both playlists but is expected only once, and other.ts is never
    // expected.
    return "[" + path("segment.ts", cid, 0) + "][" + path("segment.ts", cid, 1) + "]["
        + path("segment.ts", cid, 2) + "]";
  }

  @Test
  public void recordsEachCameraOfTheList() throws Exception {
    File list = new File("cameras-main.txt");
    FileWriter w = new FileWriter(list);
    // Each line gives a name, the server address and a cid; the first uses two spaces and the
    // second uses tabs as separators.
    w.write("mainA  " + address + " ca\nmainB\t" + address + "\tcb\n");
    w.close();
    Thread main = new Thread(() -> {
      try {
        Main.main(new String[] { list.getPath() });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // A daemon thread does not keep the JVM alive if Main keeps running after the test.
    main.setDaemon(true);
    main.start();
    File a = recordFile("mainA", t0), b = recordFile("mainB", t0);
    await(() -> read(a).equals(recorded("ca")) && read(b).equals(recorded("cb")));
    assertEquals(recorded("ca"), read(a));
    assertEquals(recorded("cb"), read(b));
  }

  @Test
  public void downloaderSkipsOtherMasterLinesAndLogsDeadServer() throws Exception {
    // Binding and then closing yields a port on which nothing listens, so every fetch for cid dd
    // fails.
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    String dead = "127.0.0.1:" + closed.getLocalPort();
    closed.close();
    new Downloader("dl", address, "dlLive").start();
    new Downloader("dd", dead, "dlDead").start();
    File live = recordFile("dlLive", t0), log = new File("download-dlDead.log");
    String variant = "Can't get M3U file: http://" + dead + "/variant.m3u8?cid=dd&var=orig\n";
    String master = "Can't get M3U file: http://" + dead + "/master.m3u8?cid=dd\n";
    await(() -> read(live).equals(recorded("dl")) && read(log).contains(master));
    assertEquals(recorded("dl"), read(live));
    // The variant URL must be logged before the master URL.
    assertTrue(read(log), read(log).startsWith(variant + master));
  }
}
