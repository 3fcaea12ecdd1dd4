/*
 * STAND-IN, not part of the product: the SOQL subset that the Salesforce stand-in evaluates over
 * its data file. Written from what the exporter sends (shared/salesforce-calls.md).
 */
package stubs.salesforce;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Parses and runs one SELECT over an {@link Org}. Errors are {@link QueryException}s. */
final class Soql {

    /** A refused query, with Salesforce's error code (MALFORMED_QUERY, INVALID_TYPE, ...). */
    static final class QueryException extends RuntimeException {
        final String code;
        QueryException(String code, String message) { super(message); this.code = code; }
    }

    /** Where the rows come from: records by object, and any record by its Id. */
    interface Org {
        List<JSONObject> records(String object);      // null when the object does not exist
        JSONObject byId(String id);
        boolean hasField(String object, String field);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(?<dt>\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?(?:Z|[+-]\\d{2}:?\\d{2}))"
            + "|(?<d>\\d{4}-\\d{2}-\\d{2})(?![\\w:])"
            + "|(?<num>-?\\d+(?:\\.\\d+)?)(?![\\w.])"
            + "|(?<str>'(?:[^'\\\\]|\\\\.)*')"
            + "|(?<op><=|>=|!=|<>|[=<>(),])"
            + "|(?<id>[A-Za-z_][\\w.]*))");

    private final List<Object[]> tokens = new ArrayList<>();   // {kind, text}
    private int pos;
    private final Org org;

    private Soql(String text, Org org) {
        this.org = org;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (text.substring(at).isBlank()) break;
            if (!m.find(at) || m.start() != at) {
                throw malformed("unexpected character near: " + text.substring(at).trim());
            }
            for (String kind : new String[]{"dt", "d", "num", "str", "op", "id"}) {
                if (m.group(kind) != null) { tokens.add(new Object[]{kind, m.group(kind)}); break; }
            }
            at = m.end();
        }
    }

    /** Runs a query and returns its rows, relationship fields nested. */
    static List<JSONObject> run(String text, Org org) {
        Soql p = new Soql(text, org);
        Select s = p.select();
        // Clauses this stub does not parse, such as GROUP BY or OFFSET, which Salesforce accepts,
        // are left over after the parse and refused here as MALFORMED_QUERY.
        if (p.pos < p.tokens.size()) throw malformed("unexpected token: '" + p.peek() + "'");
        return s.execute();
    }

    // ── Parser ────────────────────────────────────────────────────────────

    private final class Select {
        List<String> fields = new ArrayList<>();
        String from;
        Function<JSONObject, Boolean> where = r -> true;
        List<Object[]> orderBy = new ArrayList<>();   // {field, desc, nullsLast}
        int limit = -1;

        List<JSONObject> execute() {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : org.records(from)) if (where.apply(r)) rows.add(r);
            for (int i = orderBy.size() - 1; i >= 0; i--) {
                Object[] o = orderBy.get(i);
                Comparator<JSONObject> c = (a, b) -> {
                    Object x = value(a, (String) o[0]), y = value(b, (String) o[0]);
                    if (x == null || y == null) {
                        if (x == y) return 0;
                        return (x == null) == (boolean) o[2] ? 1 : -1;
                    }
                    int r = compare(x, y);
                    return (boolean) o[1] ? -r : r;
                };
                rows.sort(c);
            }
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < rows.size() && (limit < 0 || out.size() < limit); i++) {
                out.add(project(rows.get(i)));
            }
            return out;
        }

        private JSONObject project(JSONObject r) {
            // Rows carry only the selected fields, whereas Salesforce also gives each record, and
            // each nested related record, an attributes object with its type and url; this stub
            // leaves that object out.
            JSONObject o = new JSONObject();
            for (String f : fields) {
                String[] parts = f.split("\\.");
                JSONObject target = o, rec = r;
                for (int i = 0; i < parts.length - 1 && rec != null; i++) {
                    rec = related(rec, parts[i]);
                    if (rec == null) { if (!target.has(parts[i])) target.put(parts[i], JSONObject.NULL); break; }
                    JSONObject next = target.optJSONObject(parts[i]);
                    if (next == null) { next = new JSONObject(); target.put(parts[i], next); }
                    target = next;
                }
                if (rec != null) {
                    String last = canonical(rec, parts[parts.length - 1]);
                    target.put(last, rec.has(last) ? rec.get(last) : JSONObject.NULL);
                }
            }
            return o;
        }
    }

    private Select select() {
        expectWord("SELECT");
        Select s = new Select();
        // Only plain field paths are read, so aggregate calls such as COUNT() or COUNT(Id), which
        // Salesforce allows, fail at the FROM check as MALFORMED_QUERY.
        do { s.fields.add(expectKind("id")); } while (acceptOp(","));
        expectWord("FROM");
        s.from = expectKind("id");
        if (org.records(s.from) == null) {
            throw new QueryException("INVALID_TYPE", "sObject type '" + s.from + "' is not supported.");
        }
        for (String f : s.fields) checkField(s.from, f);
        if (acceptWord("WHERE")) s.where = condition(s.from);
        if (acceptWord("ORDER")) {
            expectWord("BY");
            do {
                String f = expectKind("id");
                checkField(s.from, f);
                boolean desc = acceptWord("DESC");
                if (!desc) acceptWord("ASC");
                boolean nullsLast = desc;
                if (acceptWord("NULLS")) {
                    nullsLast = acceptWord("LAST");
                    if (!nullsLast) expectWord("FIRST");
                }
                s.orderBy.add(new Object[]{f, desc, nullsLast});
            } while (acceptOp(","));
        }
        if (acceptWord("LIMIT")) s.limit = Integer.parseInt(expectKind("num"));
        return s;
    }

    /** Conditions joined by AND or by OR; SOQL needs parentheses to mix the two. */
    private Function<JSONObject, Boolean> condition(String object) {
        List<Function<JSONObject, Boolean>> parts = new ArrayList<>();
        parts.add(unary(object));
        String joiner = null;
        while (peekWord("AND") || peekWord("OR")) {
            String w = ((String) tokens.get(pos++)[1]).toUpperCase(Locale.ROOT);
            if (joiner != null && !joiner.equals(w)) throw malformed("unexpected token: '" + w + "'");
            joiner = w;
            parts.add(unary(object));
        }
        boolean and = !"OR".equals(joiner);
        return r -> {
            for (Function<JSONObject, Boolean> p : parts) {
                if (p.apply(r) != and) return !and;
            }
            return and;
        };
    }

    private Function<JSONObject, Boolean> unary(String object) {
        if (acceptWord("NOT")) {
            Function<JSONObject, Boolean> inner = unary(object);
            return r -> !inner.apply(r);
        }
        if (acceptOp("(")) {
            Function<JSONObject, Boolean> inner = condition(object);
            expectOp(")");
            return inner;
        }
        return comparison(object);
    }

    private Function<JSONObject, Boolean> comparison(String object) {
        String field = expectKind("id");
        checkField(object, field);
        if (acceptWord("NOT")) {
            if (!acceptWord("IN")) throw malformed("unexpected token: 'NOT'");
            List<Object> list = valueList(object);
            return r -> !in(value(r, field), list);
        }
        if (acceptWord("IN")) {
            List<Object> list = valueList(object);
            return r -> in(value(r, field), list);
        }
        boolean includes = acceptWord("INCLUDES");
        if (includes || acceptWord("EXCLUDES")) {
            List<Object> list = valueList(object);
            return r -> {
                Object v = value(r, field);
                List<String> have = new ArrayList<>();
                if (v != null) for (String s : v.toString().split(";")) have.add(s.trim().toLowerCase(Locale.ROOT));
                boolean any = false;
                for (Object want : list) {
                    boolean all = true;
                    for (String s : String.valueOf(want).split(";")) all &= have.contains(s.trim().toLowerCase(Locale.ROOT));
                    any |= all;
                }
                return includes == any;
            };
        }
        if (acceptWord("LIKE")) {
            Object pattern = literal();
            if (!(pattern instanceof String)) throw malformed("LIKE needs a string");
            Pattern re = likePattern((String) pattern);
            return r -> { Object v = value(r, field); return v != null && re.matcher(v.toString()).matches(); };
        }
        String op = expectKind("op");
        if (!List.of("=", "!=", "<>", "<", ">", "<=", ">=").contains(op)) throw malformed("unexpected token: '" + op + "'");
        Object lit = literal();
        return r -> {
            Object v = value(r, field);
            if (lit == null || v == null) {
                boolean eq = lit == v;
                return switch (op) { case "=" -> eq; case "!=", "<>" -> !eq; default -> false; };
            }
            int c = compare(v, lit);
            return switch (op) {
                case "=" -> c == 0;
                case "!=", "<>" -> c != 0;
                case "<" -> c < 0;
                case ">" -> c > 0;
                case "<=" -> c <= 0;
                default -> c >= 0;
            };
        };
    }

    /** A parenthesised list of literals, or a semi-join sub-select of one field. */
    private List<Object> valueList(String object) {
        expectOp("(");
        List<Object> list = new ArrayList<>();
        if (peekWord("SELECT")) {
            Select sub = select();
            if (sub.fields.size() != 1) throw malformed("a semi-join selects one field");
            String f = sub.fields.get(0);
            for (JSONObject row : sub.execute()) {
                Object v = row.opt(f);
                if (v != null && v != JSONObject.NULL) list.add(v);
            }
        } else {
            do { list.add(literal()); } while (acceptOp(","));
        }
        expectOp(")");
        return list;
    }

    private Object literal() {
        if (pos >= tokens.size()) throw malformed("unexpected end of query");
        Object[] t = tokens.get(pos++);
        String text = (String) t[1];
        switch ((String) t[0]) {
            // unescape turns \% and \_ into a bare % and _, so likePattern then treats them as
            // wildcards, while Salesforce matches them literally in a LIKE pattern.
            case "str": return unescape(text.substring(1, text.length() - 1));
            case "num": return Double.parseDouble(text);
            case "d":   return LocalDate.parse(text);
            case "dt":  return parseInstant(text);
            default:
                if (text.equalsIgnoreCase("true")) return Boolean.TRUE;
                if (text.equalsIgnoreCase("false")) return Boolean.FALSE;
                if (text.equalsIgnoreCase("null") && "id".equals(t[0])) return null;
                // Relative date literals such as TODAY or YESTERDAY, which Salesforce accepts, are
                // refused here as MALFORMED_QUERY; forms such as LAST_N_DAYS:7 already fail in the
                // tokenizer at the colon.
                throw malformed("unexpected token: '" + text + "'");
        }
    }

    // ── Values ────────────────────────────────────────────────────────────

    /** The value of a field path on a record, following lookups; dates and numbers typed. */
    private Object value(JSONObject r, String path) {
        String[] parts = path.split("\\.");
        JSONObject rec = r;
        for (int i = 0; i < parts.length - 1 && rec != null; i++) rec = related(rec, parts[i]);
        if (rec == null) return null;
        Object v = rec.opt(canonical(rec, parts[parts.length - 1]));
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}T.*")) return parseInstant(s);
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(s);
        }
        return v;
    }

    /** Follows a relationship name: Parent -> ParentId, Foo__r -> Foo__c. */
    private JSONObject related(JSONObject rec, String rel) {
        String key = rel.endsWith("__r") ? rel.substring(0, rel.length() - 3) + "__c" : rel + "Id";
        Object id = rec.opt(canonical(rec, key));
        return id instanceof String s ? org.byId(s) : null;
    }

    private static String canonical(JSONObject rec, String field) {
        if (rec.has(field)) return field;
        for (String k : rec.keySet()) if (k.equalsIgnoreCase(field)) return k;
        return field;
    }

    private void checkField(String object, String path) {
        // Only the first segment of a path is checked, so Account.NoSuchField passes here and
        // reads as null, whereas Salesforce answers INVALID_FIELD for an unknown field on the
        // related object.
        String first = path.split("\\.")[0];
        boolean rel = path.contains(".");
        String key = !rel ? first : first.endsWith("__r") ? first.substring(0, first.length() - 3) + "__c" : first + "Id";
        if (!org.hasField(object, key)) {
            throw new QueryException("INVALID_FIELD", "No such column '" + first + "' on entity '" + object + "'.");
        }
    }

    private static boolean in(Object v, List<Object> list) {
        if (v == null) return false;
        for (Object o : list) if (o != null && compare(v, o) == 0) return true;
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // A date literal compared with a dateTime value is taken as midnight UTC of that day,
        // whereas Salesforce refuses a date literal in a filter on a dateTime field.
        if (a instanceof Instant x && b instanceof LocalDate d) return x.compareTo(d.atStartOfDay().toInstant(java.time.ZoneOffset.UTC));
        if (a instanceof LocalDate d && b instanceof Instant y) return d.atStartOfDay().toInstant(java.time.ZoneOffset.UTC).compareTo(y);
        if (a instanceof String s && b instanceof String t) return s.compareToIgnoreCase(t);
        if (a instanceof Boolean && b instanceof Boolean || a instanceof Double && b instanceof Double
                || a instanceof Instant && b instanceof Instant || a instanceof LocalDate && b instanceof LocalDate) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    static Instant parseInstant(String s) {
        String t = s.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
        return OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(switch (n) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> n; });
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ── Token helpers ─────────────────────────────────────────────────────

    private String peek() { return pos < tokens.size() ? (String) tokens.get(pos)[1] : "<end>"; }

    private boolean peekWord(String w) {
        return pos < tokens.size() && "id".equals(tokens.get(pos)[0]) && w.equalsIgnoreCase((String) tokens.get(pos)[1]);
    }

    private boolean acceptWord(String w) {
        if (!peekWord(w)) return false;
        pos++;
        return true;
    }

    private void expectWord(String w) {
        if (!acceptWord(w)) throw malformed("expected " + w + " but found '" + peek() + "'");
    }

    private boolean acceptOp(String op) {
        if (pos < tokens.size() && "op".equals(tokens.get(pos)[0]) && op.equals(tokens.get(pos)[1])) { pos++; return true; }
        return false;
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) throw malformed("expected '" + op + "' but found '" + peek() + "'");
    }

    private String expectKind(String kind) {
        if (pos >= tokens.size() || !kind.equals(tokens.get(pos)[0])) {
            throw malformed("unexpected token: '" + peek() + "'");
        }
        return (String) tokens.get(pos++)[1];
    }

    private static QueryException malformed(String msg) {
        return new QueryException("MALFORMED_QUERY", msg);
    }
}
