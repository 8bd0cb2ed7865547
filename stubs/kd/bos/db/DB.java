// Stand-in for the host's database access: an in-memory H2 database, one per run.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
}
