/*
 * Static helpers for strings, BigDecimal numbers with a decimal comma, dates, and error logging.
 * The two shared SimpleDateFormat objects keep mutable state, so every use locks the format
 * object. Each log entry opens the program log in pure-append mode, writes the entry and a
 * separator, and closes the log again.
 */
package kasa.library;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Pomocne funkcie pre retazce, cisla, datumy a zapis chyb do logu programu.
 */
public final class TngUtilities {

    private TngUtilities() {
    }

    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * randomString draws from this generator over the 36 characters below.
     */
    private static final SecureRandom random = new SecureRandom();
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Nazov logu programu (subor log/kasa.log v pracovnom priecinku).
     */
    public static final String LOG_NAME = "kasa";

//--- Retazce

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }

    /**
     * Skrati text na najviac maxLength znakov.
     */
    public static String strTruncate(String text, int maxLength) {
        // A null text, or one that is already short enough, comes back as the same object.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * Odstrani count znakov zo zaciatku textu.
     */
    public static String strCut(String text, int count) {
        if (text == null) {
            return null;
        }
        // Example: strCut("ABCD", 1) gives "BCD"; a count at or past the length gives an empty
        // string.
        return count >= text.length() ? "" : text.substring(count);
    }

    /**
     * Odstrani count znakov z konca textu.
     */
    public static String strCutEnd(String text, int count) {
        if (text == null) {
            return null;
        }
        // Example: strCutEnd("ABCD", 1) gives "ABC".
        return count >= text.length() ? "" : text.substring(0, text.length() - count);
    }

    /**
     * Spoji text a pripojovany text oddelovacom; prazdna cast sa vynecha aj s oddelovacom.
     */
    public static String strExt(String text, String separator, String ext) {
        // Examples: ("A", ", ", "B") gives "A, B"; ("", ", ", "B") gives "B"; ("A", ", ", null)
        // gives "A".
        if (isEmpty(ext)) {
            return text;
        }
        if (isEmpty(text)) {
            return ext;
        }
        return text + separator + ext;
    }

    public static char strFirstChar(String text, char defaultChar) {
        return isEmpty(text) ? defaultChar : text.charAt(0);
    }

    /**
     * Rozdeli text podla oddelovaca (prazdne casti vynecha); bez casti vrati null.
     */
    public static String[] strTokenizeOrNull(String text, char separator) {
        if (isEmpty(text)) {
            return null;
        }
        // StringTokenizer skips empty parts, so "a;;b" gives {a, b}; a text of only separators has
        // no tokens and returns null.
        StringTokenizer st = new StringTokenizer(text, String.valueOf(separator));
        if (!st.hasMoreTokens()) {
            return null;
        }
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = st.nextToken();
        }
        return result;
    }

    /**
     * Oreze medzery vsetkych poloziek pola na mieste; null pole nechava.
     */
    public static void arrayItemsTrim(String[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                array[i] = array[i].trim();
            }
        }
    }

    /**
     * Mnozina orezanych neprazdnych poloziek pola; pre null pole prazdna mnozina.
     */
    public static Set<String> arrayToSetWithTrim(String[] array) {
        Set<String> set = new LinkedHashSet<>();
        if (array != null) {
            for (String item : array) {
                // Items keep their first-seen order, and an item that repeats after trimming is
                // kept once.
                if (item != null && !item.trim().isEmpty()) {
                    set.add(item.trim());
                }
            }
        }
        return set;
    }

    /**
     * Nahodny retazec z velkych pismen a cislic.
     */
    public static String randomString(int length) {
        StringBuilder h = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is chosen on its own, with every one of the 36 equally likely.
            h.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return h.toString();
    }

    /**
     * Precita cely prud ako text; prud nezatvara.
     */
    public static String readString(InputStream is, Charset charset) throws Exception {
        return new String(is.readAllBytes(), charset);
    }

//--- Cisla

    /**
     * Cislo s desatinnou ciarkou, bez oddelovaca tisicov, napr. "9999,99"; null ako "".
     */
    public static String numberToString(BigDecimal number) {
        if (number == null) {
            return "";
        }
        // toPlainString avoids exponent notation, so 1E+3 prints as 1000.
        return number.toPlainString().replace('.', ',');
    }

    public static String numberToStringShrinkDecimals(BigDecimal number, int minDecimals) {
        // Example: 12.500 with minDecimals 1 becomes 12.5 and is shown as "12,5".
        return numberToString(shrinkDecimals(number, minDecimals));
    }

    /**
     * Suma na dve desatinne miesta, napr. "12,50".
     */
    public static String price(BigDecimal number) {
        if (number == null) {
            return "";
        }
        // HALF_UP turns 12.345 into 12.35, printed as "12,35".
        return numberToString(number.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Zaokruhli na najviac maxDecimals miest a odstrani koncove nuly az po minDecimals miest.
     */
    public static BigDecimal trimDecimals(BigDecimal number, int minDecimals, int maxDecimals) {
        if (number == null) {
            return null;
        }
        // Example: 1.23456 with maxDecimals 3 rounds to 1.235; 2.5000 with maxDecimals 3 is not
        // rounded and then shrinks to 2.5 when minDecimals is 0.
        if (number.scale() > maxDecimals) {
            number = number.setScale(maxDecimals, RoundingMode.HALF_UP);
        }
        return shrinkDecimals(number, minDecimals);
    }

    /**
     * Odstrani koncove nuly za desatinnou ciarkou, ponecha aspon minDecimals miest; nezaokruhluje.
     */
    public static BigDecimal shrinkDecimals(BigDecimal number, int minDecimals) {
        if (number == null) {
            return null;
        }
        // stripTrailingZeros can give a negative scale: 100 becomes 1E+2, and setScale brings it
        // back to 100 when minDecimals is 0; 12.00 with minDecimals 2 stays 12.00.
        BigDecimal h = number.stripTrailingZeros();
        if (h.scale() < minDecimals) {
            h = h.setScale(minDecimals);
        }
        return h;
    }

//--- Datumy

    public static String dateTimeToStr(Date date) {
        return dateTimeToStr(date, sdfDateTime);
    }

    public static String dateTimeToStr(Date date, SimpleDateFormat sdf) {
        if (date == null) {
            return "";
        }
        // Callers that share a format take turns on it, because SimpleDateFormat is not safe to
        // use from several threads at once.
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

    public static String dateTimeToStr(long millis, SimpleDateFormat sdf) {
        return dateTimeToStr(new Date(millis), sdf);
    }

    public static String dateToStr(Date date) {
        return dateTimeToStr(date, sdfDate);
    }

    /**
     * Datum bez casu, ak je cas polnoc; inak datum s casom.
     */
    public static String dateOrDateTimeToStr(Date date) {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Midnight is checked in the default time zone; any non-zero millisecond makes the
        // date-time form be used.
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
        return midnight ? dateToStr(date) : dateTimeToStr(date);
    }

    /**
     * Prevedie text podla formatu na datum; prazdny text da null, nespravny text chybu.
     */
    public static Date strToDateTime(String text, SimpleDateFormat sdf) throws Exception {
        if (isEmpty(text)) {
            return null;
        }
        synchronized (sdf) {
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(text, pos);
            // Parsing with a position stops at the first unparsed character instead of throwing;
            // requiring the index to reach the end rejects text that has extra characters after a
            // valid date.
            if (date == null || pos.getIndex() != text.length()) {
                throw new Exception(Nat.nox("Nesprávny dátum a čas: %1, očakávaný formát: %2", text, sdf.toPattern()));
            }
            return date;
        }
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate(); // java.sql.Date nema toInstant()
    }

    /**
     * Porovna datumy len podla dna: zaporne, 0 alebo kladne cislo; null je pred kazdym datumom.
     */
    public static int dateCompare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls compare equal, and a single null sorts first.
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        // Only the day counts, so 10:00 and 23:59 on the same day compare as 0.
        return toLocalDate(date1).compareTo(toLocalDate(date2));
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar carries into the next month or year, so 31.01. plus one day gives 01.02.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * Pocet dni od date2 do date1 (kladny, ak je date1 neskor), podla kalendarnych dni.
     */
    public static int dateDifferenceDays(Date date1, Date date2) {
        // Calendar days are counted, so 23:00 on one day to 01:00 on the next gives 1 even though
        // only two hours passed.
        return (int) ChronoUnit.DAYS.between(toLocalDate(date2), toLocalDate(date1));
    }

//--- Chyby

    /**
     * Zapise chybu so vsetkymi detailmi do logu programu a na standardny chybovy vystup.
     */
    public static void exceptionLog(Throwable e) {
        log(exceptionDetails(e));
    }

    /**
     * Zapise text chyby do logu programu a na standardny chybovy vystup.
     */
    public static void errorLog(String text) {
        log(text);
    }

    private static void log(String text) {
        String h = dateTimeToStr(new Date()) + " " + text;
        System.err.println(h);
        // A new log object for each entry keeps nothing open between calls; pure append skips the
        // opening header because each entry has its own timestamp.
        TngLogFile log = new TngLogFile();
        log.setPureAppend(true);
        log.open(LOG_NAME);
        log.write(h);
        log.writeSeparator();
        log.close();
    }

    /**
     * Spravy chyby a jej priciin, kazda na novom riadku (bez spravy nazov triedy).
     */
    public static String exceptionText(Throwable e) {
        StringBuilder h = new StringBuilder();
        // Follows the cause chain and stops at a cause that is its own cause. Example: a wrapper
        // with message "Save failed" whose cause has no message gives "Save failed" and, on the
        // next line, the cause's class name.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (h.length() > 0) {
                h.append('\n');
            }
            h.append(isEmpty(t.getMessage()) ? t.getClass().getName() : t.getMessage());
        }
        return h.toString();
    }

    /**
     * Cely vypis chyby s priecinami a zasobnikom volani.
     */
    public static String exceptionDetails(Throwable e) {
        StringWriter sw = new StringWriter();
        // try-with-resources closes the PrintWriter; the text is already held in the StringWriter.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
