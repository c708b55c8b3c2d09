/*
 * Exercises TngPrmSql against the test database in three areas. It saves and loads single string
 * and boolean keys while watching the TN_PRM xc change counter. It loads and saves a TngPrmTree
 * limited to a key prefix, and it checks that LIKE wildcards and quotes in that prefix are matched
 * literally.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.*;

import kasa.TestDb;
import org.junit.jupiter.api.Test;

class TngPrmSqlTest {

    /**
     * Reads the xc change counter of one key. The keys passed here contain no quotes.
     */
    private static int xc(TngConnection con, String key) throws Exception {
        return ((Number) con.queryObject("SELECT xc FROM TN_PRM WHERE xx='" + key + "'")).intValue();
    }

    @Test
    void saveAndLoadStringAndBooleanRaisingXcOnlyOnChange() throws Exception {
        TngConnection con = TestDb.open();
        TngPrmSql.save(con, "KASA.NAZOV", "Predajňa 1");
        con.commit();
        assertEquals("Predajňa 1", TngPrmSql.load(con, "KASA.NAZOV"));
        // Saving the same value again leaves xc at 1. Only the change to Predajňa 2 raises it to
        // 2.
        TngPrmSql.save(con, "KASA.NAZOV", "Predajňa 1");
        assertEquals(1, xc(con, "KASA.NAZOV"));
        TngPrmSql.save(con, "KASA.NAZOV", "Predajňa 2");
        assertEquals(2, xc(con, "KASA.NAZOV"));
        assertEquals("Predajňa 2", TngPrmSql.load(con, "KASA.NAZOV"));
        assertNull(TngPrmSql.load(con, "KASA.NIC"));

        // A missing key yields the given default. Saving true and then false are two changes, so
        // xc ends at 2.
        assertFalse(TngPrmSql.load(con, "KASA.COOP.ENABLED", false));
        TngPrmSql.save(con, "KASA.COOP.ENABLED", true);
        assertTrue(TngPrmSql.load(con, "KASA.COOP.ENABLED", false));
        TngPrmSql.save(con, "KASA.COOP.ENABLED", false);
        assertFalse(TngPrmSql.load(con, "KASA.COOP.ENABLED", true));
        assertEquals(2, xc(con, "KASA.COOP.ENABLED"));
    }

    @Test
    void treeSaveDeletesUnusedUnderItsPathOnly() throws Exception {
        TngConnection con = TestDb.open();
        for (String key : new String[]{"KASA.A", "KASA.B", "KASA.C", "KASAX.D", "OTHER.E"}) {
            TngPrmSql.save(con, key, key.toLowerCase());
        }
        con.commit();

        // Prefix KASA. excludes KASAX.D and OTHER.E. Loading also drops the preset KASA.OLD, which
        // the database does not hold.
        TngPrmTree tree = new TngPrmTree("KASA.");
        tree.setFullNameValue("KASA.OLD", "x");
        TngPrmSql.load(con, tree);
        assertEquals("{KASA.A=kasa.a, KASA.B=kasa.b, KASA.C=kasa.c}", tree.getMap().toString());

        tree.getMap().remove("KASA.B");
        tree.setFullNameValue("KASA.A", "new");
        tree.setFullNameValue("KASA.N", "n");
        tree.setFullNameValue("OTHER.F", "f"); // off the path: not saved
        // With true, keys under the prefix that are missing from the map (KASA.B) are deleted,
        // while KASAX.D and OTHER.E survive. The rollback afterwards shows the commit already
        // happened.
        TngPrmSql.saveWithCommit(con, tree, true);
        con.rollback(); // committed already

        TngPrmTree all = new TngPrmTree("");
        TngPrmSql.load(con, all);
        assertEquals("{KASA.A=new, KASA.C=kasa.c, KASA.N=n, KASAX.D=kasax.d, OTHER.E=other.e}", all.getMap().toString());
    }

    @Test
    void prefixWildcardsAreLiteral() throws Exception {
        TngConnection con = TestDb.open();
        // Each prefix holds _, %, a backslash or a quote. Each also gets a decoy key that would
        // match if that character acted as a LIKE wildcard or escape.
        String[][] cases = {{"A_B.", "AXB.1"}, {"A%B.", "AZZB.1"}, {"A\\B.", "AB.1"}, {"A'B.", "A'BX.1"}};
        for (String[] c : cases) {
            TngPrmSql.save(con, c[0] + "1", "v");
            TngPrmSql.save(con, c[1], "decoy");
        }
        con.commit();
        for (String[] c : cases) {
            TngPrmTree tree = new TngPrmTree(c[0]);
            TngPrmSql.load(con, tree);
            assertEquals("{" + c[0] + "1=v}", tree.getMap().toString(), Filter.startsWith("xx", c[0]));
        }
        // The underscore gets a backslash escape and the quote is doubled inside the SQL literal.
        assertEquals("xx LIKE 'A\\_B''%' ESCAPE '\\'", Filter.startsWith("xx", "A_B'"));
    }
}
