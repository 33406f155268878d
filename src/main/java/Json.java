/*
 * Parses JSON text by recursive descent over one string with a shared cursor, building
 * LinkedHashMap objects, ArrayList arrays, and String, Long, Double, Boolean or null values.
 * object is the entry point: it parses one value, skips trailing whitespace and rejects input
 * unless that value is an object ending exactly at the end of the text. Each private method
 * consumes its construct and leaves the cursor just after it. Malformed input surfaces as
 * IllegalArgumentException, NumberFormatException included, or as IndexOutOfBoundsException.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int index;

    private Json(String text) {
        this.text = text;
    }

    static Map<?, ?> object(String value) {
        Json parser = new Json(value);
        Object result = parser.value();
        parser.whitespace();
        if (result instanceof Map<?, ?> object && parser.index == value.length()) {
            return object;
        }
        throw new IllegalArgumentException("Ожидался объект JSON");
    }

    private Object value() {
        // Anything that starts no other construct, including the 0 that peek returns at end of
        // input, goes to number, where an empty or non-numeric token fails in Long.valueOf.
        return switch (peek()) {
            case '{' -> map();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", true);
            case 'f' -> literal("false", false);
            case 'n' -> literal("null", null);
            default -> number();
        };
    }

    private Map<String, Object> map() {
        Map<String, Object> result = new LinkedHashMap<>();
        take('{');
        if (peek() != '}') {
            do {
                // After a comma the next token must be a quoted key, so a trailing comma as in
                // {"a":1,} fails in take.
                String key = string();
                take(':');
                // A repeated key keeps the position of its first occurrence but takes the last
                // value, since LinkedHashMap.put replaces without reordering.
                result.put(key, value());
            } while (comma());
        }
        take('}');
        return result;
    }

    private List<Object> array() {
        List<Object> result = new ArrayList<>();
        take('[');
        if (peek() != ']') {
            do {
                result.add(value());
            } while (comma());
        }
        take(']');
        return result;
    }

    private boolean comma() {
        if (peek() != ',') return false;
        index++;
        return true;
    }

    private String string() {
        take('"');
        StringBuilder result = new StringBuilder();
        while (index < text.length()) {
            char value = text.charAt(index++);
            if (value == '"') return result.toString();
            if (value != '\\') {
                if (value < 0x20) throw new IllegalArgumentException("Символ управления в JSON");
                result.append(value);
                continue;
            }
            char escaped = text.charAt(index++);
            switch (escaped) {
                case '"', '\\', '/' -> result.append(escaped);
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    result.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    index += 4;
                }
                default -> throw new IllegalArgumentException("Некорректная последовательность JSON");
            }
        }
        throw new IllegalArgumentException("Незакрытая строка JSON");
    }

    private Object literal(String value, Object result) {
        if (!text.startsWith(value, index)) throw new IllegalArgumentException("Некорректное значение JSON");
        index += value.length();
        return result;
    }

    private Number number() {
        int start = index;
        while (index < text.length() && "-+.0123456789eE".indexOf(text.charAt(index)) >= 0) index++;
        String value = text.substring(start, index);
        // The token is the run of sign, digit, dot and exponent characters; with a dot or exponent
        // it becomes a Double, so 1e3 gives 1000.0, otherwise a Long, so 42 gives 42L and a value
        // beyond the long range throws.
        if (value.indexOf('.') >= 0 || value.indexOf('e') >= 0 || value.indexOf('E') >= 0) {
            return Double.valueOf(value);
        }
        return Long.valueOf(value);
    }

    private void take(char expected) {
        if (peek() != expected) throw new IllegalArgumentException("Некорректная структура JSON");
        index++;
    }

    private char peek() {
        whitespace();
        // Returning 0 at end of input lets callers compare against any expected character without
        // a separate bounds check.
        return index < text.length() ? text.charAt(index) : 0;
    }

    private void whitespace() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
    }
}
