/*
 * Reads JSON text token by token with jackson-core and builds a DataNode tree from it. jsonToNode
 * checks that the root is an object and passes it to readObject, which loops over field names and
 * calls readValue for each value. readValue recurses into objects and arrays and turns scalars
 * into String, BigDecimal, Boolean or null. Only these methods advance the parser, and each leaves
 * it on the last token of the value it read.
 */
package kasa.library.api;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kasa.library.Nat;

/**
 * Prevedie JSON text na strom DataNode pomocou prudoveho parsera jackson-core. Cisla su BigDecimal,
 * aby sa sumy neskreslili.
 */
public final class JsonNodeParser {

    /**
     * JsonFactory is thread-safe once configured, so one shared instance serves all calls.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    private JsonNodeParser() {
    }

    /**
     * Koren musi byt objekt; jeho uzol nema nazov.
     */
    public static DataNode jsonToNode(String json) throws Exception {
        try (JsonParser parser = jsonFactory.createParser(json)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception(Nat.nox("Odpoveď nie je JSON objekt"));
            }
            return readObject(parser, null);
        }
    }

    /**
     * Parser stoji na START_OBJECT; po navrate stoji na jeho END_OBJECT.
     */
    private static DataNode readObject(JsonParser parser, String name) throws Exception {
        DataNode node = new DataNode(name);
        // Any token other than a field name ends the loop; in a well-formed object that token is
        // END_OBJECT.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String field = parser.currentName();
            // Moves onto the value, because readValue works from the current token.
            parser.nextToken();
            node.put(field, readValue(parser, field));
        }
        return node;
    }

    private static Object readValue(JsonParser parser, String field) throws Exception {
        JsonToken token = parser.currentToken();
        switch (token) {
            case START_OBJECT:
                return readObject(parser, field);
            case START_ARRAY:
                // Each element of an array gets the array's field name.
                List<Object> items = new ArrayList<>();
                // A nested array comes back as a list inside the list, and DataNode.getArray skips
                // it.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    items.add(readValue(parser, field));
                }
                return items;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return parser.getDecimalValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new Exception(Nat.nox("Neočakávaný prvok JSON %1", token));
        }
    }
}
