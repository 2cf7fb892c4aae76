package DataLayer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: empties the program's tables and reads them back through the program's own pool.
 */
public class TestDatabase {

    public static void clear() throws Exception {
        DataMapper.createTables();
        execute("TRUNCATE TABLE `Sentences`");
        execute("TRUNCATE TABLE `WordMatrix`");
    }

    public static void execute(String sql) throws SQLException {
        try (Connection con = DBCPDataSource.getConnection(); Statement statement = con.createStatement()) {
            statement.execute(sql);
        }
    }

    public static List<String> column(String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection con = DBCPDataSource.getConnection(); Statement statement = con.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Polls until the query returns at least min rows, or the timeout passes. */
    public static List<String> await(String sql, int min, long timeoutSeconds) throws Exception {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000;
        List<String> values = column(sql);
        while (values.size() < min && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            values = column(sql);
        }
        return values;
    }
}
