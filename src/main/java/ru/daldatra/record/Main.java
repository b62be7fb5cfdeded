/*
 * Reads the file named by the first argument, starts one Downloader thread per line, then waits
 * for all of them to finish.
 */
package ru.daldatra.record;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Main {
    
    public static void main(String[] args) throws IOException, InterruptedException {
        Vector<Thread> threads = new Vector<Thread>();
        System.out.print("test");
        BufferedReader rdr = new BufferedReader(new FileReader(args[0]));
        while (true) {
            String l = rdr.readLine();
            if (l == null)
                    break;
            // Fields are split on runs of spaces or tabs in the order name, address, cid; a line
            // with fewer than three fields throws ArrayIndexOutOfBoundsException.
            String[] parts = l.split("[ \t]+");
            String name = parts[0], addr = parts[1], cid = parts[2];
            Downloader d = new Downloader(cid, addr, name);
            d.start();
            threads.add(d);
        }
        rdr.close();
        // join blocks until each Downloader ends, which in practice means until the process is
        // stopped.
        for (Thread t: threads) {
            t.join();
        }
    }
}
