// Stand-in for the barcode scanner: a thread that reads lines from standard input and hands each
// non-empty line to Readers as a scanned barcode.
package kasa.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ScannerConsole extends Thread {

    public ScannerConsole() {
        super("ScannerConsole");
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.isBlank()) {
                    Readers.codeReaded(line.trim(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
