/*
 * Holds one JSON object's fields and hands them out through typed getters, which fail with a
 * message naming the field when a value is the wrong kind. JsonNodeParser fills a node with put
 * while reading it, and callers then only read through the get methods. The CanNull getters treat
 * a missing field and a JSON null alike. Each NotNull getter wraps its CanNull counterpart with
 * notNull.
 */
package kasa.library.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kasa.library.Nat;

/**
 * Uzol stromu udajov precitanych z odpovede servera (JSON objekt). Hodnota pola je text, cislo
 * (BigDecimal), Boolean, null, vnoreny uzol alebo zoznam uzlov (pole objektov). Prvok pola nesie
 * nazov pola, v ktorom je.
 */
public class DataNode {

    /**
     * Null for the root object; each element of an array carries the array's field name.
     */
    private final String name;
    /**
     * LinkedHashMap keeps the order in which fields were read; a repeated field keeps its last
     * value.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Nastavi hodnotu pola; volajuci je parser.
     */
    void put(String field, Object value) {
        values.put(field, value);
    }

    /**
     * Prvky pola field, ktore su objekty; chybajuce pole alebo null da prazdny zoznam.
     */
    public List<DataNode> getArray(String field) throws Exception {
        Object value = values.get(field);
        List<DataNode> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (!(value instanceof List<?> items)) {
            throw new Exception(Nat.nox("Hodnota %1 nie je pole", field));
        }
        // Elements that are not objects (numbers, text, null, nested arrays) are skipped, so [1,
        // {...}] gives one node.
        for (Object item : items) {
            if (item instanceof DataNode dn) {
                list.add(dn);
            }
        }
        return list;
    }

    public String getStrCanNull(String field) throws Exception {
        Object value = values.get(field);
        if (value == null) {
            return null;
        }
        // A number is accepted as text in plain notation, so 1E+3 reads as "1000"; a Boolean still
        // fails.
        if (value instanceof BigDecimal number) {
            return number.toPlainString();
        }
        if (value instanceof String) {
            return value.toString();
        }
        throw new Exception(Nat.nox("Hodnota %1 nie je text", field));
    }

    public String getStrNotNull(String field) throws Exception {
        return notNull(field, getStrCanNull(field));
    }

    /**
     * Cislo; chybajuce pole alebo null je null.
     */
    public BigDecimal getNumberCanNull(String field) throws Exception {
        Object value = values.get(field);
        // Only a BigDecimal passes; a number sent as text, such as "12", fails instead of being
        // converted.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        throw new Exception(Nat.nox("Hodnota %1 nie je číslo", field));
    }

    public BigDecimal getNumberNotNull(String field) throws Exception {
        return notNull(field, getNumberCanNull(field));
    }

    public int getIntNotNull(String field) throws Exception {
        BigDecimal number = getNumberNotNull(field);
        try {
            // Fails on a nonzero fraction or a value outside int range; 2.00 gives 2, while 2.5
            // fails.
            return number.intValueExact();
        } catch (ArithmeticException e) {
            throw new Exception(Nat.nox("Hodnota %1 nie je celé číslo: %2", field, number.toPlainString()), e);
        }
    }

    /**
     * Logicka hodnota JSON true/false.
     */
    public boolean getBooleanNotNull(String field) throws Exception {
        Object value = notNull(field, values.get(field));
        if (value instanceof Boolean b) {
            return b;
        }
        throw new Exception(Nat.nox("Hodnota %1 nie je logická hodnota", field));
    }

    /**
     * A missing field and a JSON null both end here with the same missing-value message.
     */
    private <T> T notNull(String field, T value) throws Exception {
        if (value == null) {
            throw new Exception(Nat.nox("Chýba hodnota %1", field));
        }
        return value;
    }
}
