/*
 * Receives batches of segment URLs from a Downloader, queues them without duplicates, and in its
 * own thread downloads them in order, appending each to a .ts file in the working directory. Start
 * and end times are parsed from the tail of each URL, and a segment is written only if it starts
 * at or after the end of the last one written, so overlapping playlist polls don't write data
 * twice. Once a file spans fileLength minutes it is moved into the out directory and a new file is
 * begun. putSegments and record share the queue under this object's monitor.
 */
package ru.daldatra.record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class Recorder extends Thread {
    
  /**
   * Guarded by this object's monitor. The list is created in the constructor, before the thread
   * starts, so putSegments can be called at once.
   */
  private volatile ArrayList<String> segments;

  /**
   * Start of the current output file, in the same units as the parsed segment times; null until
   * the first segment is seen.
   */
  private Long startTime = null;

  /**
   * End time of the last segment written; segments starting before it are dropped.
   */
  private Long endTime = null;
  private Proxy proxy = null;
  private int fileLength = 1;
  private String uikName;
  
  File recordFile = null;
  
  PrintStream log;

  public Recorder(String uikName, String proxyHost, int proxyPort, int fileLength, PrintStream log) {
    this.log = log;
    if (proxyHost != null)
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    this.fileLength = fileLength;
    this.uikName = uikName;
    this.segments = new ArrayList<String>();
  }

  @Override
  public void run() {
    while (!this.isInterrupted()) {
      this.record();
    }
  }

  /**
   * Holds the monitor for the whole batch, so putSegments blocks while segments are being
   * downloaded; wait releases it while the queue is empty.
   */
  private synchronized void record() {

    if (segments.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {
        // Returns with the queue untouched; run then checks the interrupt flag.
        return;
      }
    }
    for (Iterator<String> segIterator = segments.iterator(); segIterator.hasNext();) {
      String segment = segIterator.next();
      // Takes the last 27 characters and splits on "-"; in each part dots are removed and a "0"
      // appended, so a part "12.34" becomes 12340.
      String[] ts = segment.substring(segment.length() - 27).split("-");
      String sStart = ts[0].replace(".", "") + "0";
      String sEnd = ts[1].replace(".", "") + "0";
      long lStart = Long.parseLong(sStart);
      long lEnd = Long.parseLong(sEnd);
      if (startTime == null)
        startTime = endTime = lStart;
      if (lStart < endTime) { // Requested earlier than recorded. Skip. 
        segIterator.remove();
        continue;
      }
      boolean isRecord = recordSegment(lStart, segment);
      if (isRecord) {
        // endTime moves only on success; a failed segment is removed here but, if a later poll
        // lists it again, its start still passes the check and it is retried.
        endTime = lEnd;
        log.println("Added new segment: " + segment);
      }
      segIterator.remove();
    }
  }

  public synchronized void putSegments(ArrayList<String> segments) {
    // Sorts the caller's list in place by string order before queueing.
    Collections.sort(segments);
    for (String segment : segments) {
      if (this.segments.contains(segment))
        continue;
      this.segments.add(segment);
    }
    // Wakes the recorder if it is waiting on an empty queue.
    notify();
  }
  
  private void openFile() {
    // startTime is used as milliseconds; the file name carries day and time in the default time
    // zone.
    Date startDate = new Date(startTime);
    SimpleDateFormat dhms = new SimpleDateFormat("dd_HHmmss");
    recordFile = new File("elect2012_" + uikName + "_" + dhms.format(startDate) + ".ts");
    log.println("Create new file: " + recordFile.getName());
  }
  
  private boolean recordSegment(long lStart, String segment) {
    
    FileOutputStream osFile = null;
    
    if (recordFile == null)
      openFile();
    
    // With fileLength 60, a segment starting 3,600,000 or more after startTime closes the current
    // file and opens one named after that segment.
    if (lStart >= startTime + fileLength * 60000) {
      // Закрываем файл и устанавливаем новое время.
      startTime = lStart;
      // Переносим в папку out
      new File("out").mkdir();
      recordFile.renameTo(new File("out" + File.separator + recordFile.getName()));
      openFile();
    }

    try {
      // Opened in append mode, so each segment is added after those already in the file.
      osFile = new FileOutputStream(recordFile, true);
    } catch (FileNotFoundException fnfe1) {
      log.println("Can't open file: " + recordFile.getName() + "(" + fnfe1.getMessage() + ")");
      // Открываем новый. Начинаем писать с текущего сегмента.
      startTime = lStart;
      Date startDate = new Date(startTime);
      SimpleDateFormat dhms = new SimpleDateFormat("dd_HHmmss");
      // The fallback file uses a different prefix and restarts the file timing at this segment.
      recordFile = new File("vybory2012_" + uikName + "_" + dhms.format(startDate) + ".ts");
      log.println("Create new file: " + recordFile.getName());
      try {
        osFile = new FileOutputStream(recordFile, true);
      } catch (FileNotFoundException fnfe2) {
        log.println("Can't open file: " + recordFile.getName() + "(" + fnfe2.getMessage() + ")");
        return false;
      }
    }
    
    // Получаем сегмент
    URL urlSegment = null;

    try {
      urlSegment = new URL(segment);
    } catch (MalformedURLException mue) {
      log.print("Error in url: " + segment + "\n");
      try { osFile.close(); } catch (IOException e) { }
      return false;
    }

    InputStream isSegment = null;

    try {      
      URLConnection conSegment = null;
      if (proxy == null)
        conSegment = urlSegment.openConnection();
      else
        conSegment = urlSegment.openConnection(proxy);
      
      isSegment = conSegment.getInputStream();                

      byte buff[] = new byte[8192];
      int bytesRead = 0;
      // Copies the response in 8192-byte chunks; on an IOException, bytes already written stay in
      // the file.
      while ((bytesRead = isSegment.read(buff)) != -1) {
          osFile.write(buff, 0, bytesRead);
      }   
      if(osFile != null)
        try { osFile.flush(); osFile.close(); } catch(IOException e) { }
    } catch (IOException ioe) {
      log.print("Can't record segment: " + segment + " (" + ioe.getMessage() + ")\n");
      if (isSegment != null)
        try {
          isSegment.close();
        } catch (IOException e) {
        }
      try { osFile.close(); } catch (IOException e) { }
      return false;
    }
    if (isSegment != null)
      try {
        isSegment.close();
      } catch (IOException ee) {
      }

    // Reached only after the whole segment has been copied.
    return true;
  }

}
