// Stand-in for the host's query condition; the stand-in store evaluates it on rows in memory.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Only the operators in meets are handled here: any other, such as like, throws
 * UnsupportedOperationException, whereas the host's query conditions accept like.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String getCP() {
        return cp;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /** The condition as text that fromSerializedString reads back (Java serialisation in Base64). */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This condition's property and those of every condition joined to it: the stand-in's query reads entries through them. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        ands.forEach(f -> names.addAll(f.properties()));
        ors.forEach(f -> names.addAll(f.properties()));
        return names;
    }

    /** Whether a row meets this condition and every condition joined to it with and, or one joined with or; entry.field meets it when one entry row does. */
    public boolean test(DynamicObject row) {
        int dot = property.indexOf('.');
        Object head = dot > 0 ? row.get(property.substring(0, dot)) : null;
        // a property that is a number stands for that number, as in "1 != 1"
        boolean match = head instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) head).stream().anyMatch(r -> meets(r.get(property.substring(dot + 1))))
                : meets(property.matches("\\d+") ? Long.valueOf(property) : row.get(property));
        return match && ands.stream().allMatch(f -> f.test(row)) || ors.stream().anyMatch(f -> f.test(row));
    }

    private boolean meets(Object held) {
        Object actual = held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        boolean match;
        switch (cp.trim().toLowerCase()) {
            case "=":
                match = same(actual, value);
                break;
            case "!=":
            case "<>":
                match = !same(actual, value);
                break;
            case "in":
                match = values().stream().anyMatch(v -> same(actual, v));
                break;
            case "not in":
                match = values().stream().noneMatch(v -> same(actual, v));
                break;
            case "ftlike":
                // a full-text condition: the field holds the text
                match = actual != null && value != null && actual.toString().contains(value.toString());
                break;
            case "is null":
                match = actual == null || "".equals(actual);
                break;
            case "is not null":
                match = actual != null && !"".equals(actual);
                break;
            case "<":
                match = actual != null && value != null && compare(actual, value) < 0;
                break;
            case "<=":
                match = actual != null && value != null && compare(actual, value) <= 0;
                break;
            case ">":
                match = actual != null && value != null && compare(actual, value) > 0;
                break;
            case ">=":
                match = actual != null && value != null && compare(actual, value) >= 0;
                break;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
        return match;
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** Values compare as the database holds them: an empty reference or number is 0. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && new BigDecimal(other.toString()).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a) == flag(b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Orders numbers, dates and texts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Texts of different classes are ordered here by Java's String.compareTo, character code
        // by character code, not by the database's collation as a host query orders them.
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    private static boolean flag(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value));
        for (QFilter f : ands) {
            text.append(" and ").append(f);
        }
        for (QFilter f : ors) {
            text.append(" or ").append(f);
        }
        return text.toString();
    }
}
