/*
 * Tests Nat translation by writing windows-1250 .nat files under lang/ and custom/ in the working
 * folder and switching the language. Each test then checks lookups, and cleanUp restores Slovak
 * and deletes what was written.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Nat reads lang/ and custom/ in the working folder (the Maven basedir), in windows-1250. */
class NatTest {

    /**
     * Every folder and file the test wrote, in creation order. cleanUp walks it backwards so files
     * are deleted before the folder that holds them.
     */
    private final List<Path> created = new ArrayList<>();

    private void write(String file, String text) throws Exception {
        Path p = Paths.get(file);
        // A folder is recorded only when this call creates it, so an existing lang/ or custom/ is
        // never deleted. Only one folder level is created, which is all these paths need.
        if (!Files.exists(p.getParent())) {
            created.add(Files.createDirectory(p.getParent()));
        }
        created.add(Files.writeString(p, text, Charset.forName("windows-1250")));
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Nat's language is static, shared state. Resetting it first keeps CZ texts from leaking
        // into later tests.
        Nat.setLang(Nat.LANG_SK);
        for (int i = created.size() - 1; i >= 0; i--) {
            Files.deleteIfExists(created.get(i));
        }
    }

    @Test
    void translatesWithCustomOverride() throws Exception {
        // Entries follow a '#' line as a source text, then its translation. The custom file
        // overrides Zľava, and %1 is filled from the arguments of x.
        write("lang/CZ.nat", "# 1\nPokladník\nPokladní\n# 2\nDoklad %1\nÚčtenka %1\n# 3\nZľava\nSleva\n");
        write("custom/CZ_custom.nat", "#\nZľava\nVlastní sleva\n");
        // A lowercase code is accepted and reported back as CZ.
        Nat.setLang("cz");
        assertNull(Nat.getError());
        assertEquals("CZ", Nat.getLang());
        assertEquals("Pokladní", Nat.x("Pokladník"));
        assertEquals("Účtenka 7", Nat.x("Doklad %1", 7));
        assertEquals("Vlastní sleva", Nat.x("Zľava"));
        // A text with no entry comes back unchanged, and nox never translates.
        assertEquals("Suma", Nat.x("Suma"));
        assertEquals("Pokladník", Nat.nox("Pokladník"));
    }

    @Test
    void missingLangFileLeavesTextsAndSetsError() throws Exception {
        write("custom/DE_custom.nat", "#\nPokladník\nKassierer\n");
        // With no lang/DE.nat, the custom file alone is not applied: an error is set and Pokladník
        // stays untranslated instead of becoming Kassierer.
        Nat.setLang("DE");
        assertNotNull(Nat.getError());
        assertEquals("Pokladník", Nat.x("Pokladník"));
    }
}
