// Stand-in for the Portos fiscal module (eKasa): issues receipt numbers, BKP and FIK codes for the
// cash-in/out documents it fiscalizes and keeps them by voucher xx in portos/doklady.properties of
// the working folder (so a follow-up finds them instead of issuing again), writes what it prints
// to portos/tlac.txt, and keeps each issued receipt as portos/<xx>.txt, which pdfLoadAsBase64
// returns (Base64 of the receipt text, in place of the module's PDF).
package kasa.device;

import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

public class FiskalPortos implements Fiskal {

    private static final Path DIR = Path.of("portos");
    private static final Path STORE = DIR.resolve("doklady.properties");
    private static final String LAST_NUMBER = "posledne.cislo";

    private final String cashRegisterCode;

    public FiskalPortos(String cashRegisterCode) {
        this.cashRegisterCode = cashRegisterCode;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    @Override
    public boolean needItemStornoOrigdok() {
        return true;
    }

    @Override
    public synchronized boolean findDocument(String xx, FiskalDocResult result) throws Exception {
        String value = load().getProperty(xx);
        if (value == null) {
            return false;
        }
        String[] f = value.split(";");
        result.dandoklad = Integer.parseInt(f[0]);
        result.dfisk = new Date(Long.parseLong(f[1]));
        result.bkp = f[2];
        result.fik = f[3];
        result.kasa_2 = cashRegisterCode;
        return true;
    }

    @Override
    public synchronized void cashInOut(String xx, BigDecimal suma, String info, FiskalDocResult result) throws Exception {
        Properties store = load();
        int number = Integer.parseInt(store.getProperty(LAST_NUMBER, "0")) + 1;
        Date now = new Date();
        byte[] sha = MessageDigest.getInstance("SHA-1").digest((cashRegisterCode + ";" + xx + ";" + number + ";" + suma + ";" + now.getTime())
                .getBytes(StandardCharsets.UTF_8));
        String hex = HexFormat.of().withUpperCase().formatHex(sha);
        result.dandoklad = number;
        result.dfisk = now;
        result.bkp = String.join("-", hex.substring(0, 8), hex.substring(8, 16), hex.substring(16, 24), hex.substring(24, 32), hex.substring(32, 40));
        result.fik = "O-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        result.kasa_2 = cashRegisterCode;

        String text = "PORTOS " + cashRegisterCode + "\n" + (suma.signum() < 0 ? "VÝBER" : "VKLAD") + "\n" + info + "\nSUMA: " + suma + " EUR"
                + "\nDoklad č. " + number + "  " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(now)
                + "\nBKP: " + result.bkp + "\nFIK: " + result.fik;
        Files.writeString(DIR.resolve(xx + ".txt"), text, StandardCharsets.UTF_8);
        store.setProperty(LAST_NUMBER, Integer.toString(number));
        store.setProperty(xx, number + ";" + now.getTime() + ";" + result.bkp + ";" + result.fik);
        try (Writer w = Files.newBufferedWriter(STORE, StandardCharsets.UTF_8)) {
            store.store(w, "Portos stand-in: xx=number;time;bkp;fik");
        }
        printText(text, 3);
    }

    @Override
    public synchronized void printText(String text, int feedLines) throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("tlac.txt"), text + "\n".repeat(feedLines + 1) + "-".repeat(40) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public String pdfLoadAsBase64(String xx) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(DIR.resolve(xx + ".txt")));
    }

    private Properties load() throws Exception {
        Files.createDirectories(DIR);
        Properties p = new Properties();
        if (Files.exists(STORE)) {
            try (Reader r = Files.newBufferedReader(STORE, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }
}
