// Stand-in for the host's database access: an in-memory H2 database, one per run; a table the forms' metadata maps holds
// the store's records (standin.Tables).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import standin.Tables;

/**
 * Runs SQL on one shared in-memory H2 connection, opened on first use along with an id sequence;
 * each query or batch goes through Tables.run, and SQL errors become IllegalStateException.
 */
public class DB {
    private static Connection connection;

    /** The run's H2 database; ids drawn from it start above the store's. */
    static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                st.execute("create sequence if not exists standin_ids start with 1000000001");
            }
        }
        return connection;
    }

    /** A new primary key for a row of the table. */
    public static long genLongId(String tableName) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("select next value for standin_ids")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        SqlBuilder builder = new SqlBuilder().append(sql, params);
        return query(route, builder, handler);
    }

    /**
     * The route argument is ignored here: every call uses the one H2 database, whereas the host
     * picks its database by route.
     */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try {
            return Tables.run(connection(), sql.sql(), () -> {
                try (PreparedStatement st = connection().prepareStatement(sql.sql())) {
                    for (int i = 0; i < sql.params().size(); i++) {
                        st.setObject(i + 1, sql.params().get(i));
                    }
                    try (ResultSet rs = st.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        List<Object[]> batch = new ArrayList<>();
        batch.add(params);
        return executeBatch(route, sql, batch).length > 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try {
            return Tables.run(connection(), sql, () -> {
                try (PreparedStatement st = connection().prepareStatement(sql)) {
                    for (Object[] row : params) {
                        for (int i = 0; i < row.length; i++) {
                            st.setObject(i + 1, row[i]);
                        }
                        st.addBatch();
                    }
                    return st.executeBatch();
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
