// Stand-in for the Coop Bonus server, the outside loyalty service that kasa.plugin.Coop talks to
// (it cannot be had here). It serves https://<host>:443/v16/<service> for every service Coop calls,
// answers with the fields Coop reads, checks the login (password = the register code reversed)
// and the Bearer token, and keeps its own state in memory: loyalty cards, gift cards and bonus
// codes read from coop-bonus-server.properties (classpath, or --data FILE), registered vouchers by
// FSID, uploaded receipts, reservations by secret with their commit or cancel, gift card balances,
// released and used codes. Coop reaches it through the hosts file stubs/hosts and trusts its
// certificate from the key store stubs/coop-bonus.p12, which was made with:
//   keytool -genkeypair -alias coopbonus -keyalg RSA -keysize 2048 -validity 36500
//     -dname "CN=bonusservice-test.example"
//     -ext "SAN=dns:bonusservice-test.example,dns:bonusservice.example"
//     -storetype PKCS12 -keystore stubs/coop-bonus.p12 -storepass coopbonus
//     -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE
// (certificates unencrypted, so the program reads it as trust store without a password).
// Start: java -cp target/classes:target/lib/* coopbonus.CoopBonusServer [--port 443]
//   [--keystore stubs/coop-bonus.p12] [--data FILE]
package coopbonus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kasa.library.api.DataNode;
import kasa.library.api.JsonNodeParser;

public class CoopBonusServer {

    public static final String KEYSTORE = "stubs/coop-bonus.p12";
    public static final String KEYSTORE_PASSWORD = "coopbonus";
    public static final String DATA = "coop-bonus-server.properties";

    private static final JsonFactory JSON = new JsonFactory();

    /** Loyalty card: role|status|name|region|obrat|zostatokZlava|zostatokPodiel|mailTyp|eDoklad|payout(T/F). */
    public final Map<String, String[]> cards = new HashMap<>();
    /** Gift card: state|balance|validTill|region|ean. */
    public final Map<String, String[]> dcards = new HashMap<>();
    /** Bonus: type|status|game|name|amount|goodsCode|validFrom|validTill|useFrom|useTo|filterFrom|filterTo|polozkaFilter|polozkaZlava. */
    public final Map<String, String[]> bonuses = new HashMap<>();
    /** Registered vouchers by FSID: the request body, with the bonusId and "online"/"offline". */
    public final Map<String, DataNode> documents = new LinkedHashMap<>();
    public final Map<String, String> bonusIds = new HashMap<>();
    public final Map<String, String> registerMode = new HashMap<>();
    /** Uploaded receipts by bonusId (decoded). */
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** Reservations by secret: card|amount|kind(3, 8 or D)|state(R reserved, C cancelled, K committed)|bonusId. */
    public final Map<String, String[]> reservations = new HashMap<>();
    public final List<String> releasedCodes = new ArrayList<>();

    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> registers = new ArrayList<>();
    private String[] win;
    private final AtomicInteger counter = new AtomicInteger();
    private HttpsServer server;

    public CoopBonusServer(Properties data) {
        load(data);
    }

    /** Replaces the whole state by the data; logins stay. */
    public synchronized void load(Properties data) {
        for (Map<?, ?> m : List.of(cards, dcards, bonuses, documents, bonusIds, registerMode, uploads, reservations)) {
            m.clear();
        }
        releasedCodes.clear();
        registers.clear();
        for (String key : data.stringPropertyNames()) {
            String[] f = data.getProperty(key).split("\\|", -1);
            if (key.startsWith("card.")) {
                cards.put(key.substring(5), f);
            } else if (key.startsWith("dcard.")) {
                dcards.put(key.substring(6), f);
            } else if (key.startsWith("bonus.")) {
                bonuses.put(key.substring(6), f);
            }
        }
        registers.addAll(List.of(data.getProperty("registers", "").split(",")));
        win = data.getProperty("win", "").split("\\|", -1);
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        String keystore = KEYSTORE;
        Properties data = loadData(null);
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--keystore" -> keystore = args[i + 1];
                case "--data" -> data = loadData(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        new CoopBonusServer(data).start(port, keystore);
        System.out.println("Coop Bonus server stand-in on port " + port);
    }

    /** The data file, from the classpath when file is null. */
    public static Properties loadData(String file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = file == null ? CoopBonusServer.class.getClassLoader().getResourceAsStream(DATA) : new FileInputStream(file);
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public void start(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v16/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) {
        try (ex) {
            String service = ex.getRequestURI().getPath().substring("/v16/".length());
            DataNode req = JsonNodeParser.jsonToNode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> resp;
            int status = 200;
            if (service.equals("login") || service.equals("CheckRegisterPWD")) {
                resp = login(service, req);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String register = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (register == null) {
                    status = 401;
                    resp = err(-302, "Unauthorized");
                } else if (req.getStrCanNull("cashRegisterCode") != null && !register.equals(req.getStrCanNull("cashRegisterCode"))) {
                    resp = err(-202, "Register not registered");
                } else {
                    resp = service(service, req);
                }
            }
            byte[] body = toJson(resp).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception e2) {
                // the response was already started
            }
        }
    }

    private Map<String, Object> login(String service, DataNode req) throws Exception {
        boolean pwd = service.equals("CheckRegisterPWD");
        String user = req.getStrCanNull(pwd ? "cashRegisterCode" : "username");
        String password = req.getStrCanNull(pwd ? "cashRegisterSecret" : "password");
        if (user == null || !registers.contains(user) || !new StringBuilder(user).reverse().toString().equals(password)) {
            return err(pwd ? -203 : -301, "Login failed");
        }
        Map<String, Object> r = ok();
        if (!pwd) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            r.put("token", token);
        }
        return r;
    }

    private Map<String, Object> service(String service, DataNode req) throws Exception {
        switch (service) {
            case "CheckCode": {
                String code = req.getStrNotNull("bonusCode");
                String[] b = bonuses.get(code);
                if (b == null) {
                    return err(-404, "Unknown code");
                }
                Map<String, Object> item = map("bonusCode", code, "gameCode", b[2], "bonusType", num(b[0]), "bonusStatus", num(b[1]),
                        "bonusName", b[3], "amount", dec(b[4]), "goodsCode", b[5], "validFrom", b[6], "validTill", b[7]);
                if (!b[8].isEmpty()) {
                    item.putAll(map("useFrom", num(b[8]), "useTo", num(b[9]), "filterFrom", num(b[10]), "filterTo", num(b[11]),
                            "polozkaFilter", b[12], "polozkaZlava", b[13]));
                }
                return put(ok(), "bonusItem", List.of(item));
            }
            case "CheckCard":
                return checkCard(req.getStrNotNull("customerIdentity"));
            case "CheckFSID": {
                String bonusId = bonusIds.get(req.getStrNotNull("FSID"));
                return bonusId == null ? err(-101, "Document does not exist") : put(ok(), "bonusID", bonusId);
            }
            case "RegisterOnline":
            case "RegisterOffline":
                return register(req, service.equals("RegisterOnline"));
            case "Upload": {
                String bonusId = req.getStrNotNull("bonusId");
                if (!bonusIds.containsValue(bonusId)) {
                    return err(-101, "Document does not exist");
                }
                uploads.put(bonusId, Base64.getDecoder().decode(req.getStrNotNull("Data")));
                return ok();
            }
            case "releaseCode": {
                String code = req.getStrNotNull("bonusCode");
                String[] b = bonuses.get(code);
                if (b == null || !b[0].equals("1") || !b[1].equals("0")) {
                    return err(-404, "Code cannot be released");
                }
                b[1] = "1";
                releasedCodes.add(code);
                return put(ok(), "bonusText", "Potvrdenie o prevzatí darčeka|" + b[3] + "|" + code);
            }
            case "UpdateCardReserve":
            case "UpdateDCardReserve":
                return reserve(req, service.equals("UpdateDCardReserve"));
            case "UpdateCardCancel":
            case "UpdateDCardCancel":
            case "UpdateCardCommit":
            case "UpdateDCardCommit":
                return finish(req, service.startsWith("UpdateD"), service.endsWith("Commit"));
            default:
                return err(-204, "Unknown service " + service);
        }
    }

    private Map<String, Object> checkCard(String code) {
        List<Object> r = new ArrayList<>();
        String[] c = cards.get(code);
        String[] d = dcards.get(code);
        if (d == null && code.startsWith("BONDK-")) {
            d = new String[] {"-1", "0", "", "", ""};
        }
        if (d != null) {
            r.add(result("Typ Karty", 1));
            r.add(result("Karta stav", num(d[0])));
            r.add(result("Zostatok Na Karte", dec(d[1])));
            r.add(result("Karta Region", d[3]));
            r.add(result("Karta EAN", d[4]));
            r.add(result("Info O Karte", "Stav " + d[0]));
            if (!d[2].isEmpty()) {
                r.add(map("resultName", "Platnost Karty", "resultStatus", "Info", "resultDateValue", d[2]));
            }
            return put(ok(), "results", r);
        }
        if (c == null) {
            r.add(result("Typ Karty", 0));
            r.add(result("Status Karty", 0));
            return put(err(-201, "Card does not exist"), "results", r);
        }
        r.add(result("Typ Karty", 0));
        r.add(result("Status Karty", num(c[1])));
        r.add(result("Rola Drzitela Karty", c[0]));
        r.add(result("Region Zakaznik MailTyp", num(c[7])));
        r.add(result("eDoklad", num(c[8])));
        r.add(result("Meno Zakaznika", c[2]));
        r.add(result("Karta Region", c[3]));
        r.add(result("Obrat Ocisteny", dec(c[4])));
        r.add(result("Obrat Peniaze Suma Zostatok", dec(c[5])));
        if (!c[6].isEmpty()) {
            r.add(result("Obrat Podiel Suma Zostatok", dec(c[6])));
        }
        return put(ok(), "results", r);
    }

    private Map<String, Object> register(DataNode req, boolean online) throws Exception {
        String fsid = req.getStrNotNull("fsid");
        if (bonusIds.containsKey(fsid)) {
            return err(-106, "FSID exists");
        }
        String bonusId = "BID" + counter.incrementAndGet();
        documents.put(fsid, req);
        bonusIds.put(fsid, bonusId);
        registerMode.put(fsid, online ? "online" : "offline");
        for (DataNode b : req.getArray("bonusItems")) {
            String[] bonus = bonuses.get(b.getStrNotNull("bonusCode"));
            if (bonus != null) {
                bonus[1] = "1";
            }
        }
        // A gift card sold on the voucher is activated with its value.
        for (DataNode item : req.getArray("items")) {
            String[] d = item.getStrCanNull("doplnokPolozka") == null ? null : dcards.get(item.getStrCanNull("doplnokPolozka"));
            if (d != null && d[0].equals("0")) {
                d[0] = "2";
                d[1] = item.getNumberNotNull("unitPrice").abs().toPlainString();
                d[2] = LocalDate.now().plusYears(1) + "T23:59:59";
            }
        }
        Map<String, Object> r = put(ok(), "bonusId", bonusId);
        if (!online) {
            return r;
        }
        List<Object> results = new ArrayList<>();
        results.add(map("resultStatus", "Info", "resultCode", "0", "resultName", "Doklad", "resultTextValue", "OK"));
        String card = req.getStrCanNull("customerIdentity");
        if (card != null && !cards.containsKey(card)) {
            results.add(map("resultStatus", "Warning", "resultCode", "-201", "resultName", "Zákaznícka karta", "resultTextValue", "Karta " + card + " neexistuje"));
        }
        r.put("results", results);
        // win = minAmount|game|name|text|type|amount: a voucher of at least minAmount wins a new code.
        List<Object> won = new ArrayList<>();
        if (win.length == 6 && req.getNumberNotNull("amount").compareTo(new BigDecimal(win[0])) >= 0) {
            String code = "BON-W" + String.format("%035d", counter.incrementAndGet());
            bonuses.put(code, new String[] {win[4], "0", win[1], win[2], win[5], "", "", "", "", "", "", "", "", ""});
            won.add(map("gameCode", win[1], "bonusName", win[2], "bonusText", win[3], "bonusCode", code));
        }
        r.put("bonusItems", won);
        return r;
    }

    private Map<String, Object> reserve(DataNode req, boolean dcard) throws Exception {
        String secret = req.getStrNotNull("cashRegisterSecret");
        String code = req.getStrNotNull(dcard ? "dKartaCislo" : "customerIdentity");
        BigDecimal amount = req.getNumberNotNull("amount").negate();
        String kind = dcard ? "D" : req.getStrNotNull("obratPohybType");
        String[] card = dcard ? dcards.get(code) : cards.get(code);
        int balanceField = dcard ? 1 : kind.equals("8") ? 6 : 5;
        String[] old = reservations.get(secret);
        if (old != null) {
            // The same secret again is the same reservation.
            if (old[0].equals(code) && new BigDecimal(old[1]).compareTo(amount) == 0 && old[2].equals(kind) && old[3].equals("R")) {
                return put(ok(), "zostatokNaKarte", dec(card[balanceField]));
            }
            return err(dcard ? -507 : -5, "Secret already used");
        }
        if (card == null) {
            return err(dcard ? -502 : -201, "Card does not exist");
        }
        if (dcard ? !card[0].equals("2") : !card[9].equals("T")) {
            return dcard ? err(-502, "Gift card is not active") : err(-4, "No payout period");
        }
        BigDecimal balance = card[balanceField].isEmpty() ? BigDecimal.ZERO : new BigDecimal(card[balanceField]);
        if (balance.compareTo(amount) < 0) {
            return err(dcard ? -505 : -5, "Nedostatočný zostatok na karte");
        }
        card[balanceField] = balance.subtract(amount).toPlainString();
        reservations.put(secret, new String[] {code, amount.toPlainString(), kind, "R", ""});
        return put(ok(), "zostatokNaKarte", dec(card[balanceField]));
    }

    private Map<String, Object> finish(DataNode req, boolean dcard, boolean commit) throws Exception {
        String[] res = reservations.get(req.getStrNotNull("cashRegisterSecret"));
        if (res == null || !res[3].equals("R") || res[2].equals("D") != dcard) {
            return dcard ? err(-506, "Gift card movement does not exist") : err(-606, "Reservation does not exist");
        }
        if (commit) {
            res[3] = "K";
            res[4] = req.getStrNotNull("bonusId");
        } else {
            res[3] = "C";
            String[] card = dcard ? dcards.get(res[0]) : cards.get(res[0]);
            int balanceField = dcard ? 1 : res[2].equals("8") ? 6 : 5;
            card[balanceField] = new BigDecimal(card[balanceField]).add(new BigDecimal(res[1])).toPlainString();
        }
        return ok();
    }

    private static Map<String, Object> result(String name, Object value) {
        // A null value (no balance) leaves the value out.
        String field = value instanceof String ? "resultTextValue" : value instanceof Integer ? "resultIntValue" : "resultDecValue";
        return map("resultName", name, "resultStatus", "Info", "resultCode", "0", field, value);
    }

    private static Integer num(String s) {
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    private static BigDecimal dec(String s) {
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Map<String, Object> ok() {
        return map("error", false, "resNum", 0);
    }

    private static Map<String, Object> err(int resNum, String message) {
        return map("error", true, "resNum", resNum, "message", message);
    }

    private static Map<String, Object> put(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String toJson(Object value) throws Exception {
        StringWriter w = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(w)) {
            write(g, value);
        }
        return w.toString();
    }

    private static void write(JsonGenerator g, Object v) throws Exception {
        if (v instanceof Map<?, ?> m) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getValue() != null && !"".equals(e.getValue())) {
                    g.writeFieldName((String) e.getKey());
                    write(g, e.getValue());
                }
            }
            g.writeEndObject();
        } else if (v instanceof List<?> l) {
            g.writeStartArray();
            for (Object o : l) {
                write(g, o);
            }
            g.writeEndArray();
        } else if (v instanceof Boolean b) {
            g.writeBoolean(b);
        } else if (v instanceof Integer i) {
            g.writeNumber(i);
        } else if (v instanceof BigDecimal d) {
            g.writeNumber(d);
        } else {
            g.writeString(String.valueOf(v));
        }
    }
}
