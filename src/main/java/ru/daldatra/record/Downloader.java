/*
 * Polls two M3U playlists on one host every 13 seconds and hands the segment URLs found in them to
 * a Recorder thread, which downloads and stores them. Each Downloader runs as its own thread,
 * writes its messages to a log file named after it, and starts one Recorder that shares that log.
 * The run loop never ends by itself: a failed playlist fetch is only logged and the next poll
 * follows, while a malformed URL ends the whole process.
 */
package ru.daldatra.record;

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
import java.util.ArrayList;
import java.util.Scanner;

public class Downloader extends Thread {
    
    String proxyHost = null;
    /**
     * Used only when proxyHost is non-null.
     */
    int proxyPort = 8080;
    String proxyUser = null;
    String proxyPassword = null;
    /**
     * Minutes per output file; Recorder multiplies it by 60000, so 60 starts a new file after one
     * hour of segment time.
     */
    int fileLength = 60;    
    Proxy proxy = null;    
    String ip, name, cid;
    PrintStream log;
   
    
    public Downloader(String cid, String ip, String name) throws FileNotFoundException {
        this.cid = cid;
        this.ip = ip;
        this.name = name;    
        // The log is created in the working directory; if it can't be opened, the exception
        // reaches the caller and no thread is started for this name.
        log = new PrintStream(new FileOutputStream("download-" + name + ".log"));
        setName("downloader-" + name);
    }

    
    @Override
    public void run() {
                
        URL urlVariantM3U = null, urlMasterM3U = null;         
        String sVariantM3U;
        String sMasterM3U;
        sVariantM3U = "http://" + ip + "/variant.m3u8?cid=" + cid + "&var=orig";
        sMasterM3U = "http://" + ip + "/master.m3u8?cid="+cid;


	try {
	    urlVariantM3U = new URL(sVariantM3U);             
            urlMasterM3U = new URL(sMasterM3U);
	} catch(MalformedURLException mue) {
	    log.print("Error in url: " + sVariantM3U + "\n"
		    + "Make sure that parameters had been identified correctly\n");
	    // System.exit stops the JVM, so every other Downloader and Recorder ends too.
	    System.exit(1);
	}				   
	
	if(proxyHost != null)
	    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));        
	
	// The Recorder gets the host and port rather than the Proxy object and builds its own.
	Recorder recorder = new Recorder(name, proxyHost, proxyPort, fileLength, log);
	recorder.start();                
	 	
	while(true) {
	      
	    // A fresh list on each poll; Recorder sorts it and drops URLs it already has queued.
	    ArrayList<String> segments = new ArrayList<String>();
	    
	    InputStream isVariantM3U = null;            
	    try {
		
		URLConnection conVariantM3U = null;
		if(proxy != null)
		    conVariantM3U = urlVariantM3U.openConnection(proxy);
		else
		    conVariantM3U = urlVariantM3U.openConnection();	     
		
		isVariantM3U = conVariantM3U.getInputStream();		
		Scanner scanM3U = new Scanner(isVariantM3U);
		
		while(scanM3U.hasNextLine()) {
		    String line = scanM3U.nextLine();
		    if(line.startsWith("#") || line.trim().isEmpty())
			continue;
                    segments.add("http://" + ip + line);
		}
	    } catch(IOException ioe) {
		log.print("Can't get M3U file: " + sVariantM3U + "\n");
	    } finally {
		if(isVariantM3U != null)
		    try { isVariantM3U.close(); } catch(IOException ioe) { }
	    }                         
            
            InputStream isMasterM3U = null;            
            try {

                URLConnection conMasterM3U = null;
                if(proxy != null)
                    conMasterM3U = urlMasterM3U.openConnection(proxy);
                else
                    conMasterM3U = urlMasterM3U.openConnection();	     

                isMasterM3U = conMasterM3U.getInputStream();		
                Scanner scanM3U = new Scanner(isMasterM3U);

                while(scanM3U.hasNextLine()) {
                    String line = scanM3U.nextLine();
                    // Only lines containing "segment.ts" count from the master playlist, unlike
                    // the variant playlist, where every non-comment, non-blank line does.
                    if(line.startsWith("#") || ! line.contains("segment.ts"))
                        continue;
                    segments.add("http://" + ip + line);
                }
            } catch(IOException ioe) {
                log.print("Can't get M3U file: " + sMasterM3U + "\n");
            } finally {
                if(isMasterM3U != null)
                    try { isMasterM3U.close(); } catch(IOException ioe) { }
            }	
	    
	    // Called even when both fetches failed; an empty list just wakes the recorder.
	    recorder.putSegments(segments);
	    
	    try {
		// 10 s plus 3 s, so about 13 seconds pass between polls.
		sleep(1000*10 + 3000);
	    } catch(InterruptedException ie) {
		
	    }
	}
    }               
}
