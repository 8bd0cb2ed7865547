// Stand-in for the host's database route: the stand-in has one database, so a route is only its key.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = of("basedata");

    private final String key;

    public DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
