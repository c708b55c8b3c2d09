/*
 * Builds SQL condition text with the value written into it as an escaped literal.
 */
package kasa.library;

/**
 * Podmienky pre SQL.
 */
public final class Filter {

    private Filter() {
    }

    public static final char LIKE_ESCAPE = '\\';

    /**
     * Podmienka "stlpec zacina textom": text je SQL literal, v ktorom su znaky LIKE (%, _ a
     * escape znak) potlacene, napr. xx LIKE 'KASA.%' ESCAPE '\'.
     */
    public static String startsWith(String column, String prefix) {
        StringBuilder h = new StringBuilder(column.length() + prefix.length() + 24);
        h.append(column).append(" LIKE '");
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            // %, _ and the backslash each get a backslash in front, so LIKE matches them as plain
            // characters.
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) {
                h.append(LIKE_ESCAPE);
            } else if (c == '\'') {
                // A quote is doubled so it stays inside the literal; example: column xx with
                // prefix A_B' gives xx LIKE 'A\_B''%' ESCAPE '\'.
                h.append('\'');
            }
            h.append(c);
        }
        h.append("%' ESCAPE '").append(LIKE_ESCAPE).append('\'');
        return h.toString();
    }
}
