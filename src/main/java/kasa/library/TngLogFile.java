/*
 * Writes lines to log/<name>.log through one buffered writer. open creates the writer and close
 * flushes and releases it, so lines may not reach the file until close. While no log is open,
 * write does nothing.
 */
package kasa.library;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Textovy log v podpriecinku "log" pracovneho priecinka, subor nazov.log v UTF-8. Zapis sa vzdy
 * pripaja na koniec suboru. Chyba pri zapise logu sa len vypise na standardny chybovy vystup,
 * program pre nu nepadne.
 */
public class TngLogFile {

    public static final String FOLDER = "log";
    private static final String SEPARATOR = "----------------------------------------";

    private boolean pureAppend;
    private Writer writer;

    /**
     * Pri pureAppend sa zapisuje len zadany text; inak open najprv zapise hlavicku s datumom a
     * casom otvorenia.
     */
    public void setPureAppend(boolean pureAppend) {
        this.pureAppend = pureAppend;
    }

    public void open(String name) {
        // Closing first means a second open, even under another name, never leaves the previous
        // writer open.
        close();
        try {
            File dir = new File(FOLDER);
            // The result is ignored: if the folder cannot be made, opening the file fails and the
            // catch below handles it.
            dir.mkdirs();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, name + ".log"), true), StandardCharsets.UTF_8));
            if (!pureAppend) {
                write("=== " + TngUtilities.dateTimeToStr(new Date()) + " ===");
            }
        } catch (Exception e) {
            // Leaves the object closed, so the write calls that follow are no-ops.
            writer = null;
            System.err.println(Nat.nox("Log %1 sa nepodarilo otvoriť: %2", name, e));
        }
    }

    /**
     * Zapise text ako jeden riadok.
     */
    public void write(String text) {
        if (writer == null) {
            return;
        }
        try {
            // A null text is written as an empty line rather than the word null.
            writer.write(text == null ? "" : text);
            writer.write(System.lineSeparator());
        } catch (Exception e) {
            System.err.println(Nat.nox("Zápis do logu zlyhal: %1", e));
        }
    }

    /**
     * Zapise kazdy text na samostatny riadok; null vynecha.
     */
    public void writeLines(String... lines) {
        for (String line : lines) {
            if (line != null) {
                write(line);
            }
        }
    }

    public void writeSeparator() {
        write(SEPARATOR);
    }

    public void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Exception e) {
            System.err.println(Nat.nox("Log sa nepodarilo zatvoriť: %1", e));
        }
        // Cleared even when close failed, so a second close does nothing.
        writer = null;
    }
}
