/*
 * Checks that Json.object parses a single object with nested values, escapes and numbers, and that
 * it throws IllegalArgumentException for anything else.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void readsNestedValuesEscapesAndNumbers() {
        Map<?, ?> value = Json.object(
            " {\"a\": {\"b\": [1, \"x\", true, null]}, \"s\": \"q\\\"\\\\\\/\\n\\u0416\", \"i\": 3, \"d\": 3.0} ");
        assertEquals(Map.of("b", Arrays.asList(1L, "x", true, null)), value.get("a"));
        assertEquals("q\"\\/\nЖ", value.get("s"));
        // Whole numbers come back as Long and numbers with a fraction as Double, so 3 and 3.0 stay
        // distinct.
        assertEquals(3L, value.get("i"));
        assertEquals(3.0, value.get("d"));
    }

    @Test
    void refusesAnythingButOneWellFormedObject() {
        // These are, in order, a top-level array, a bare number, text after the object, an unknown
        // escape and an unterminated string.
        for (String text : List.of("[1]", "3", "{} x", "{\"a\": \"\\q\"}", "{\"a\": \"open}")) {
            assertThrows(IllegalArgumentException.class, () -> Json.object(text), text);
        }
    }
}
