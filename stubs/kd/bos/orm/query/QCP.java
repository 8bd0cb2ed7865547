// Stand-in for the host's comparison operators of a query condition.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
