// The stand-in host's expressions of data set filters and computed fields: names, numbers, 'texts', null,
// comparisons (= == != <> < <= > >=), and, or, not and parentheses; "x = null", "x != null", "x is [not] null" test for empty;
// case when … then … else … end, and Left(text, n).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|==|!=|<>|<=|>=|[=<>(),])");
    private static final Object NULL = new Object();

    private final List<String> tokens;
    private int pos;
    private Function<String, Object> row;

    private Expr(List<String> tokens) {
        this.tokens = tokens;
    }

    public static Expr parse(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return new Expr(tokens);
    }

    /** The value on one row; columns are read through the given function. */
    public synchronized Object eval(Function<String, Object> columns) {
        row = columns;
        pos = 0;
        Object value = or();
        return value == NULL ? null : value;
    }

    private Object or() {
        Object value = and();
        while (accept("or")) {
            Object right = and();
            value = truth(value) || truth(right);
        }
        return value;
    }

    private Object and() {
        Object value = comparison();
        while (accept("and")) {
            Object right = comparison();
            value = truth(value) && truth(right);
        }
        return value;
    }

    private Object comparison() {
        if (accept("not")) {
            return !truth(comparison());
        }
        Object left = term();
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return not == (left != null && left != NULL);
        }
        if (pos < tokens.size() && tokens.get(pos).matches("==|!=|<>|<=|>=|[=<>]")) {
            String op = tokens.get(pos++);
            Object right = term();
            if (left == NULL || right == NULL) {
                boolean empty = (left == NULL ? right : left) == null || (left == NULL ? right : left) == NULL;
                return op.equals("!=") || op.equals("<>") ? !empty : op.matches("==?") && empty;
            }
            int c = compare(left, right);
            switch (op) {
                case "=": case "==": return c == 0;
                case "!=": case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
        return left;
    }

    private Object term() {
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Object value = or();
            pos++;
            return value;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if (t.equalsIgnoreCase("case")) {
            return caseWhen();
        }
        if (t.equalsIgnoreCase("left") && accept("(")) {
            Object text = or();
            accept(",");
            int length = ((Number) term()).intValue();
            accept(")");
            return text == NULL || text == null ? null : text.toString().substring(0, Math.min(length, text.toString().length()));
        }
        switch (t.toLowerCase()) {
            case "null": return NULL;
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            default: return row.apply(t);
        }
    }

    /** case when c1 then v1 … [else v] end: the value of the first condition that holds. */
    private Object caseWhen() {
        Object found = null;
        boolean done = false;
        while (accept("when")) {
            boolean holds = truth(or());
            accept("then");
            Object value = or();
            if (holds && !done) {
                found = value;
                done = true;
            }
        }
        if (accept("else")) {
            Object value = or();
            found = done ? found : value;
        }
        accept("end");
        return found;
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /** Numbers by value, dates in time, anything else as text; a null sorts first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Number && b.toString().matches("-?\\d+(\\.\\d+)?")
                || b instanceof Number && a.toString().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }
}
