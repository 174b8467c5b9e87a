/*
 * Part of the store server stand-in (see StoreServer): reads the catalogue's JSON into maps,
 * lists, strings, numbers, booleans and nulls, and writes such values back as JSON.
 */
package store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Json {
    private final String mText;
    private int mAt;

    Json(String text) {
        mText = text;
    }

    Object value() {
        skip();
        char c = mText.charAt(mAt);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            mAt++;
            while (next() != '}') {
                String key = (String) value();
                expect(':');
                map.put(key, value());
                if (next() == ',') {
                    mAt++;
                }
            }
            mAt++;
            return map;
        } else if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            mAt++;
            while (next() != ']') {
                list.add(value());
                if (next() == ',') {
                    mAt++;
                }
            }
            mAt++;
            return list;
        } else if (c == '"') {
            StringBuilder s = new StringBuilder();
            for (mAt++; mText.charAt(mAt) != '"'; mAt++) {
                char d = mText.charAt(mAt);
                if (d == '\\') {
                    d = mText.charAt(++mAt);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(mText.substring(mAt + 1, mAt + 5), 16);
                        mAt += 4;
                    } else if (d == 'n') {
                        d = '\n';
                    } else if (d == 't') {
                        d = '\t';
                    }
                }
                s.append(d);
            }
            mAt++;
            return s.toString();
        }
        int start = mAt;
        while (mAt < mText.length() && "{}[],: \t\r\n".indexOf(mText.charAt(mAt)) < 0) {
            mAt++;
        }
        String word = mText.substring(start, mAt);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        } else if (word.equals("null")) {
            return null;
        } else if (word.matches("-?\\d+")) {
            return Long.valueOf(word);
        }
        return Double.valueOf(word);
    }

    static String write(Object value) {
        StringBuilder s = new StringBuilder();
        if (value instanceof Map) {
            s.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
            }
            s.append('}');
        } else if (value instanceof List) {
            s.append('[');
            for (Object item : (List<?>) value) {
                s.append(s.length() > 1 ? "," : "").append(write(item));
            }
            s.append(']');
        } else if (value instanceof String) {
            s.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    s.append('\\').append(c);
                } else if (c < 0x20) {
                    s.append(String.format("\\u%04x", (int) c));
                } else {
                    s.append(c);
                }
            }
            s.append('"');
        } else {
            s.append(value);
        }
        return s.toString();
    }

    private char next() {
        skip();
        return mText.charAt(mAt);
    }

    private void expect(char c) {
        if (next() != c) {
            throw new IllegalArgumentException("expected " + c + " at " + mAt);
        }
        mAt++;
    }

    private void skip() {
        while (mAt < mText.length() && Character.isWhitespace(mText.charAt(mAt))) {
            mAt++;
        }
    }
}
