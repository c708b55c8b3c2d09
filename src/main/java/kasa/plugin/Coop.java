/*
 * Connects the cash register to a remote bonus service over HTTPS: it logs in, checks scanned
 * bonus codes, loyalty cards and gift cards, reserves and commits card payments, and registers
 * finished receipts. Every request builds a JSON body with a Jackson generator, goes through
 * createUrl and sendAndReceive, and comes back from resolveError as a parsed DataNode or as an
 * exception. Most calls first run reloginIfNeed, so they share one static bearer token that is
 * refreshed after two hours. Card and gift-card amounts are reserved while a receipt is paid, and
 * committed only once registerOnline or registerOffline has returned a bonusId. After that the
 * receipt PDF is uploaded and the local row gets its dwhexport mark, while rows still lacking that
 * mark are later found by SQL and resent with a progress window. All state sits in static fields
 * (token, stopwatches, switches), so the class is never instantiated.
 */
package kasa.plugin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kasa.AppInfo;
import kasa.Firma;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDef;
import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherPlatba;
import kasa.VoucherPlatbyUtils;
import kasa.WindowWorker;
import kasa.Zakaznik;
import kasa.device.FiskalPortos;
import kasa.device.FiskalVat;
import kasa.device.ScaleResult;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngConnection;
import kasa.library.TngLogFile;
import kasa.library.TngUtilities;
import kasa.library.api.DataNode;
import kasa.library.api.JsonNodeParser;
import kasa.library.api.RestUtils;
import kasa.swing.TngMsgException;
import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

public final class Coop
{
    /**
     * Public prefix for gift-card item codes; getCoopPaymentMethod sends the same text literally
     * as the payment method of gift-card payments.
     */
    public static final String ITEM_CODE_DCARD_PREFIX = "BONDK";

    /**
     * Prefixes tested together with fixed lengths by isBonusCode, isDcardCode and isCardCode; for
     * example, a bonus code must be exactly 40 characters and begin with BON-.
     */
    private static final String CODE_PREFIX_BONUS = "BON-";
    private static final String CODE_PREFIX_DCARD = "BONDK-";
    private static final String CODE_PREFIX_CARD = "999";

    /**
     * Gates sendDocsOfflineIfNeed: its overMinutesAndStart(30) call decides whether the
     * unsent-receipt query runs after a successful online send.
     */
    private static final Stopwatch stopwatchOffline = new Stopwatch();

    /**
     * Connect and read timeouts in milliseconds, applied to every request in sendAndReceive, so a
     * silent server fails a call after about four seconds in each phase.
     */
    private static final int CONNECTION_TIMEOUT = 4000;
    private static final int READ_TIMEOUT = 4000;

    /**
     * Parts handed to RestUtils.createUrl; the path becomes API_VERSION, a slash and the service
     * name, for example v16/login.
     */
    private static final String PROTOCOL = "https";
    private static final int PORT = 443;
    private static final String API_VERSION = "v16";
    private static final String URL_PREFIX_REAL = "bonusservice.example";
    private static final String URL_PREFIX_TEST = "bonusservice-test.example";
    /**
     * Register code used in test mode instead of the one read from the fiscal device; the password
     * is derived from it by reversal, just as in live mode.
     */
    private static final String USER_NAME_TEST = "TEST-CASH-REGISTER-CODE";

    /**
     * Pattern for timestamps exchanged with the server: bonus validity in responseCheckCode,
     * createDate in formatBodyVoucher and date values read from card results.
     */
    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Age of the current token; reloginIfNeed logs in again once this passes TOKEN_VALID_MINUTES.
     */
    private static final Stopwatch stopwatchTokenValid = new Stopwatch();
    private static final int TOKEN_VALID_MINUTES = 120;

    /**
     * Restarted whenever handleErrorsReduced shows an error in reduced mode; after
     * ERRORS_REDUCED_MINUTES a repeated error is shown again instead of only being logged.
     */
    private static final Stopwatch stopwatchErrorsReduced = new Stopwatch();
    private static final int ERRORS_REDUCED_MINUTES = 60;

    /**
     * Shared factory for the generators that write every request body.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Date part embedded in reservation secrets by generateNewAc.
     */
    private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    /**
     * Values for the ignoreError argument of sendAndReceive; each one except IGNORE_NONE lets
     * errorTextFromResponse accept exactly the resNum equal to its negated value, so IGNORE_606
     * accepts -606 and nothing else.
     */
    private static final int IGNORE_NONE = 0;
    private static final int IGNORE_101 = 101;
    private static final int IGNORE_201 = 201;
    private static final int IGNORE_506 = 506;
    private static final int IGNORE_606 = 606;
    private static final int IGNORE_4 = 4;

    /**
     * Card brands that make a bank-card payment count as a meal card in getCoopPaymentMethod; the
     * lookup uses Arrays.binarySearch, so the entries must stay in ascending String order or
     * matches are missed.
     */
    private static final String[] STRAVNE_KARTY =
    {
        "AXA",
        "CALLIOGASTRO",
        "DOXX",
        "EDENRED",
        "MEALCARD",
        "STRAVENKA ESK",
        "UP SLOVENSKO",
        "UPSK",
    };

    /**
     * Switches set from outside. isBonusEnabled needs both coopEnabled and bonusEnabled;
     * messagesEnabled controls the warnings from registerOnline; errosReduced turns on repeat
     * suppression in handleErrorsReduced and also removes the retry question; testMode selects the
     * test host and user; logEnabled writes each exchange to the bonus log.
     */
    public static boolean coopEnabled;
    public static boolean bonusEnabled;
    public static boolean messagesEnabled;
    public static boolean errosReduced;
    public static boolean testMode;
    public static boolean logEnabled;

    public static String COOP_FIRMA_KOD = "COOP";

    /**
     * Bearer token from login, shared by all authenticated requests; null means no valid login,
     * either before the first call or after a failed one.
     */
    private static String token;
    /**
     * Detail text of the last error handled in reduced mode, compared with the next one to tell a
     * repeat from a new error.
     */
    private static String lastErrorReduced = null;
    /**
     * Filled on the first call to getErrorText; maps server resNum codes to local messages.
     */
    private static HashMap<Integer, String> errorTexts;

    private Coop()
    {
        //not called
    }

    public static boolean isCoopEnabled()
    {
        return coopEnabled;
    }

    public static boolean isBonusEnabled()
    {
        return coopEnabled && bonusEnabled;
    }

    /**
     * Applies only to the live mode with the integration switched on: it warns when the fiscal
     * device is not FiskalPortos, because getCashRegisterCode can read the register code only from
     * that device. It only warns and changes no setting.
     */
    public static void checkConfig()
    {
        if (!coopEnabled)
        {
            return;
        }
        if (testMode)
        {
            return;
        }
        if (!(KasaShare.fiskal instanceof FiskalPortos))
        {
            TngSwing.msgWarning(Nat.nox("Pokladnica má aktívny ostrý Coop Bonus, ale nie je nakonfigurovaný fiškálny modul Portos"));
        }
    }

    /**
     * Sends the register code and its reversed form to CheckRegisterPWD without a token. It uses
     * the flags passed in rather than the static testMode and logEnabled, so a caller can try
     * settings other than the stored ones; any failure arrives as the exception from
     * sendAndReceive.
     */
    public static void testConnection(boolean testMode, boolean logEnabled) throws Exception
    {
        String username = getCashRegisterCode(testMode);
        String password = new StringBuilder(username).reverse().toString();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", username);
        json.writeStringField("cashRegisterSecret", password);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckRegisterPWD");
        sendAndReceive(url, body, null, logEnabled, IGNORE_NONE);
    }

    /**
     * Drops the old token before trying, so a failed login leaves token null and the next
     * reloginIfNeed tries again.
     */
    private static void login() throws Exception
    {
        resetLogin();
        
        //heslo je obrateny kod pokladnice
        String username = getCashRegisterCode(testMode);
        // For example, register code AB12 gives the password 21BA.
        String password = new StringBuilder(username).reverse().toString();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("username", username);
        json.writeStringField("password", password);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "login");
        DataNode nodeRoot = sendAndReceive(url, body, null, logEnabled, IGNORE_NONE);
        // getStrNotNull fails the login when the reply has no token, and then the null left by
        // resetLogin stays.
        token = nodeRoot.getStrNotNull("token");
        // The stopwatch starts only after the token is stored, so the age that reloginIfNeed
        // measures begins at a successful login.
        stopwatchTokenValid.start();
    }
    
    /**
     * Test mode returns the fixed test code and never touches the fiscal device. Live mode needs a
     * FiskalPortos device with a non-empty register code; otherwise the exception aborts whatever
     * request body was being built.
     */
    private static String getCashRegisterCode(boolean test) throws Exception
    {
        if (test)
        {
            return USER_NAME_TEST;
        }
        if (!(KasaShare.fiskal instanceof FiskalPortos))
        {
            throw new Exception(Nat.nox("Ostrý Coop Bonus server je možné použiť len pre fiškálny modul Portos"));
        }
        FiskalPortos portos = (FiskalPortos)KasaShare.fiskal;
        String code = portos.getCashRegisterCode();
        if (TngUtilities.isEmpty(code))
        {
            throw new Exception(Nat.nox("Fiškálny modul Portos nemá nastavený kód pokladnice"));
        }
        return code;
    }

    /**
     * Logs in when there is no token or the token is older than 120 minutes; at exactly 120
     * minutes it is still reused, because the test is strictly greater.
     */
    private static void reloginIfNeed() throws Exception
    {
        if (token == null || stopwatchTokenValid.getMinutes() > TOKEN_VALID_MINUTES)
        {
            login();
        }
    }

    /**
     * Clearing the token and unstarting its stopwatch together make the next reloginIfNeed log in
     * no matter how old the previous token was.
     */
    private static void resetLogin()
    {
        token = null;
        stopwatchTokenValid.unstart();
    }

    /**
     * Asks CheckCode about a scanned bonus code for this register; error replies have already
     * become exceptions inside sendAndReceive before the response is read.
     */
    private static CoopBonus checkCode(String bonusCode) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusCode", bonusCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCode");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckCode(nodeRoot, bonusCode);
    }

    /**
     * Builds a CoopBonus from the bonusItem array. Every element must echo the requested code or
     * the whole reply is rejected; when several elements match, the last one wins, because bonus
     * is replaced on each pass. A zero amount becomes null through zeroToNull and empty strings
     * become null, so callers test for null, not for zero or empty.
     */
    private static CoopBonus responseCheckCode(DataNode nodeRoot, String bonusCode) throws Exception
    {
        List<DataNode> dnaBonusItem = nodeRoot.getArray("bonusItem");
        if (dnaBonusItem.isEmpty())
        {
            throw new Exception(Nat.nox("Coop Bonus server nevrátil informácie o bonuse"));
        }
        CoopBonus bonus = null;
        for (DataNode dn : dnaBonusItem)
        {
            String returnedBonusCode = dn.getStrNotNull("bonusCode");
            if (!returnedBonusCode.equals(bonusCode))
            {
                throw new Exception(Nat.nox("Coop Bonus server vrátil odpoveď pre neočakávaný kód bonusu"));
            }
            bonus = new CoopBonus();
            bonus.bonusCode = bonusCode;
            bonus.gameCode = dn.getStrNotNull("gameCode");
            bonus.bonusType = dn.getIntNotNull("bonusType");
            bonus.bonusStatus = dn.getIntNotNull("bonusStatus");
            bonus.validFrom = TngUtilities.strToDateTime(dn.getStrCanNull("validFrom"), sdfDateTime);
            bonus.validTo = TngUtilities.strToDateTime(dn.getStrCanNull("validTill"), sdfDateTime);
            bonus.amount = KasaUtilities.zeroToNull(dn.getNumberCanNull("amount"));
            bonus.bonusName = TngUtilities.emptyToNull(dn.getStrCanNull("bonusName"));
            bonus.goodsCode = TngUtilities.emptyToNull(dn.getStrCanNull("goodsCode"));
            // The use and filter limits and the two item lists are read only for the XY bonus
            // type, and the limits are required there; other types keep the defaults of CoopBonus.
            if (CoopBonus.isXY(bonus.bonusType))
            {
                bonus.useFrom = dn.getIntNotNull("useFrom");
                bonus.useTo = dn.getIntNotNull("useTo");
                bonus.filterFrom = dn.getIntNotNull("filterFrom");
                bonus.filterTo = dn.getIntNotNull("filterTo");
                bonus.polozkaFilter = TngUtilities.emptyToNull(dn.getStrCanNull("polozkaFilter"));
                bonus.polozkaZlava = TngUtilities.emptyToNull(dn.getStrCanNull("polozkaZlava"));
            }
        }
        return bonus;
    }

    /**
     * Handles a finished type A receipt: registers it online, prints awarded bonuses, commits card
     * reservations, uploads the PDF and marks the row as exported. It returns true only when all
     * of that succeeded; a false result leaves the row unmarked for the offline resend.
     */
    public static boolean sendDocAndPrintBonusesAndCommitWithWait(Voucher voucher)
    {
        if (!isBonusEnabled())
        {
            return false;
        }
        if (voucher.typdokladu != 'A')
        {
            return false;
        }

        // The first pass registers online. After a failure and a confirmed retry, the second pass
        // only asks CheckFSID whether the server already holds the receipt and returns false
        // either way, so online registration and bonus printing run at most once per receipt.
        boolean retry = false;
        for (;;)
        {
            String bonusId;
            try
            {
                TngWaitCursor.setOn();
                if (retry)
                {
                    String fsid = getFsid(voucher);
                    bonusId = checkFsid(fsid);
                    // A non-null bonusId means the server has the receipt but later steps did not
                    // finish; the missing dwhexport mark is what brings it back in
                    // sendDocsOffline.
                    if (bonusId != null)
                    {
                        TngSwing.msgInfo(Nat.nox("Doklad nebol odoslaný kompletne na Coop Bonus server, odošle sa neskôr"));
                    }
                    return false;
                }
                // Commits and upload need the bonusId, and the export mark comes last, so a
                // failure in any earlier step leaves the receipt for the offline resend.
                bonusId = registerOnline(voucher);
                commitAllReservations(bonusId, voucher);
                uploadPdf(bonusId, voucher);
                voucherUpdateDwhExportAndCommit(KasaShare.connectionLocal, voucher.xx);
                break;
            }
            catch (Throwable e)
            {
                // Every failure, including a Throwable that is not an Exception, is wrapped with a
                // message about sending the receipt before handleErrorsReduced decides whether to
                // show it.
                Exception ee = new Exception(Nat.nox("Došlo k chybe pri odosielaní dokladu na Coop Bonus server"), e);
                handleErrorsReduced(ee);
            }
            finally
            {
                TngWaitCursor.setOff();
            }
            // In reduced-error mode no retry is offered; the receipt simply waits for the offline
            // resend.
            if (errosReduced)
            {
                return false;
            }
            if (!TngSwing.msgAsk(Nat.nox("Doklad nebol odoslaný na Coop Bonus server. Opakovať?")))
            {
                return false;
            }
            retry = true;
        }
        // Reached only after a full success; stopwatchOffline decides whether other unsent
        // receipts are checked now.
        sendDocsOfflineIfNeed();
        return true;
    }

    /**
     * Commits every reservation held by the receipt's payments, using the reservation secret
     * returned by getAuthCode and the new bonusId. Loyalty discount and share payments go to
     * UpdateCardCommit, gift-card payments to UpdateDCardCommit, and other payments are skipped;
     * the first failing commit stops the loop and propagates.
     */
    private static void commitAllReservations(String bonusId, Voucher voucher) throws Exception
    {
        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.platbaDef.isCoopKartaZlava() || vp.platbaDef.isCoopKartaPodiel())
            {
                cardReservationCommit(bonusId, vp.getAuthCode());
            }
            if (vp.platbaDef.isCoopDarcekovaKarta())
            {
                dcardReservationCommit(bonusId, vp.getAuthCode());
            }
        }
    }

    /**
     * Runs only for receipts whose isVystupCoop is set and only with a FiskalPortos device. A PDF
     * that cannot be loaded is logged and skipped, so the receipt can still be marked as exported,
     * whereas a failed upload propagates and keeps it unmarked.
     */
    private static void uploadPdf(String bonusId, Voucher voucher) throws Exception
    {
        if (!voucher.isVystupCoop())
        {
            return;
        }
        if (!(KasaShare.fiskal instanceof FiskalPortos))
        {
            return;
        }
        String data64;
        try
        {
            FiskalPortos portos = (FiskalPortos)KasaShare.fiskal;
            data64 = portos.pdfLoadAsBase64(voucher.xx);
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Z Portosu nie je možné načítať PDF dokladu %1", voucher.xx), e);
            TngUtilities.exceptionLog(ee);
            return;
        }

        // The login check comes after the PDF is loaded, so a skipped upload makes no network call
        // at all.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusId", bonusId);
        json.writeStringField("MimeType", "application/pdf");
        json.writeStringField("Data", data64);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "Upload");
        sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
    }

    /**
     * In normal mode every error is shown and the stopwatch is unstarted. In reduced mode an error
     * is shown when it differs from the previous one or when more than 60 minutes have passed
     * since the last shown error, and otherwise it is only logged.
     */
    private static void handleErrorsReduced(Throwable e)
    {
        if (errosReduced)
        {
            String h = TngUtilities.exceptionDetails(e);
            // && binds tighter than ||, so the test reads (a previous error exists and differs) or
            // (the time is over). Example: error A is shown, A again ten minutes later is only
            // logged, then a different error B is shown and restarts the stopwatch.
            if (lastErrorReduced != null && !lastErrorReduced.equals(h) || stopwatchErrorsReduced.getMinutes() > ERRORS_REDUCED_MINUTES) // tota istá chyba sa nebude znova zobrazovať
            {
                TngSwing.exceptionShow(e);
                stopwatchErrorsReduced.start();
            }
            else
            {
                TngUtilities.exceptionLog(e);
            }
            // Stored whether shown or logged, so the next comparison is always against the most
            // recent error.
            lastErrorReduced = h;
        }
        else
        {
            TngSwing.exceptionShow(e);
            stopwatchErrorsReduced.unstart();
        }
    }

    /**
     * Asks whether a receipt with this fiscal id is registered already. IGNORE_101 lets resNum
     * -101 through without an exception, and the method then returns the bonusID field or null
     * when the reply has none.
     */
    private static String checkFsid(String fsid) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("FSID", fsid);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckFSID");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_101);
        return nodeRoot.getStrCanNull("bonusID");
    }

    /**
     * Registers a stored receipt with the same body as registerOnline but without showing messages
     * or printing bonuses; used by the background resend.
     */
    private static String registerOffline(Voucher voucher) throws Exception
    {
        reloginIfNeed();

        String body = formatBodyVoucher(voucher);
        URL url = createUrl(testMode, "RegisterOffline");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return nodeRoot.getStrNotNull("bonusId");
    }

    /**
     * Sends the full receipt body. The reply carries the bonusId plus result messages and awarded
     * bonus items, which are shown and printed here before the caller commits reservations; a
     * missing bonusId throws before anything is shown.
     */
    private static String registerOnline(Voucher voucher) throws Exception
    {
        reloginIfNeed();
        
        String body = formatBodyVoucher(voucher);
        URL url = createUrl(testMode, "RegisterOnline");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        String bonusid = nodeRoot.getStrNotNull("bonusId");

        responseRegisterOnlineActions(nodeRoot);
        responseRegisterOnlineBonuses(nodeRoot);
        return bonusid;
    }

    /**
     * Shows one warning per result whose status is not Info, with its code, name and text; all
     * three fields are required, so a malformed result ends with an exception and the send counts
     * as failed.
     */
    private static void responseRegisterOnlineActions(DataNode nodeRoot) throws Exception
    {
        if (!messagesEnabled)
        {
            return;
        }
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty())
        {
            return;
        }
        for (DataNode dn : dnaResults)
        {
            String status = dn.getStrNotNull("resultStatus");
            if ("Info".equals(status))
            {
                //ignore informacie
                continue;
            }
            String resultCode = dn.getStrNotNull("resultCode");
            String resultName = dn.getStrNotNull("resultName");
            String resultTextValue = dn.getStrNotNull("resultTextValue");
            String h = Nat.nox("Coop Bonus chyba %1: %2\n%3", resultCode, resultName, resultTextValue);
            TngSwing.msgWarning(h);
        }
    }

    /**
     * Prints one slip per awarded bonus item with the game, then the name and text when present;
     * gameCode, bonusName and bonusCode are required, bonusText may be missing.
     */
    private static void responseRegisterOnlineBonuses(DataNode nodeRoot) throws Exception
    {
        List<DataNode> dnaBonusItems = nodeRoot.getArray("bonusItems");
        if (dnaBonusItems.isEmpty())
        {
            return;
        }
        for (DataNode dn : dnaBonusItems)
        {
            String gameCode = dn.getStrNotNull("gameCode");
            String bonusName = dn.getStrNotNull("bonusName");
            String bonusText = dn.getStrCanNull("bonusText");
            String bonusCode = dn.getStrNotNull("bonusCode");

            // Line breaks in the game code are flattened to spaces, so the heading of the slip
            // stays on one line.
            gameCode = gameCode.replace('\n', ' ');
            // After unformatText, a name that held only markers and spaces becomes null and its
            // block is left out.
            bonusName = unformatText(bonusName);
            bonusText = unformatText(bonusText);

            StringBuilder h = new StringBuilder();
            h.append(Nat.nox("Hra: %1", gameCode));
            if (bonusName != null)
            {
                h.append("\n\n");
                h.append(bonusName);
            }
            if (bonusText != null)
            {
                h.append("\n\n");
                h.append(bonusText);
            }
            printBonus(h.toString(), bonusCode);
        }
    }

    /**
     * Turns the server's line markers |, backslash and $ into newlines, shortens runs of three
     * newlines to two, trims, and maps an empty result to null. replace works left to right
     * without rescanning, so four markers in a row become three newlines, not two.
     */
    private static String unformatText(String text)
    {
        if (text == null)
        {
            return null;
        }
        
        text = text.replace('|', '\n');
        text = text.replace('\\', '\n');
        text = text.replace('$', '\n');
        text = text.replace("\n\n\n", "\n\n");
        text = text.trim();
        return TngUtilities.emptyToNull(text);
    }

    /**
     * With a FiskalPortos device the code follows an <ean> marker; other devices get a plain
     * labelled line. Printing happens once, and printText receives the message to report when the
     * slip does not print.
     */
    private static void printBonus(String text, String bonusCode)
    {
        String h;
        if (KasaShare.fiskal instanceof FiskalPortos)
        {
            h = text + "\n\n" + "<ean>" + bonusCode;
        }
        else
        {
            h = text + "\n\n" + Nat.nox("Bonus kód: %1", bonusCode);
        }
        FiskalUtilities.printText(h, 1, Nat.nox("Potvrdenka o výhre nebola vytlačená"));
    }

    /**
     * Saves the local document for the gift handover first and stops if that fails. releaseCode is
     * then repeated for as long as the user asks, and the returned confirmation is printed once
     * when not null; declining the retry leaves the local document saved while the code stays
     * unreleased on the server.
     */
    private static void giveBonusWithPrintConfirmation(CoopBonus bonus)
    {
        if (!bonus.createAndSaveDokladVydajDarceka())
        {
            return;
        }
        String confirmation = null;
        for (;;)
        {
            try
            {
                confirmation = releaseCode(bonus.bonusCode);
            }
            catch (Throwable e)
            {
                Exception ee = new Exception(Nat.nox("Došlo k chybe pri odosielaní potvrdenia o prevzatí darčeka"), e);
                TngSwing.exceptionShow(ee);
                if (!TngSwing.msgAsk(Nat.nox("Potvrdenie prevzatia darčeka nebolo odoslané na Coop Bonus server. Opakovať?")))
                {
                    return;
                }
                continue;
            }
            if (confirmation != null)
            {
                FiskalUtilities.printText(confirmation, 1, Nat.nox("Potvrdenka o prevzatí výhry nebola vytlačená"));
            }
            return;
        }
    }

    /**
     * Handles a bonus code scanned outside payment: shows its information and, for a gift, offers
     * to hand it over at once. It returns true only after a handover attempt; for a disabled
     * service or an invalid bonus it passes on whatever msgWarning returns.
     */
    public static boolean bonusScannedWithWait(String bonusCode)
    {
        if (!isBonusEnabled())
        {
            return TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
        }
        try
        {
            TngWaitCursor.setOn();
            CoopBonus bonus = checkCode(bonusCode);
            String error = bonus.validate();
            // The information text is built before the error check, so the warning shows the bonus
            // details with the reason appended after a blank line.
            String info = bonus.getInfo(error == null);
            if (error != null)
            {
                String w = info + "\n\n" + error + '.';
                return TngSwing.msgWarning(w);
            }
            // Discounts, coupons and vouchers are only shown here; they take effect when used as a
            // payment in addPlatbaCoopBonusWithWait.
            if (!bonus.isDarcek())
            {
                //zlava/kupon/poukazka
                TngSwing.msgInfo(info);
                return false;
            }
            String h = Nat.nox("Želáte si odovzdať zákazníkovi darček teraz?") + "\n\n" + info;
            if (!TngSwing.msgAsk(h))
            {
                return false;
            }
            giveBonusWithPrintConfirmation(bonus);
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri overovaní Coop bonusu"), e);
            TngSwing.exceptionShow(ee);
            return false;
        }
        finally
        {
            TngWaitCursor.setOff();
        }
        return true;
    }

    /**
     * Tells the server that the gift was handed over. The reply text is required, yet after
     * unformatText it can still be null when it held only markers and whitespace, and then nothing
     * is printed.
     */
    private static String releaseCode(String bonusCode) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusCode", bonusCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "releaseCode");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        String bonusText = nodeRoot.getStrNotNull("bonusText");
        bonusText = unformatText(bonusText);
        return bonusText;
    }

    /**
     * The one HTTP path for all calls: it POSTs the UTF-8 JSON body with a Bearer header when a
     * token is given, reads the body from the input stream on 200 and from the error stream
     * otherwise, and logs both sides when enabled. resolveError then returns the parsed root or
     * throws; the connection is disconnected and the log closed in finally.
     */
    private static DataNode sendAndReceive(URL url, String jsonString, String token, boolean logEnabled, int ignoreError) throws Exception
    {
        TngLogFile log = logOpen(logEnabled);
        HttpURLConnection con = null;
        try
        {
            logRequest(log, url, jsonString, token);

            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Content-Encoding", "utf-8");
            con.setRequestProperty("Accept", "application/json");
            if (token != null)
            {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            con.setUseCaches(false);
            // setDoOutput must be set before getOutputStream, or writing the body fails.
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);

            OutputStream os = con.getOutputStream();
            byte[] bytes = jsonString.getBytes(StandardCharsets.UTF_8);
            os.write(bytes);
            os.flush();
            // Closing the stream ends the request body before the response code is asked for.
            os.close();

            String response;
            // Timing starts after the body has been sent, so the logged duration covers waiting
            // for and reading the response.
            long startNanoTime = System.nanoTime();
            int respCode = con.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK)
            {
                response = TngUtilities.readString(con.getInputStream(), StandardCharsets.UTF_8);
            }
            else
            {
                // getErrorStream can return null when the server sent no body; the null response
                // then makes resolveError report only the HTTP code.
                InputStream is = con.getErrorStream();
                if (is == null)
                {
                    response = null;
                }
                else
                {
                    response = TngUtilities.readString(is, StandardCharsets.UTF_8);
                }
            }
            logResponse(log, respCode, response, System.nanoTime() - startNanoTime);

            return resolveError(respCode, response, ignoreError);
        }
        catch (Throwable e)
        {
            // The exception is written to the log and rethrown unchanged, so the caller still sees
            // the original type.
            if (log != null)
            {
                log.write(TngUtilities.exceptionText(e));
                log.writeSeparator();
            }
            throw e;
        }
        finally
        {
            closeSafe(con);
            if (log != null)
            {
                log.close();
            }
        }
    }

    /**
     * Reserves an amount on a loyalty card for a discount or share payment. The reservation object
     * carries the secret ac between calls: the secret is reused when card, amount and kind match
     * the previous call and replaced otherwise, so repeating the same reservation sends the same
     * secret.
     */
    public static void cardReserve(String cardCode, BigDecimal amount, boolean podiel, CoopResultReservation reservation) throws Exception
    {
        reloginIfNeed();

        // compareTo is used rather than equals, so 5.0 and 5.00 count as the same amount and keep
        // the old secret; while ac is null the other fields are never read.
        if (reservation.ac == null || !cardCode.equals(reservation.cardCode) || amount.compareTo(reservation.amount) != 0 || podiel != reservation.podiel)
        {
            reservation.cardCode = cardCode;
            reservation.amount = amount;
            reservation.podiel = podiel;
            reservation.ac = generateNewAc();
            // A new secret clears the old balance, so no stale value is left if the request fails.
            reservation.zostatok = null;
        }
        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", reservation.ac);
        json.writeStringField("customerIdentity", cardCode);
        // The server receives the amount negated, so a payment of 5.00 goes out as -5.00.
        json.writeNumberField("amount", amount.negate());
        json.writeNumberField("obratPohybType", podiel ? 8 : 3);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateCardReserve");
        // IGNORE_4 lets resNum -4 reach responseCardReserve, which turns it into a message instead
        // of the generic server error.
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_4);
        responseCardReserve(nodeRoot, reservation);
    }

    /**
     * resNum -4 becomes a TngMsgException with a user message. Any other accepted reply must carry
     * zostatokNaKarte, which is stored as the remaining card balance.
     */
    private static void responseCardReserve(DataNode nodeRoot, CoopResultReservation reservation) throws Exception
    {
        int resnum = nodeRoot.getIntNotNull("resNum");
        if (resnum == -4)
        {
            throw new TngMsgException(Nat.nox("Nie je obdobie výplaty"));
        }
        reservation.zostatok = nodeRoot.getNumberNotNull("zostatokNaKarte");
    }

    /**
     * Same secret reuse as cardReserve but without the share flag; podiel on the reservation is
     * left untouched.
     */
    public static void dcardReserve(String dcardCode, BigDecimal amount, CoopResultReservation reservation) throws Exception
    {
        reloginIfNeed();

        if (reservation.ac == null || !dcardCode.equals(reservation.cardCode) || amount.compareTo(reservation.amount) != 0)
        {
            reservation.cardCode = dcardCode;
            reservation.amount = amount;
            reservation.ac = generateNewAc();
            reservation.zostatok = null;
        }
        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", reservation.ac);
        json.writeStringField("dKartaCislo", dcardCode);
        // The server receives the amount negated, as in cardReserve.
        json.writeNumberField("amount", amount.negate());
        json.writeNumberField("dKartaPohybTyp", 0);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateDCardReserve");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        responseDcardReserve(nodeRoot, reservation);
    }

    /**
     * The remaining gift-card balance is required in the reply and overwrites the cleared value.
     */
    private static void responseDcardReserve(DataNode nodeRoot, CoopResultReservation reservation) throws Exception
    {
        reservation.zostatok = nodeRoot.getNumberNotNull("zostatokNaKarte");
    }

    /**
     * Builds a reservation secret from the register code, the current date as yyyyMMdd and ten
     * random characters; register code R1 gives R1, eight date digits and ten random characters,
     * 20 characters in all.
     */
    private static String generateNewAc() throws Exception
    {
        StringBuilder h = new StringBuilder(40);
        h.append(getCashRegisterCode(testMode));
        h.append(TngUtilities.dateTimeToStr(System.currentTimeMillis(), YYYYMMDD));
        h.append(TngUtilities.randomString(10));
        return h.toString();
    }

    /**
     * Cancels a loyalty-card reservation by its secret. It shows the error and returns false on
     * any failure, returns true on success, and ignores no server code.
     */
    public static boolean cardReservationCancelWithWait(String ac)
    {
        try
        {
            TngWaitCursor.setOn();

            reloginIfNeed();

            JsonGenerator json = jsonCreateGenerator();
            json.writeStartObject();
            json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
            json.writeStringField("cashRegisterSecret", ac);
            json.writeEndObject();
            String body = jsonGetStringAndClose(json);

            URL url = createUrl(testMode, "UpdateCardCancel");
            sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        }
        catch (Throwable e)
        {
            Exception ee = new Exception (Nat.nox("Došlo k chybe pri rezervácii platby"), e);
            TngSwing.exceptionShow(ee);
            return false;
        }
        finally
        {
            TngWaitCursor.setOff();
        }
        return true;
    }

    /**
     * Commit of a loyalty-card reservation for the registered receipt; resNum -606 is accepted as
     * success.
     */
    private static void cardReservationCommit (String bonusId, String ac) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", ac);
        json.writeStringField("bonusId", bonusId);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateCardCommit");
        sendAndReceive(url, body, token, logEnabled, IGNORE_606);
    }

    /**
     * Cancels a gift-card reservation by its secret; it reports errors like
     * cardReservationCancelWithWait and returns false after showing them.
     */
    public static boolean dcardReservationCancelWithWait(String ac)
    {
        try
        {
            TngWaitCursor.setOn();
            reloginIfNeed();

            JsonGenerator json = jsonCreateGenerator();
            json.writeStartObject();
            json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
            json.writeStringField("cashRegisterSecret", ac);
            json.writeEndObject();
            String body = jsonGetStringAndClose(json);

            URL url = createUrl(testMode, "UpdateDCardCancel");
            sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri zrušení rezervácie platby"), e);
            TngSwing.exceptionShow(ee);
            return false;
        }
        finally
        {
            TngWaitCursor.setOff();
        }
        return true;
    }

    /**
     * Commit of a gift-card reservation for the registered receipt; resNum -506 is accepted as
     * success.
     */
    private static void dcardReservationCommit (String bonusId, String ac) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", ac);
        json.writeStringField("bonusId", bonusId);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateDCardCommit");
        sendAndReceive(url, body, token, logEnabled, IGNORE_506);
    }

    /**
     * On 200 the body must be non-empty JSON whose error flag and resNum mean success or the
     * ignored code; otherwise its error text is thrown. On any other HTTP code a body starting
     * with { is still parsed for the server's error text, and parse failures are only logged.
     */
    private static DataNode resolveError(int respCode, String response, int ignoreError) throws Exception
    {
        String errorText = null;

        if (respCode == HttpURLConnection.HTTP_OK)
        {
            if (TngUtilities.isEmpty(response))
            {
                throw new Exception(Nat.nox("Coop Bonus server nevrátil žiadnu odpoveď"));
            }
            DataNode nodeRoot = JsonNodeParser.jsonToNode(response);
            errorText = errorTextFromResponse(nodeRoot, ignoreError);
            if (errorText == null)
            {
                return nodeRoot;
            }
        }
        else if (!TngUtilities.isEmpty(response))
        {
            //aj pri HTTP chybe moze odpoved obsahovat json s popisom chyby
            try
            {
                // Even when this JSON looks successful, a non-200 reply never returns a node: the
                // HTTP error below is thrown instead.
                if (response.startsWith("{"))
                {
                    DataNode nodeRoot = JsonNodeParser.jsonToNode(response);
                    errorText = errorTextFromResponse(nodeRoot, ignoreError);
                }
            }
            catch (Throwable e)
            {
                TngUtilities.exceptionLog(e);                
            }
        }

        if (errorText != null)
        {
            throw new Exception(Nat.nox("Coop Bonus server vrátil chybu") + "\n" + errorText);
        }
        
        // Examples: HTTP 500 with {"error":true,"resNum":-203} throws the local text for -203
        // followed by [-203]; HTTP 500 with no body throws the plain HTTP error naming 500.
        throw new Exception(Nat.nox("Coop Bonus server vrátil HTTP chybu %1", respCode));
    }

    /**
     * Success needs error false and resNum 0, and both fields are required, so a reply missing
     * either throws. Only the single code chosen by ignoreError is accepted; any other failure
     * becomes getErrorText's text followed by the number in brackets.
     */
    private static String errorTextFromResponse(DataNode nodeRoot, int ignoreError) throws Exception
    {
        boolean error = nodeRoot.getBooleanNotNull("error");
        int resnum = nodeRoot.getIntNotNull("resNum");
        if (!error && resnum == 0)
        {
            //ok
            return null;
        }

        if (ignoreError == IGNORE_101 && resnum == -101)
        {
            return null;
        }
        if (ignoreError == IGNORE_201 && resnum == -201)
        {
            return null;
        }
        if (ignoreError == IGNORE_506 && resnum == -506)
        {
            return null;
        }
        if (ignoreError == IGNORE_606 && resnum == -606)
        {
            return null;
        }
        if (ignoreError == IGNORE_4 && resnum == -4)
        {
            return null;
        }

        String message = nodeRoot.getStrCanNull("message");
        // Example: resNum -505 gives the local text about an insufficient gift-card balance
        // followed by [-505], whatever message the server sent.
        return Nat.nox("%1 [%2]", getErrorText(resnum, message), resnum);
    }

    /**
     * Disconnect failures are only logged, so they do not replace the result or exception of the
     * request.
     */
    private static void closeSafe(HttpURLConnection con)
    {
        if (con == null)
        {
            return;
        }
        try {con.disconnect();} catch (Throwable e) {TngUtilities.exceptionLog(e);}
    }

    /**
     * Each generator writes into its own StringWriter, read back by jsonGetStringAndClose.
     */
    private static JsonGenerator jsonCreateGenerator() throws Exception
    {
        StringWriter writer = new StringWriter();
        return jsonFactory.createGenerator(writer);
    }

    /**
     * Call it after the closing writeEndObject; flushing and closing first makes the writer hold
     * the complete text before getOutputTarget is read.
     */
    private static String jsonGetStringAndClose(JsonGenerator json) throws Exception
    {
        json.flush();
        json.close(); //closes writer
        return json.getOutputTarget().toString();
    }

    /**
     * A local text for a known code wins over the server message. The server message is used only
     * for unknown codes, and a fixed unknown-error text when both are missing.
     */
    private static String getErrorText(int errorCode, String message)
    {
        if (errorTexts == null)
        {
            errorTexts = new HashMap<>(21);
            errorTexts.put(-100, Nat.nox("Chyba pri vkladaní dokladu"));
            errorTexts.put(-101, Nat.nox("Doklad neexistuje"));
            errorTexts.put(-102, Nat.nox("Dokladov je viac"));
            errorTexts.put(-103, Nat.nox("Doklad existuje"));
            errorTexts.put(-104, Nat.nox("Chyba pri doplnení dokladu"));
            errorTexts.put(-105, Nat.nox("Chyba pri doplnení image dokladu"));
            errorTexts.put(-106, Nat.nox("FSID už existuje"));
            errorTexts.put(-201, Nat.nox("Zákaznícka karta neexistuje"));
            errorTexts.put(-202, Nat.nox("Pokladňa nie je registrovaná"));
            errorTexts.put(-203, Nat.nox("Kombinácia kód pokladne a heslo neexistuje"));
            errorTexts.put(-204, Nat.nox("Pokladňa nezaslala povinné dáta"));
            errorTexts.put(-301, Nat.nox("Chybné prihlásenie pokladne"));
            errorTexts.put(-302, Nat.nox("Chyba autentifikácie"));
            errorTexts.put(-401, Nat.nox("Response is null"));
            errorTexts.put(-404, Nat.nox("Bonus kód nie je platný"));
            errorTexts.put(-501, Nat.nox("Offline operácia s darčekovou kartou zakázaná"));
            errorTexts.put(-502, Nat.nox("Darčeková karta neexistuje"));
            errorTexts.put(-504, Nat.nox("Darčeková karta už je zaregistrovaná"));
            errorTexts.put(-505, Nat.nox("Zostatok na darčekovej karte je nedostatočný"));
            errorTexts.put(-506, Nat.nox("Pohyb na darčekovej karte neexistuje"));
            errorTexts.put(-507, Nat.nox("Secret na darčekovej karte už existuje"));
        }
        String h = errorTexts.get(errorCode);
        if (h != null)
        {
            return h;
        }
        if (!TngUtilities.isEmpty(message))
        {
            return message;
        }
        return Nat.nox("Text chyby nie je známy");
    }

    /**
     * The host is chosen by the test flag; service CheckCode gives the path v16/CheckCode on port
     * 443 over https.
     */
    private static URL createUrl(boolean test, String service) throws Exception
    {
        String host = test ? URL_PREFIX_TEST : URL_PREFIX_REAL;
        return RestUtils.createUrl (PROTOCOL, host, PORT, API_VERSION + '/' + service, null);
    }

    /**
     * Builds the receipt body shared by registerOnline and registerOffline: header fields, the
     * optional customer, items with their discounts, non-zero payments, VAT lines and used bonus
     * codes, all in one object. getFsid can throw before anything is sent when a FiskalPortos
     * receipt has no bkp.
     */
    private static String formatBodyVoucher(Voucher voucher) throws Exception
    {
        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("swId", AppInfo.APPLICATION_FULL);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("createDate", TngUtilities.dateTimeToStr(voucher.getTimeSaved(), sdfDateTime));
        // Receipt type and amount are sent as they are; the eDoklad status is 1 only for receipts
        // whose isVystupCoop is set.
        json.writeStringField("receiptType", "PD");
        json.writeNumberField("receiptNumber", voucher.dandoklad);
        json.writeStringField("fsid", getFsid(voucher));
        json.writeNumberField("eDokladCustomerStatus", voucher.isVystupCoop() ? 1 : 0);
        json.writeNumberField("amount", voucher.suma);

        jsonAddCustomer(json, voucher);
        jsonAddItems(json, voucher);
        jsonAddPayments(json, voucher);
        jsonAddDphs(json, voucher);
        jsonAddBonuses(json, voucher);

        json.writeEndObject();
        return jsonGetStringAndClose(json);
    }

    /**
     * With FiskalPortos the id is the fik when present, else the bkp, and a missing bkp means the
     * receipt was not yet printed, so sending is refused. Other devices use the local key xx;
     * checkFsid and the retry path rely on the same choice.
     */
    private static String getFsid(Voucher voucher) throws Exception
    {
        if (KasaShare.fiskal instanceof FiskalPortos)
        {
            if (voucher.bkp == null)
            {
                throw new Exception(Nat.nox("Odoslanie účtenky na Coop Bonus server pred vytlačením"));
            }
            return voucher.fik != null ? voucher.fik : voucher.bkp;
        }
        return voucher.xx;
    }

    /**
     * customerIdentity is written only when a card is known, and the company tax fields only for a
     * customer flagged as a company.
     */
    private static void jsonAddCustomer(JsonGenerator json, Voucher voucher) throws Exception
    {
        {
            String karta = getCoopCard(voucher);
            if (karta != null)
            {
                json.writeStringField("customerIdentity", karta);
            }
        }
        {
            Zakaznik z = voucher.getZakaznik();
            if (z != null && z.isFirma())
            {
                Firma f = z.firma;
                json.writeStringField("dic", f.dicdu);
                json.writeStringField("icDph", f.getIcdphDefault());
                json.writeStringField("ico", f.ico);
            }
        }
    }

    /**
     * A card scanned into the receipt takes precedence. Otherwise the customer's stored code is
     * used only if isCardCode accepts it (13 characters starting with 999), which also fails
     * whenever the integration is off.
     */
    private static String getCoopCard(Voucher voucher)
    {
        CoopCard cc = voucher.getCoopCard();
        if (cc != null)
        {
            return cc.kartaKod;
        }
        Zakaznik z = voucher.getZakaznik();
        if (z != null && isCardCode(z.kartaKod))
        {
            return z.kartaKod;
        }
        return null;
    }

    /**
     * One object per VAT rate of the receipt, carrying rate, base, tax and gross turnover.
     */
    private static void jsonAddDphs(JsonGenerator json, Voucher voucher) throws Exception
    {
        json.writeFieldName("DPHItems");
        json.writeStartArray();
        for (FiskalVat vat : voucher.vats)
        {
            json.writeStartObject();
            json.writeNumberField("sadzba", vat.sadzba);
            json.writeNumberField("zaklad", vat.bdph);
            json.writeNumberField("dan", vat.dan);
            json.writeNumberField("obrat", vat.sdph);
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Each printed item is followed at once by the extra discounts tied to its xx, and discounts
     * not tied to any item come at the end. Items A and B with one discount on A plus one
     * receipt-level discount are sent as A, discount of A, B, receipt discount.
     */
    private static void jsonAddItems(JsonGenerator json, Voucher voucher) throws Exception
    {
        List<VoucherItem> items = voucher.getItemsForPrint();
        Map<String, List<VoucherExtraZlava>> mapExtraZlavyXX = voucher.createMapExtraZlavyXX();

        json.writeFieldName("items");
        json.writeStartArray();

        for (VoucherItem vi : items)
        {
            json.writeStartObject();
            json.writeStringField("itemType", getItemType(vi));
            json.writeStringField("productCode", getProductCode(vi));
            // Names are cut to 100 characters, here and for discounts.
            json.writeStringField("name", TngUtilities.strTruncate(vi.tovar.nazov, 100));
            json.writeNumberField("quantity", vi.mnozstvo);
            json.writeNumberField("price", vi.suma);
            json.writeNumberField("unitPrice", vi.cena);
            json.writeNumberField("vatRate", vi.sadzbaDph);
            // Gift-card items carry the card number from vyrcislo, which existsDcardInVoucher also
            // matches.
            if (vi.tovar.isCoopDcard())
            {
                json.writeStringField("doplnokPolozka", vi.vyrcislo);
            }
            json.writeEndObject();
            List<VoucherExtraZlava> listExtraZlavyXX = mapExtraZlavyXX.get(vi.xx);
            if (listExtraZlavyXX != null)
            {
                for (VoucherExtraZlava extra : listExtraZlavyXX)
                {
                    jsonAddExtraZlava(json, extra);
                }
            }
        }

        for (VoucherExtraZlava extra : voucher.extraZlavy)
        {
            if (!extra.hasVazbaXx())
            {
                jsonAddExtraZlava(json, extra);
            }
        }
        json.writeEndArray();
    }

    /**
     * Discounts are sent as items of type Z with their own amount, quantity and VAT rate; gameCode
     * is added only when it is set.
     */
    private static void jsonAddExtraZlava(JsonGenerator json, VoucherExtraZlava extra) throws Exception
    {
        json.writeStartObject();
        json.writeStringField("itemType", "Z");
        json.writeStringField("productCode", extra.extraKod);
        json.writeStringField("name", TngUtilities.strTruncate(extra.nazov, 100));
        json.writeNumberField("quantity", extra.mnozstvo);
        json.writeNumberField("price", extra.sumaZlava);
        json.writeNumberField("unitPrice", extra.cenaJedn);
        json.writeNumberField("vatRate", extra.sadzbaDph);
        if (extra.gameCode != null)
        {
            json.writeStringField("gameCode", extra.gameCode);
        }
        json.writeEndObject();
    }

    /**
     * A non-negative quantity is a sale K. A negative one is a return, V, or VO when the goods
     * category is O; quantity -2 in category O gives VO, and zero gives K.
     */
    private static String getItemType(VoucherItem vi)
    {
        if (vi.mnozstvo.signum() >= 0)
        {
            return "K";
        }
        if (vi.tovar.kategoria == 'O')
        {
            return "VO";
        }
        return "V";
    }

    /**
     * The EAN when present, else the internal code; resolveBonusXY hands the same value to the
     * solver.
     */
    private static String getProductCode(VoucherItem vi)
    {
        String h = vi.tovar.ean;
        if (TngUtilities.isEmpty(h))
        {
            h = vi.tovar.kod;
        }
        return h;
    }

    /**
     * Zero payments are left out: a 0.00 line is skipped, while -1.00 is sent.
     */
    private static void jsonAddPayments(JsonGenerator json, Voucher voucher) throws Exception
    {
        json.writeFieldName("paymentItems");
        json.writeStartArray();
        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.suma.signum() == 0)
            {
                continue;
            }
            json.writeStartObject();
            json.writeStringField("paymentMethod", getCoopPaymentMethod(vp));
            json.writeStringField("paymentType", getCoopPaymentType(vp));
            json.writeNumberField("price", vp.suma);
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Maps payment kinds to server codes: H cash, K bank card unless its brand is in the meal-card
     * list (then SK), SK meal card, SS meal ticket, BONDK gift card, and S for loyalty-card
     * payments and everything else. The first matching test wins.
     */
    private static String getCoopPaymentMethod(VoucherPlatba vp)
    {
        if (vp.platbaDef.isHotovost())
        {
            return "H";
        }
        else if (vp.platbaDef.isBankovaKarta())
        {
            return isKartaDruhStravnaKarta(vp.getCardBrand()) ? "SK" : "K";
        }
        else if (vp.platbaDef.isStravnaKarta())
        {
            return "SK";
        }
        else if (vp.platbaDef.isStravnyListok())
        {
            return "SS";
        }
        else if (vp.platbaDef.isCoopKartaPodiel())
        {
            return "S";
        }
        else if (vp.platbaDef.isCoopKartaZlava())
        {
            return "S";
        }
        else if (vp.platbaDef.isCoopDarcekovaKarta())
        {
            return "BONDK";
        }
        else
        {
            return "S";
        }
    }

    /**
     * Terminal card payments report the card brand, gift cards their card code, and everything
     * else the name of the payment definition.
     */
    private static String getCoopPaymentType(VoucherPlatba vp)
    {
        if (vp.isTerminalBankCard())
        {
            return vp.getCardBrand();
        }
        else if (vp.platbaDef.isCoopDarcekovaKarta())
        {
            return vp.getCardCode();
        }
        else
        {
            return vp.platbaDef.nazov;
        }
    }

    /**
     * Exact, case-sensitive match against the sorted array; null or empty gives false before the
     * search.
     */
    private static boolean isKartaDruhStravnaKarta(String kartaDruh)
    {
        if (TngUtilities.isEmpty(kartaDruh))
        {
            return false;
        }
        return Arrays.binarySearch(STRAVNE_KARTY, kartaDruh) >= 0;
    }

    /**
     * Lists every bonus code used as a payment; a bonus payment without a code aborts the whole
     * body, so such a receipt cannot be registered.
     */
    private static void jsonAddBonuses(JsonGenerator json, Voucher voucher) throws Exception
    {
        json.writeFieldName("bonusItems");
        json.writeStartArray();
        for (VoucherPlatba vp : voucher.platby)
        {
            if (vp.platbaDef.isCoopBonus())
            {
                String bonusCode = vp.getAuthCode();
                if (TngUtilities.isEmpty(bonusCode))
                {
                    throw new Exception(Nat.nox("Coop Bonus použitý v doklade nemá kód"));
                }
                json.writeStartObject();
                json.writeStringField("bonusCode", bonusCode);
                json.writeEndObject();
            }
        }
        json.writeEndArray();
    }

    /**
     * Returns null when logging is off; every log helper and sendAndReceive check for null, so
     * logging can be skipped without further tests.
     */
    private static TngLogFile logOpen(boolean logEnabled)
    {
        if (!logEnabled)
        {
            return null;
        }
        TngLogFile log = new TngLogFile();
        log.setPureAppend(true);
        log.open("bonus");
        return log;
    }

    /**
     * Only the first 20 characters of the token are logged. Bodies over 2048 characters are cut to
     * their first 124 and last 34 characters plus the length, so a 5000-character body logs 124
     * characters, two dots, 34 characters and [5000 bytes].
     */
    private static void logRequest(TngLogFile log, URL url, String body, String token)
    {
        if (log == null)
        {
            return;
        }
        token = "TOKEN: " + (token == null ? "[NONE]" : TngUtilities.strTruncate(token, 20));
        if (TngUtilities.isEmpty(body))
        {
            body = "[NONE]";
        }
        else if (body.length() > 2048)
        {
            body = body.substring(0, 124) + ".." + body.substring(body.length() - 34) + '[' + body.length() + " bytes]";
        }
        log.writeLines(url.toString(), token, body);
    }

    /**
     * The duration goes from nanoseconds to whole milliseconds by integer division, so 1,999,999
     * ns is logged as 1 ms.
     */
    private static void logResponse(TngLogFile log, int respCode, String response, long time)
    {
        if (log == null)
        {
            return;
        }
        String label = Nat.nox("Odpoveď %1, trvanie %2 ms", respCode, time / 1_000_000);
        if (TngUtilities.isEmpty(response))
        {
            response = "[NONE]";
        }
        log.writeLines(label, response);
        log.writeSeparator();
    }

    /**
     * Checks a scanned bonus code and, if it can be used, appends one bonus payment to platby and
     * returns true. Coupons pay their fixed amount, fixed discounts need enough discountable
     * items, a percentage discount may appear only once per receipt and must come to more than
     * zero, and XY bonuses go through the solver. Discount-like bonuses must also fit the discount
     * limit, and no kind may exceed the remaining amount.
     */
    public static boolean addPlatbaCoopBonusWithWait(List<VoucherPlatba> platby, PlatbaDef platbaDefCoopBonus, String barcode, BigDecimal sumaDoklad, BigDecimal zostatok, Voucher voucher)
    {
        try
        {
            TngWaitCursor.setOn();
            // Only a type A receipt can take a bonus; a null voucher and other types end in the
            // error dialog of the catch block.
            if (voucher == null)
            {
                throw new Exception(Nat.nox("V tomto doklade nie je možné použiť Coop Bonus"));                
            }
            if (voucher.typdokladu != 'A')
            {
                throw new Exception(Nat.nox("V doklade typu %1 nie je možné použiť Coop Bonus", Voucher.getDokladTypeName(voucher.typdokladu)));
            }
            CoopBonus bonus = checkCode(barcode);
            String error = bonus.validate();
            if (error != null)
            {
                String w = Nat.nox("Tento Coop bonus nie je možné použiť.") + '\n' + error + '.';
                return TngSwing.msgWarning(w);
            }

            boolean bonusAsZlava = false;
            CoopBonusXY bonusXY = null;
            BigDecimal sumaPlatby;
            if (bonus.isKupon())
            {
                sumaPlatby = bonus.amount;
            }
            else if (bonus.isZlava())
            {
                bonusAsZlava = true;
                BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
                sumaPlatby = bonus.amount;
                // Example: a 5.00 discount with only 3.20 of discountable items is refused.
                if (sumaZlavPoloziek.compareTo(sumaPlatby) < 0)
                {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 hry %2\nv hodnote %3 EUR nemôže byť použitý, maximálna suma položiek ktoré sa dajú zľavniť je %4 EUR", bonus.getTypeName(), bonus.gameCode, TngUtilities.price(bonus.amount), TngUtilities.price(sumaZlavPoloziek)));
                }
            }
            else if (bonus.isZlavapercent())
            {
                bonusAsZlava = true;
                // The one-per-receipt rule looks at bonus payments whose card brand is the
                // percentage type name.
                if (existsBonusZlavapercentInPlatby(platby))
                {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 môže byť v jednom nákupe len jeden", bonus.getTypeName()));
                }
                BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
                sumaPlatby = VoucherExtraZlava.calcSumaZlava(sumaZlavPoloziek, bonus.amount);
                // A zero result, for example when no discountable item remains, is refused with
                // the percentage and the discountable sum in the message.
                if (sumaPlatby.signum() == 0)
                {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 %2% hry %3\nvychádza na 0 EUR, lebo suma položiek ktoré je možné zľavniť je len %4 EUR", bonus.getTypeName(), TngUtilities.numberToStringShrinkDecimals(bonus.amount, 0), bonus.gameCode, TngUtilities.price(sumaZlavPoloziek)));
                }
            }
            else if (bonus.isXY())
            {
                // The solver also receives the XY results of bonus payments already on the
                // receipt.
                bonusXY = resolveBonusXY(bonus, platby, voucher);
                if (!bonusXY.accepted)
                {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 hry %2 nie je možné použiť.\n%3", bonus.getTypeName(), bonus.gameCode, bonusXY.msg));
                }
                // An accepted result that carries a message is a caveat the user must confirm
                // before the payment is added.
                if (bonusXY.msg != null && !TngSwing.msgAsk(Nat.nox("Coop bonus %1 hry %2.\n%3\n\nŽeláte si napriek tomu pokračovať?", bonus.getTypeName(), bonus.gameCode, bonusXY.msg)))
                {
                    return false;
                }
                bonusAsZlava = true;
                sumaPlatby = bonusXY.sumaTotal;
            }
            else
            {
                return TngSwing.msgWarning(Nat.nox("Coop bonus je typu %1 a preto nemože byť použitý ako platba alebo zľava", bonus.getTypeName()));
            }

            if (bonusAsZlava)
            {
                // The limit comes from sumaDoklad and the current payments; the warning names the
                // configured minimum that must be paid other than by discount.
                BigDecimal limit = VoucherPlatbyUtils.calcLimitForZlava(sumaDoklad, platby, null);
                if (limit.compareTo(sumaPlatby) < 0)
                {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 hry %2\nv hodnote %3 EUR nemôže byť použitý, minimálne %4 EUR nákupu sa musí doplatiť inak ako zľavou", bonus.getTypeName(), bonus.gameCode, TngUtilities.price(sumaPlatby), TngUtilities.price(KasaShare.config.minDoplatokTalosZlava)));
                }
            }
            // Applies to every bonus kind: an amount of 4.00 with 3.50 still to pay is refused.
            if (zostatok.compareTo(sumaPlatby) < 0)
            {
                return TngSwing.msgWarning(Nat.nox("Coop bonus %1 hry %2\nv hodnote %3 EUR nemôže byť použitý, zostáva uhradiť len %4", bonus.getTypeName(), bonus.gameCode, TngUtilities.price(sumaPlatby), TngUtilities.price(zostatok)));
            }
            // Codes longer than 80 characters are refused before a payment is created; codes
            // accepted by isBonusCode are 40 long.
            if (bonus.bonusCode.length() > 80)
            {
                throw new Exception (Nat.nox("Kód Coop bonusu je príliš dlhý, obsahuje až %1 znakov, maximum je %2", bonus.bonusCode.length(), 80));                
            }

            // The code and the type name are handed to setCoopBonus as ac and kartadruh; the later
            // checks read them back through getAuthCode and getCardBrand.
            String ac = bonus.bonusCode;
            String kartadruh = bonus.getTypeName();

            String popis = bonus.gameCode;
            // The percentage is put before the description unless the game code already contains
            // it, so amount 15 and game G give the discount word, 15% and G.
            if (bonus.isZlavapercent())
            {
                String percent = TngUtilities.numberToStringShrinkDecimals(bonus.amount, 0) + '%';
                if (!popis.contains(percent))
                {
                    popis = Nat.nox("Zľava") + " " + percent + " " + popis;
                }
            }

            VoucherPlatba vp = new VoucherPlatba(platbaDefCoopBonus, sumaPlatby);
            vp.setCoopBonus(ac, kartadruh, popis, bonusAsZlava, bonusXY);
            platby.add(vp);
            return true;
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri použití Coop bonusu"), e);
            TngSwing.exceptionShow(ee);
            return false;
        }
        finally
        {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Searches back kontrolaDni days from the current accounting date for unsent receipts, asks
     * the user, and resends them. Errors are shown here and not passed on, so a successful online
     * send still returns true.
     */
    private static void sendDocsOfflineIfNeed()
    {
        try
        {
            if (!stopwatchOffline.overMinutesAndStart(30))
            {
                return;
            }
            TngConnection connection = KasaShare.connectionLocal;
            int kontrolaDni = KasaShare.config.getKontrolaDni();
            Date dateUct = KasaUtilities.calcDateUctAcutal();
            // With kontrolaDni 7 the queries take receipts whose datum is on or after the date
            // seven days before the accounting date.
            Date dateFrom = TngUtilities.dateAddDays(dateUct, -kontrolaDni);

            int count = checkDocsNeedSendOffline(connection, dateFrom);
            if (count == 0)
            {
                return;
            }
            if (!TngSwing.msgAsk(Nat.nox("Niektoré doklady ešte neboli odoslané na Coop Bonus server, počet: %1.\nŽeláte si ich odoslať teraz?", count)))
            {
                return;
            }
            sendDocsOffline(connection, dateFrom);
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Counts type A receipts from dateFrom on that have a bkp and no dwhexport mark, the same
     * condition as the resend query.
     */
    private static int checkDocsNeedSendOffline(TngConnection connection, Date dateFrom) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            String sql = "SELECT count(*) FROM pckasadokh WHERE datum>=? AND bkp IS NOT NULL AND dwhexport IS NULL AND typdokladu='A'";
            st = connection.prepareStatement(sql);
            st.setDate(1, TngConnection.getSqlDateOnly(dateFrom));
            ResultSet rs = connection.executeQuery(st);
            rs.next();
            return rs.getInt(1);
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri zisťovaní neodoslaných dokladov na Coop Bonus server"), e);
        }
        finally
        {
            connection.close(st);
        }
    }

    /**
     * Runs the resend inside WindowWorker with a progress window; failures coming back from the
     * worker are shown here.
     */
    private static void sendDocsOffline(TngConnection connection, Date dateFrom) throws Exception
    {
        try
        {
            WindowWorker.execute(Nat.nox("Odoslanie na Coop Bonus server"), progress -> sendDocsOffline(connection, dateFrom, progress));
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Goes newest first, reusing one Voucher that is reloaded for each row. The fik and then the
     * bkp are looked up with CheckFSID, and the receipt is registered only when neither is known,
     * so it is not registered twice; then the same commit, upload and mark steps as the online
     * path follow. The first failure ends the run and leaves the remaining rows for a later check.
     */
    private static void sendDocsOffline(TngConnection connection, Date dateFrom, TngProgressable progress) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            progress.start(Nat.nox("Odoslanie na Coop Bonus server"));
            String sql = "SELECT count(*) over(), xx FROM pckasadokh WHERE datum>=? AND bkp IS NOT NULL AND dwhexport IS NULL AND typdokladu='A' ORDER BY datum DESC,cdok DESC";
            st = connection.prepareStatement(sql);
            st.setDate(1, TngConnection.getSqlDateOnly(dateFrom));
            ResultSet rs = connection.executeQuery(st);

            Voucher voucher = new Voucher();

            int done = 0;
            while (rs.next())
            {
                if (done == 0)
                {
                    // count(*) over() repeats the total on every row, so the first row sets the
                    // progress maximum.
                    progress.setMax(rs.getInt(1));
                }
                String xx = rs.getString(2);
                voucher.load(connection, xx);

                String bonusId = null;
                // fik comes before bkp, in the same order getFsid uses when building the fsid.
                if (voucher.fik != null)
                {
                    bonusId = checkFsid(voucher.fik);
                }
                if (bonusId == null)
                {
                    bonusId = checkFsid(voucher.bkp);
                }
                if (bonusId == null)
                {
                    bonusId = registerOffline(voucher);
                }

                commitAllReservations(bonusId, voucher);
                uploadPdf(bonusId, voucher);
                voucherUpdateDwhExportAndCommit(connection, xx);

                done++;
                progress.setProgress(done);
            }
            progress.end();
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri odosielaní dokladov na Coop Bonus server"), e);
        }
        finally
        {
            connection.close(st);
        }
    }

    /**
     * Marks the receipt as sent with the database time and commits at once. Zero updated rows
     * means the receipt no longer exists and is an error; the mark is what keeps a receipt out of
     * both resend queries.
     */
    private static void voucherUpdateDwhExportAndCommit(TngConnection connection, String xx) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            String sql = "UPDATE pckasadokh SET dwhexport=SYSDATE WHERE xx=?";
            st = connection.prepareStatement(sql);
            st.setString(1, xx);
            int updated = connection.executeUpdate(st);
            if (updated == 0)
            {
                throw new Exception(Nat.nox("Doklad %1 už neexistuje", xx));
            }
            connection.commit();
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Pre doklad %1 nie je možné nastaviť príznak odoslania na Coop Bonus server", xx), e);
        }
        finally
        {
            connection.close(st);
        }
    }

    /**
     * A format check only, with no server call, and false whenever the integration is off; BON-
     * followed by 36 more characters is a bonus code.
     */
    public static boolean isBonusCode(String code)
    {
        if (TngUtilities.isEmpty(code))
        {
            return false;
        }
        if (!isCoopEnabled())
        {
            return false;
        }
        return code.length() == 40 && code.startsWith(CODE_PREFIX_BONUS);
    }

    /**
     * Gift-card codes are 44 to 46 characters long and begin with BONDK-.
     */
    public static boolean isDcardCode(String dcardCode)
    {
        if (TngUtilities.isEmpty(dcardCode))
        {
            return false;
        }
        if (!isCoopEnabled())
        {
            return false;
        }
        return dcardCode.length() >= 44 && dcardCode.length() <= 46 && dcardCode.startsWith(CODE_PREFIX_DCARD);
    }

    /**
     * A loyalty card code is exactly 13 characters and begins with 999; like the other checks it
     * is false while the integration is off.
     */
    public static boolean isCardCode(String cardCode)
    {
        if (TngUtilities.isEmpty(cardCode))
        {
            return false;
        }
        if (!isCoopEnabled())
        {
            return false;
        }
        return cardCode.length() == 13 && cardCode.startsWith(CODE_PREFIX_CARD);        
    }

    /**
     * Reads a loyalty card from the server. With the bonus service off, or after a technical
     * error, it returns a local fake card, so the sale can go on. A TngMsgException from
     * responseCheckCard, for cases such as unknown or retired cards, gives a warning and null
     * instead.
     */
    public static CoopCard cardScannedWithWait(String cardCode)
    {
        if (!isBonusEnabled())
        {
            return CoopCard.createFake(cardCode, false);
        }
        try
        {
            TngWaitCursor.setOn();            
            return checkCard(cardCode);
        }
        catch (TngMsgException e)
        {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov karty %1 z Coop Bonus servera", cardCode), e);
            TngSwing.exceptionShow(ee);
            return CoopCard.createFake(cardCode, false);
        }
        finally
        {
            TngWaitCursor.setOff();                        
        }
    }

    /**
     * IGNORE_201 lets resNum -201 pass resolveError, so responseCheckCard reads the card results
     * instead of failing with the generic server error.
     */
    private static CoopCard checkCard(String cardCode) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", cardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_201);
        return responseCheckCard(nodeRoot, cardCode);
    }

    /**
     * Accepts only a loyalty card (type 0) with status 1 or -3, role ZAK or CLEN, and known
     * mail-type and eDoklad values; anything else throws. Cases the cashier should read become
     * message exceptions, and unknown values become plain exceptions. Missing balances default to
     * zero, and the share balance is read only for CLEN cards.
     */
    private static CoopCard responseCheckCard(DataNode nodeRoot, String cardCode) throws Exception
    {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty())
        {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole 'results'"));
        }            

        // Type 1 marks a gift card and gets a message; every type other than 0 and 1 is unknown.
        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 1)
        {
            throw new TngMsgException(Nat.nox("Karta je darčeková"));
        }
        if (typ != 0)
        {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }
        int status = getResultsValueIntNotNull(dnaResults, "Status Karty");
        if (status == 0)
        {
            throw new TngMsgException(Nat.nox("Coop karta %1 neexistuje", cardCode));
        }
        else if (status == -1)
        {
            throw new TngMsgException(Nat.nox("Neaktívna Coop karta %1, pre kartu bol vystavený duplikát", cardCode));
        }
        else if (status == -2)
        {
            throw new TngMsgException(Nat.nox("Coop karta %1 vyradená z evidencie", cardCode));
        }
        else if (status == 1 || status == -3)
        {
            //akceptovany stav karty
        }
        else
        {
            throw new Exception(Nat.nox("Coop karta má neznámy status %1", status));
        }
        String rola = getResultsValueStringNotNull(dnaResults, "Rola Drzitela Karty");
        if (!"ZAK".equals(rola) && !"CLEN".equals(rola))
        {
            throw new Exception(Nat.nox("Coop karta má neznámu rolu %1", rola));
        }
            
        int regionMailTyp = getResultsValueIntNotNull(dnaResults, "Region Zakaznik MailTyp");
        if (regionMailTyp != 0 && regionMailTyp != 2 && regionMailTyp != 4)
        {
            throw new Exception(Nat.nox("Coop karta má neznámu hodnotu Region Zakaznik MailTyp %1", regionMailTyp));
        }
        int eDoklad = getResultsValueIntNotNull(dnaResults, "eDoklad");
        if (eDoklad != 0 && eDoklad != 1 && eDoklad != 2)
        {
            throw new Exception(Nat.nox("Coop karta má neznámu hodnotu eDoklad %1", eDoklad));            
        }

        // Role CLEN decides both the card type text and whether the share balance is read.
        boolean clenska = "CLEN".equals(rola);
        
        CoopCard coopCard = new CoopCard();
        coopCard.kartaKod = cardCode;
        coopCard.meno = getResultsValueStringNotNull(dnaResults, "Meno Zakaznika");
        coopCard.typ = clenska ? Nat.nox("Členská") : Nat.nox("Zákaznícka");
        coopCard.region = getResultsValueStringNotNull(dnaResults, "Karta Region");
        coopCard.obrat = getResultsValueNumberCanNull(dnaResults, "Obrat Ocisteny");
        if (coopCard.obrat == null)
        {
            coopCard.obrat = KasaUtilities.SUMA_ZERO;
        }
        coopCard.zostatokZlava = getResultsValueNumberCanNull(dnaResults, "Obrat Peniaze Suma Zostatok");
        if (coopCard.zostatokZlava == null)
        {
            coopCard.zostatokZlava = KasaUtilities.SUMA_ZERO;
        }
        if (clenska)
        {
            coopCard.zostatokPodiel = getResultsValueNumberCanNull(dnaResults, "Obrat Podiel Suma Zostatok");
            if (coopCard.zostatokPodiel == null)
            {
                coopCard.zostatokPodiel = KasaUtilities.SUMA_ZERO;
            }
        }
        // setSaveMode receives the eDoklad and mail-type values checked above.
        coopCard.setSaveMode(eDoklad, regionMailTyp);
        return coopCard;
    }

    /**
     * Checks a gift card for paying; it returns null after telling the user when the service is
     * off, when the card is unusable, or when the request fails.
     */
    public static CoopDcardPay dcardPayScannedWithWait(String cardCode)
    {
        if (!isBonusEnabled())
        {
            TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
            return null;
        }
        try
        {
            TngWaitCursor.setOn();
            return checkDcardForPay(cardCode);
        }
        catch (TngMsgException e)
        {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov darčekovej karty z Coop Bonus servera"), e);
            TngSwing.exceptionShow(ee);
            return null;
        }
        finally
        {
            TngWaitCursor.setOff();                        
        }
    }

    private static CoopDcardPay checkDcardForPay(String dcardCode) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", dcardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckDcardForPay(nodeRoot, dcardCode);
    }

    /**
     * Only a gift card (type 1) in state 2 can pay; any other state becomes the message from
     * getDCardStatustTextSafe. The balance goes through shrinkDecimals with 2, and validity and
     * region are required.
     */
    private static CoopDcardPay responseCheckDcardForPay(DataNode nodeRoot, String dcardCode) throws Exception
    {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty())
        {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole 'results'"));
        }
        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 0)
        {
            throw new TngMsgException(Nat.nox("Karta je vernostná"));
        }
        if (typ != 1)
        {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }

        int status = getResultsValueIntNotNull(dnaResults, "Karta stav");
        if (status != 2)
        {
            throw new TngMsgException(getDCardStatustTextSafe(status, dnaResults));
        }

        CoopDcardPay coopDcardPay = new CoopDcardPay();
        coopDcardPay.dkartaKod = dcardCode;
        coopDcardPay.zostatok = getResultsValueNumberNotNull(dnaResults, "Zostatok Na Karte");
        coopDcardPay.platiDo = getResultsValueDateNotNull(dnaResults, "Platnost Karty");
        coopDcardPay.region = getResultsValueStringNotNull(dnaResults, "Karta Region");
        return coopDcardPay;
    }

    /**
     * Same handling as dcardPayScannedWithWait, but it checks the card for sale instead of
     * payment.
     */
    public static CoopDcardBuy dcardBuyScannedWithWait(String cardCode)
    {
        if (!isBonusEnabled())
        {
            TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
            return null;
        }
        try
        {
            TngWaitCursor.setOn();
            return checkDcardForBuy(cardCode);
        }
        catch (TngMsgException e)
        {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        }
        catch (Throwable e)
        {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov darčekovej karty z Coop Bonus servera"), e);
            TngSwing.exceptionShow(ee);
            return null;
        }
        finally
        {
            TngWaitCursor.setOff();                        
        }
    }

    private static CoopDcardBuy checkDcardForBuy(String dcardCode) throws Exception
    {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", dcardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckDcardForBuy(nodeRoot, dcardCode);
    }

    /**
     * For a sale the gift card must be in state 0; its EAN and its value, read from the balance
     * field, are returned.
     */
    private static CoopDcardBuy responseCheckDcardForBuy(DataNode nodeRoot, String dcardCode) throws Exception
    {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty())
        {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole"));
        }
        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 0)
        {
            throw new TngMsgException(Nat.nox("Karta je vernostná"));
        }
        if (typ != 1)
        {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }
        int status = getResultsValueIntNotNull(dnaResults, "Karta stav");
        if (status != 0)
        {
            throw new TngMsgException(getDCardStatustTextSafe(status, dnaResults));
        }

        CoopDcardBuy coopDcardBuy = new CoopDcardBuy();
        coopDcardBuy.dkartaKod = dcardCode;
        coopDcardBuy.ean = getResultsValueStringNotNull(dnaResults, "Karta EAN");
        coopDcardBuy.hodnota = getResultsValueNumberNotNull(dnaResults, "Zostatok Na Karte");
        return coopDcardBuy;
    }

    /**
     * Turns a gift-card state into a user message. State -2 and unknown states read more values
     * from the results, and any failure there falls back to a generic message naming the state, so
     * the method passes on no exception.
     */
    public static String getDCardStatustTextSafe(int status, List<DataNode> dnaResults)
    {
        try
        {
            if (status == 2)
            {
                return Nat.nox("Darčeková karta už je aktivovaná");
            }
            else if (status == 1)
            {
                return Nat.nox("Darčeková karta je v stave nepotvrdená");
            }
            else if (status == 0)
            {
                return Nat.nox("Darčeková karta nebola aktivovaná");
            }
            else if (status == -1)
            {
                return Nat.nox("Darčeková karta neexistuje");
            }
            else if (status == -2)
            {
                Date platiDo = getResultsValueDateNotNull(dnaResults, "Platnost Karty");
                return Nat.nox("Darčeková karta už je aktivovaná a platila do %1", TngUtilities.dateOrDateTimeToStr(platiDo));
            }
            else if (status == -3)
            {
                return Nat.nox("Darčeková karta je zablokovaná");
            }
            else if (status == -4)
            {
                return Nat.nox("Darčeková karta je vyčerpaná");
            }
            else
            {
                return getResultsValueStringNotNull(dnaResults, "Info O Karte");                
            }
        }
        catch (Throwable e)
        {
            TngUtilities.exceptionLog(e);
            return Nat.nox("Darčeková karta má neznámy status %1", status);                                        
        }
    }

    /**
     * True when the same gift card already appears as a gift-card item in this receipt, matched on
     * vyrcislo.
     */
    public static boolean existsDcardInVoucher(Voucher voucher, String cardCode)
    {
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.tovar.isCoopDcard() && cardCode.equals(vi.vyrcislo))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The first entry with the wanted resultName is used; its status must be Info and its text
     * non-empty, and entries whose node name is not results are skipped. Any failure is rethrown
     * with the name, and a missing entry throws a missing-value error.
     */
    private static String getResultsValueStringNotNull(List<DataNode> dnaResults, String resultName) throws Exception
    {
        try
        {
            for (DataNode dn : dnaResults)
            {
                if (!"results".equals(dn.getName()))
                {
                    continue;
                }
                String name = dn.getStrCanNull("resultName");
                if (!resultName.equals(name))
                {
                    continue;
                }
                checkResultStatus(dn);
                String value = dn.getStrNotNull("resultTextValue");
                if (TngUtilities.isEmpty(value))
                {
                    throw new Exception(Nat.nox("Prázdna hodnota"));
                }
                return value;
            }
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }
        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Same lookup for resultIntValue, but without the node-name filter of the string variant.
     */
    private static int getResultsValueIntNotNull(List<DataNode> dnaResults, String resultName) throws Exception
    {
        try
        {
            for (DataNode dn : dnaResults)
            {
                String name = dn.getStrCanNull("resultName");
                if (!resultName.equals(name))
                {
                    continue;
                }
                checkResultStatus(dn);
                return dn.getIntNotNull("resultIntValue");
            }
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }
        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Same lookup for a required resultDecValue, passed through shrinkDecimals with 2 before it is
     * returned.
     */
    private static BigDecimal getResultsValueNumberNotNull(List<DataNode> dnaResults, String resultName) throws Exception
    {
        try
        {
            for (DataNode dn : dnaResults)
            {
                String name = dn.getStrCanNull("resultName");
                if (!resultName.equals(name))
                {
                    continue;
                }
                checkResultStatus(dn);
                BigDecimal number = dn.getNumberNotNull("resultDecValue");
                number = TngUtilities.shrinkDecimals(number, 2);
                return number;
            }
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }
        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Returns null when no entry has the name; an entry that does exist must still have status
     * Info.
     */
    private static BigDecimal getResultsValueNumberCanNull(List<DataNode> dnaResults, String resultName) throws Exception
    {
        try
        {
            for (DataNode dn : dnaResults)
            {
                String name = dn.getStrCanNull("resultName");
                if (!resultName.equals(name))
                {
                    continue;
                }
                checkResultStatus(dn);
                BigDecimal number = dn.getNumberCanNull("resultDecValue");
                number = TngUtilities.shrinkDecimals(number, 2);
                return number;
            }
            return null;
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }
    }

    /**
     * Parses resultDateValue with the same yyyy-MM-dd'T'HH:mm:ss pattern used for other server
     * timestamps.
     */
    private static Date getResultsValueDateNotNull(List<DataNode> dnaResults, String resultName) throws Exception
    {
        try
        {
            for (DataNode dn : dnaResults)
            {
                String name = dn.getStrCanNull("resultName");
                if (!resultName.equals(name))
                {
                    continue;
                }
                checkResultStatus(dn);
                String value = dn.getStrNotNull("resultDateValue");
                if (TngUtilities.isEmpty(value))
                {
                    throw new Exception(Nat.nox("Prázdna hodnota"));
                }
                return TngUtilities.strToDateTime(value, sdfDateTime);
            }
        }
        catch (Throwable e)
        {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }
        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * A value is accepted only with status Info; any other status, null included, throws with the
     * status quoted.
     */
    private static void checkResultStatus(DataNode dn) throws Exception
    {
        String status = dn.getStrCanNull("resultStatus");
        if (!"Info".equals(status))
        {
            throw new Exception(Nat.nox("Stav hodnoty je '%1', očakáva sa stav 'Info'", status));
        }
    }

    /**
     * Recognises bonus payments of the fixed or percentage discount type by the type name that
     * getCardBrand returns.
     */
    public static boolean isPlatbaBonusAsZlava(VoucherPlatba vp)
    {
        if (!vp.platbaDef.isCoopBonus())
        {
            return false;
        }
        return CoopBonus.isTypNameZlava(vp.getCardBrand()) || CoopBonus.isTypNameZlavapercent(vp.getCardBrand());
    }

    /**
     * Walks backwards, so removing an element does not shift the indexes still to be visited.
     */
    public static void removePlatbyCoop(List<PlatbaDef> druhy)
    {
        for (int i = druhy.size() - 1; i >= 0; i--)
        {
            PlatbaDef platbaDef = druhy.get(i);
            if (platbaDef.isCoopAny())
            {
                druhy.remove(i);
            }
        }
    }

    /**
     * Index of the first loyalty discount payment, or -1 when there is none.
     */
    public static int findFirstPlatbaKartaZlava(List<VoucherPlatba> platby)
    {
        for (int i = 0; i < platby.size(); i++)
        {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopKartaZlava())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first loyalty share payment, or -1 when there is none.
     */
    public static int findFirstPlatbaKartaPodiel(List<VoucherPlatba> platby)
    {
        for (int i = 0; i < platby.size(); i++)
        {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopKartaPodiel())
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * Index of the bonus payment with this code, or -1; bonus code must not be null.
     */
    public static int findFirstPlatbaBonusCode(List<VoucherPlatba> platby, String bonusCode)
    {
        for (int i = 0; i < platby.size(); i++)
        {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopBonus() && bonusCode.equals(vp.getAuthCode()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the gift-card payment with this card code, or -1; card code must not be null.
     */
    public static int findFirstPlatbaDcardCode(List<VoucherPlatba> platby, String dcardCode)
    {
        for (int i = 0; i < platby.size(); i++)
        {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopDarcekovaKarta() && dcardCode.equals(vp.getCardCode()))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean existsBonusZlavapercentInPlatby(List<VoucherPlatba> platby)
    {
        for (VoucherPlatba vp : platby)
        {
            if (vp.platbaDef.isCoopBonus() && CoopBonus.isTypNameZlavapercent(vp.getCardBrand()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the solver every printed item with code, quantity, unit price and VAT rate, plus the
     * XY results of bonus payments already present, and returns its verdict. eanSearch lets the
     * solver name goods by barcode.
     */
    private static CoopBonusXY resolveBonusXY(CoopBonus bonus, List<VoucherPlatba> platby, Voucher voucher) throws Exception
    {
        CoopBonusSolverXY solver = new CoopBonusSolverXY(Coop::eanSearch);
        
        List<VoucherItem> items = voucher.getItemsForPrint();        
        for (VoucherItem vi : items)
        {
            // Weighed goods count as one piece, a returned one as minus one. For other goods
            // intValueExact throws ArithmeticException on a fractional quantity, which ends in the
            // error dialog of the caller.
            solver.addItemXY(vi.xx, getProductCode(vi), ScaleResult.getWeightUnit(vi.tovar.mj) != null ? vi.mnozstvo.signum() : vi.mnozstvo.intValueExact(), vi.cena, vi.sadzbaDph);
        }
        
        // Capacity matches the payment count, the most XY results the loop can add.
        List<CoopBonusXY> usedBonusesXY = new ArrayList<>(platby.size());
        for (VoucherPlatba platba : platby)
        {
            CoopBonusXY bonusXY = platba.getBonusXY();
            if (bonusXY != null)
            {
                usedBonusesXY.add(bonusXY);
            }
        }
        return solver.resolve(bonus, usedBonusesXY);
    }    

    /**
     * Returns up to 50 characters of the name of the goods with the highest kod among main
     * barcodes equal to ean. When n goods share that barcode, ', ...(n-1)' is appended, so three
     * matches add ', ...(2)'. With no match the join is empty and '?' is returned, and after a
     * logged failure it returns 'SQL error'.
     */
    private static String eanSearch(String ean)
    {
        try
        {
            TngConnection connection = KasaShare.connectionLocal;
            PreparedStatement st = null;
            try
            {
                String sql = """
                    select substr(T.nazov,1,50)||nvl2(nullif(B.pocet,1),', ...('||(B.pocet-1)||')',NULL) from tovary T
                    join (select max(kod) kod,count(*) pocet from tovbarcode where hlavny is not null and barcode=?) B on B.kod=T.xx""";
                st = connection.prepareStatement(sql);
                st.setString(1, ean);
                ResultSet rs = connection.executeQuery(st);
                String nazov = rs.next() ? rs.getString(1) : null;
                return TngUtilities.isEmpty(nazov) ? "?" : nazov;
            }
            finally
            {
                connection.close(st);
            }
        }
        catch (Throwable e)
        {
            TngUtilities.exceptionLog(e);
            return "SQL error";
        }
    }
}
