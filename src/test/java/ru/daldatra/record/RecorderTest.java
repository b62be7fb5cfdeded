/*
 * Drives a Recorder directly with file: URLs of segments written under a fresh directory, so no
 * server is involved, and captures its log in memory. put hands over one list and waits until the
 * log names the last segment as added. Each test then checks which bodies reached the record file.
 */
package ru.daldatra.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.daldatra.record.MainTest.await;
import static ru.daldatra.record.MainTest.read;
import static ru.daldatra.record.MainTest.recordFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** Feeds a Recorder file: URLs whose last 27 characters are the stamps. */
public class RecorderTest {

  long t0 = System.currentTimeMillis() / 1000;
  ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * The nanoTime name gives each test instance its own segment directory.
   */
  File dir = new File("segments", String.valueOf(System.nanoTime()));

  /** Segment from t0 + from to t0 + to seconds; its file holds body unless body is null. */
  String segment(int from, int to, String body) throws IOException {
    dir.mkdirs();
    File f = new File(dir, "seg_" + (t0 + from) + ".00-" + (t0 + to) + ".00");
    // A null body leaves no file, so reading that URL fails.
    if (body != null) {
      FileWriter w = new FileWriter(f);
      w.write(body);
      w.close();
    }
    return f.toURI().toURL().toString();
  }

  Recorder start(String name, int fileLength) {
    // The autoflush PrintStream makes each log line visible to await as soon as it is printed.
    Recorder r = new Recorder(name, null, 0, fileLength, new PrintStream(log, true));
    r.start();
    return r;
  }

  void put(Recorder r, String... segments) throws InterruptedException {
    r.putSegments(new ArrayList<String>(Arrays.asList(segments)));
    String last = "Added new segment: " + segments[segments.length - 1];
    await(() -> log.toString().contains(last));
  }

  @Test
  public void relistedOrOverlappingSegmentIsNotWrittenTwice() throws Exception {
    Recorder r = start("recDup", 60);
    String a = segment(0, 10, "A");
    put(r, a);
    // a is listed again, and segment 15–25 overlaps both B and C; only A, B and C are expected.
    put(r, a, segment(10, 20, "B"), segment(15, 25, "X"), segment(20, 30, "C"));
    assertEquals("ABC", read(recordFile("recDup", t0)));
  }

  @Test
  public void failedSegmentIsLoggedAndNextIsWritten() throws Exception {
    Recorder r = start("recFail", 60);
    String missing = segment(10, 20, null);
    put(r, segment(0, 10, "A"), missing, segment(20, 30, "C"));
    assertTrue(log.toString(), log.toString().contains("Can't record segment: " + missing));
    assertEquals("AC", read(recordFile("recFail", t0)));
  }

  @Test
  public void segmentAfterFileLengthMovesFileToOut() throws Exception {
    // Expected: A and B end up in a file of the same name under out, and C starts a new file named
    // for t0 + 60.
    Recorder r = start("recRot", 1);
    put(r, segment(0, 10, "A"), segment(30, 40, "B"), segment(60, 70, "C"));
    File first = recordFile("recRot", t0);
    assertFalse(first.exists());
    assertEquals("AB", read(new File("out", first.getName())));
    assertEquals("C", read(recordFile("recRot", t0 + 60)));
  }
}
