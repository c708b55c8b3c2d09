package kasa.library;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * Nacitava prekladove slovniky a umoznuje na zaklade toho texty prekladat.
 */
public final class Nat {

    private Nat() {
    }

    public static final String LANG_SK = "SK";

    private static String lang = LANG_SK;
    private static HashMap<String, String> dictionary;
    private static Throwable error;

    public static Throwable getError() {
        return error;
    }

    /**
     * Nastavi jazyk a nacita slovniky. Ak sa slovnik nepodari nacitat alebo je
     * prazdny, texty sa neprekladaju a pripadna chyba je v getError().
     */
    public static void setLang(String language) {
        // Null or empty falls back to SK. The code is uppercased because it becomes part of the
        // file names.
        lang = language != null && !language.isEmpty()
                ? language.toUpperCase() : Nat.LANG_SK;

        // Any failure below leaves dictionary null, so a partly loaded dictionary is never used.
        // The error is stored, not thrown.
        dictionary = null;
        error = null;
        try {
            HashMap<String, String> dict = new HashMap<>();
            // The base file is required for every language except SK. The custom file is optional
            // and is loaded second, so its entries override the base ones for the same phrase.
            load(Paths.get("lang", lang + ".nat"), !Nat.LANG_SK.equals(lang), dict);
            load(Paths.get("custom", lang + "_custom.nat"), false, dict);
            if (!dict.isEmpty()) { // slovnik pouzijeme len ak nie je prazdny
                dictionary = dict;
            }

        } catch (Throwable e) {
            error = e;
        }
    }

    public static String getLang() {
        return lang;
    }

    /**
     * Vrati frazu bez prekladu.
     */
    public static String nox(String phrase) {
        return phrase;
    }

    /**
     * Vrati frazu bez prekladu, s doplnenymi argumentmi za %1,...
     */
    public static String nox(String phrase, Object... args) {
        return format(phrase, args);
    }

    /**
     * Vrati prelozenu frazu.
     */
    public static String x(String phrase) {
        return translate(phrase);
    }

    /**
     * Vrati prelozenu frazu, s doplnenymi argumentmi za %1,...
     */
    public static String x(String phrase, Object... args) {
        // Translation happens before formatting, so dictionary keys hold the raw %1 placeholders.
        phrase = translate(phrase);
        return format(phrase, args);
    }

    /**
     * Nahradi %1 az %9 prislusnym argumentom; neexistujuci argument nahradi
     * znakom '?'.
     */
    private static String format(String phrase, Object... args) {
        // Only a single digit counts. "%1 of %2, %12, %x" with the single argument 3 gives "3 of
        // ?, 32, %x". "%0" gives '?', a null argument gives "<NULL>", and a trailing '%' stays as
        // it is.
        StringBuilder result = new StringBuilder(phrase.length() + args.length * 10);
        for (int p = 0; p < phrase.length();) {
            int f = phrase.indexOf('%', p);
            if (f < 0) {
                result.append(phrase, p, phrase.length());
                break;
            }
            if (f != 0) {
                result.append(phrase, p, f);
            }
            char c = '\0';
            if (f + 1 < phrase.length()) {
                c = phrase.charAt(f + 1);
            }
            if (c >= '0' && c <= '9') { // vypis prvok n-ticky
                f++;
                int index = c - '0' - 1;
                if (index >= 0 && index < args.length) {
                    result.append(args[index] == null ? "<NULL>" : args[index].toString());
                } else {
                    result.append('?');
                }
            } else {
                result.append('%'); // cifra je nepovinna
            }
            p = f + 1;
        }
        return result.toString();
    }

    private static String translate(String phrase) {
        String h;

        if (dictionary == null) {
            return phrase;
        }
        h = dictionary.get(phrase);
        if (h == null) {
            return phrase;
        }
        return h;
    }

    // subor sa sklada z trojic riadkov: '#...', fraza, preklad
    private static void load(Path file, boolean mustExists, HashMap<String, String> dict) throws Exception {
        if (!Files.exists(file)) {
            if (mustExists) {
                throw new Exception(Nat.nox("Súbor jazykovej podpory nebol nájdený: %1", file.toAbsolutePath()));
            }
            return;
        }
        BufferedReader reader = null;
        try {
            reader = Files.newBufferedReader(file, charset);
            int row = 0;
            String[] threeLines = new String[3];
            while (readThreeLines(reader, threeLines)) {
                // The line is already trimmed and non-empty here, so charAt(0) cannot fail. A
                // blank line where a '#' line is expected is an error, so blank lines between
                // triples are rejected.
                if (threeLines[0] == null || threeLines[0].charAt(0) != '#') {
                    throw new Exception(Nat.nox("Na začiatku %1. riadku sa očakáva znak '#', súbor: %2", row + 1, file.toAbsolutePath()));
                }
                if (threeLines[1] == null) {
                    throw new Exception(Nat.nox("Prekladová fráza v %1. riadku je prázdna, súbor: %2", row + 2, file.toAbsolutePath()));
                }
                row += 3;
                /* neriesim, ze sa rovnaky kluc v slovniku objavi viac krat. len 
                posledny zostane.
                 */
                if (threeLines[2] != null) {
                    String phrase = stringEscapesOff(threeLines[1]);
                    String translation = stringEscapesOff(threeLines[2]);
                    dict.put(phrase, translation);
                }
            }
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Nacita az 3 riadky do threeLines, orezane; prazdne riadky a chybajuce
     * riadky na konci suboru su null. Vrati false, ak sa uz nenacital ziadny
     * riadok.
     */
    private static boolean readThreeLines(BufferedReader reader, String[] threeLines) throws Exception {
        threeLines[0] = null;
        threeLines[1] = null;
        threeLines[2] = null;
        int i;
        for (i = 0; i < 3; i++) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            // Blank lines become null. A missing line at the end of the file also stays null.
            threeLines[i] = !line.isEmpty() ? line : null;
        }
        return i > 0;
    }

    private static void closeReader(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Dictionary files must be encoded in this charset.
     */
    private static final Charset charset = Charset.forName("WINDOWS-1250");

    // prevedie escape sekvencie \t, \n, \f, \r; pri inom znaku za '\' ostane len ten znak
    private static String stringEscapesOff(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int i = text.indexOf('\\');
        if (i < 0) {
            return text;
        }
        StringBuilder h = new StringBuilder(text.length());
        h.append(text, 0, i);
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash at the very end is kept as it is. "\q" becomes "q".
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                c = text.charAt(i);
                if (c == 't') {
                    c = '\t';
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 'f') {
                    c = '\f';
                } else if (c == 'r') {
                    c = '\r';
                }
            }
            h.append(c);
        }
        return h.toString();
    }
}
