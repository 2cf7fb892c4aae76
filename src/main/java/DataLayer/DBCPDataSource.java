/*
 * Keeps one pooled MySQL data source for the whole process and hands out connections from it. The
 * URL, user and password come from the db.url, db.user and db.password system properties when they
 * are set, so these must be set before the class is first loaded.
 */
package DataLayer;

import com.mysql.cj.jdbc.Driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbcp2.BasicDataSource;

public class DBCPDataSource {

     private static BasicDataSource ds = new BasicDataSource();

     static {
          try {
          ds.setDriver(new Driver());

         ds.setUrl(System.getProperty("db.url", "jdbc:mysql://203.0.113.10:3306/ArtificialAutism?useLegacyDatetimeCode=false&serverTimezone=UTC"));
         ds.setUsername(System.getProperty("db.user", "ArtificialAutism"));
         ds.setPassword(System.getProperty("db.password", "DB_PASSWORD_PLACEHOLDER"));

              // the settings below are optional -- dbcp can work with defaults
              ds.setMaxTotal(-1);
              // DBCP reads a negative limit as no limit, so the pool can grow without bound while
              // keeping at least five idle connections.
              ds.setMinIdle(5);
              ds.setMaxIdle(-1);
              ds.setMaxOpenPreparedStatements(100);
          } catch (SQLException ex) {
               // A failure here is only logged, so the class still loads and the error appears
               // later, when a connection is requested.
               Logger.getLogger(DBCPDataSource.class.getName()).log(Level.SEVERE, null, ex);
          }
     }

     public static Connection getConnection() throws SQLException {
          return ds.getConnection();
     }

     private DBCPDataSource() {
     }
}
