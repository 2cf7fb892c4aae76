/*
 * Reads and writes two MySQL tables through connections borrowed from DBCPDataSource: Sentences,
 * which holds unique strings, and WordMatrix, which holds a score for each pair of strings.
 * createTables should run first so that the tables exist. Both WordMatrix readers call
 * getSementicsDBRows for the row total, then stream the table in ID windows until they have read
 * that many rows. Every SQL failure is rethrown as CustomError, except in the row count, and
 * resources are released through CloseConnections.
 */
package DataLayer;

import QuareNor.CustomError;
import QuareNor.SimilarityMatrix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataMapper {

    //constructor
    public DataMapper() {
    }

    //creates the tables needed into the database for insertion:
    public static void createTables() throws CustomError {
        Connection l_cCon = null;
        PreparedStatement l_pStatement = null;
        ResultSet l_rsSearch = null;

        try {
            l_cCon = DBCPDataSource.getConnection();

            // The Sentences table's only column is also its primary key, so each string can be
            // stored once and can be at most 256 characters long.
            String l_sSQL = "CREATE TABLE IF NOT EXISTS `ArtificialAutism`.`Sentences` (`Strings` VARCHAR(256) NOT NULL, PRIMARY KEY (`Strings`))"
                    + "\nENGINE = InnoDB;";

            l_pStatement = l_cCon.prepareStatement(l_sSQL);
            l_pStatement.execute();

            // WordMatrix is keyed only by the generated ID, so the same string pair can occur in
            // more than one row.
            l_sSQL = "CREATE TABLE IF NOT EXISTS `ArtificialAutism`.`WordMatrix` (`Str1` VARCHAR(254) NOT NULL, `Str2` VARCHAR(254) NOT NULL,"
                    + "\n  `Distance` DOUBLE NOT NULL, `ID` INT NOT NULL AUTO_INCREMENT,"
                    + "\n  PRIMARY KEY (`ID`))"
                    + "\nENGINE = InnoDB;";

            l_pStatement = l_cCon.prepareStatement(l_sSQL);
            l_pStatement.execute();

        } catch (SQLException ex) {
            throw new CustomError("failed in DataMapper  " + ex.getMessage());
        } finally {
            // The result set is never opened here, so it stays null, and CloseConnections skips
            // it.
            CloseConnections(l_pStatement, l_rsSearch, l_cCon);
        }

    }

    //Massive select statement to get all strings values from the Sentences table.
    //Used to retrieve all sentences in the database.
    public static List<String> getAllStrings() throws CustomError {
        List<String> str = new ArrayList<>();

        Connection l_cCon = null;
        PreparedStatement l_pStatement = null;
        ResultSet l_rsSearch = null;

        try {
            l_cCon = DBCPDataSource.getConnection();

            String l_sSQL = "SELECT * FROM `Sentences`";

            l_pStatement = l_cCon.prepareStatement(l_sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // With MySQL Connector/J, a fetch size of Integer.MIN_VALUE on a forward-only,
            // read-only statement streams rows one at a time instead of buffering the whole table
            // in memory.
            l_pStatement.setFetchSize(Integer.MIN_VALUE);

            l_rsSearch = l_pStatement.executeQuery();

            while (l_rsSearch.next()) {
                // Column 1 is Strings, the table's only column.
                str.add(l_rsSearch.getString(1));

            }
        } catch (SQLException ex) {
            throw new CustomError("failed in DataMapper  " + ex.getMessage());
        } finally {
            CloseConnections(l_pStatement, l_rsSearch, l_cCon);
        }
        return str;
    }

    //insert sql sentences from list into Sentences table in DB.
    public static void InsertMYSQLStrings(List<String> str) throws CustomError {
        Connection l_cCon = null;
        PreparedStatement l_pStatement = null;
        ResultSet l_rsSearch = null;

        // INSERT IGNORE skips rows that would duplicate the primary key, so a string already in
        // Sentences, or repeated within the list, does not make the batch fail.
        String l_sSQL = "INSERT IGNORE `Sentences` (`Strings`) VALUES (?)";
        try {
            // A null or empty list returns without borrowing a connection.
            if (str != null && str.size() > 0) {
                l_cCon = DBCPDataSource.getConnection();

                l_pStatement = l_cCon.prepareStatement(l_sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                l_pStatement.setFetchSize(Integer.MIN_VALUE);

                for (String str1 : str) {
                    System.out.println("adding str1: " + str1 + "\n");
                    l_pStatement.setString(1, str1);

                    l_pStatement.addBatch();

                }
                // All the strings go to the server in one batch rather than one round trip each.
                l_pStatement.executeBatch();
            }
        } catch (SQLException ex) {
            throw new CustomError("failed in DataMapper  " + ex.getMessage());
        } finally {
            CloseConnections(l_pStatement, l_rsSearch, l_cCon);

        }

    }

    //get the number of rows in the word matrix
    public static int getSementicsDBRows() {
        // Stays 0 when the query fails, because the error is only logged; callers then read no
        // rows.
        int count = 0;
        try (
                 Connection l_cCon = DBCPDataSource.getConnection();
            Statement statement = l_cCon.createStatement();
            ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) AS rowcount FROM WordMatrix")) {
            // COUNT(*) always returns exactly one row, so the result of next() is not checked.
            resultSet.next();
            count = resultSet.getInt("rowcount");

        } catch (SQLException ex) {
            Logger.getLogger(DataMapper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return count;
    }

    //Retrieve the entire WordMatrix table in batches of IDs.
    public static List<SimilarityMatrix> getAllSementicMatrixes() throws CustomError {
        int count = getSementicsDBRows();
        int counter2 = 0;
        int idWindowStart = 0;
        // This is both the width of each ID window and the per-window row cap enforced by i below.
        int hardCapRetrieveCount = 500000;
        
        // The list is sized for count rows plus one, so appending the expected rows needs no
        // regrowth.
        List<SimilarityMatrix> WS4JList = new ArrayList<SimilarityMatrix>(count + 1); //preallocating memory for the array.

        // Stops once as many rows have been read as the table count reported. If that count is 0
        // or the count query failed, nothing is read; a failed read throws CustomError.
        while (count > counter2) {
            try (Connection l_cCon = DBCPDataSource.getConnection()) {
                // Auto-commit is turned off for reading only; nothing is written, so nothing is
                // committed.
                l_cCon.setAutoCommit(false);
                // Each pass covers the next window of IDs, whatever rows the last one held. For
                // example, the first pass covers IDs 1 to 499999 and the next 500000 to 999998,
                // so gaps in the IDs neither repeat rows nor stop the loop.
                String l_sSQL = "SELECT * FROM `WordMatrix` WHERE ID > " + idWindowStart + " AND ID < " + (idWindowStart + hardCapRetrieveCount);
                try (PreparedStatement l_pStatement = l_cCon.prepareStatement(l_sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

                    l_pStatement.setFetchSize(Integer.MIN_VALUE);
                    try (ResultSet l_rsSearch = l_pStatement.executeQuery()) {
                        
                            int i = 0;

                            while (l_rsSearch.next() && i < hardCapRetrieveCount) {

                                // Columns 1 to 3 are Str1, Str2 and Distance, in the order
                                // createTables defines them.
                                SimilarityMatrix ws4j = new SimilarityMatrix(l_rsSearch.getString(1), l_rsSearch.getString(2), l_rsSearch.getDouble(3));
                                WS4JList.add(ws4j);
                                System.out.println("i: " + i + "\n" + "free memory: " + Runtime.getRuntime().freeMemory() + "\n" + "counter2: " + counter2 + "\n");

                                i++;
                                // counter2 keeps counting across windows and is compared against
                                // count by the outer loop, while i resets for each window.
                                counter2++;
                            }
                        
                    }
                }
                // The window moves forward even when it returned no rows, so a long run of missing
                // IDs is stepped over one window per pass.
                idWindowStart += hardCapRetrieveCount - 1;
            } catch (SQLException ex) {
                throw new CustomError("failed in DataMapper  " + ex.getMessage());
            }

        }

        return WS4JList;
    }

    //insert matrix
    public static void insertSementicMatrixes(List<SimilarityMatrix> WS4JListUpdate) throws CustomError {
        Connection l_cCon = null;
        PreparedStatement l_pStatement = null;
        ResultSet l_rsSearch = null;

        String l_sSQL = "INSERT IGNORE `WordMatrix` (`Str1`,`Str2`,`Distance`) VALUES (?, ?, ?)";
        try {
            l_cCon = DBCPDataSource.getConnection();

            l_pStatement = l_cCon.prepareStatement(l_sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            l_pStatement.setFetchSize(Integer.MIN_VALUE);
            // A null list fails here with a NullPointerException, which is not turned into
            // CustomError; an empty list runs an empty batch.
            System.out.println("Matrix update size: " + WS4JListUpdate.size());
            for (SimilarityMatrix ws4j : WS4JListUpdate) {

                l_pStatement.setString(1, ws4j.getPrimaryString());
                l_pStatement.setString(2, ws4j.getSecondaryString());
                l_pStatement.setDouble(3, ws4j.getDistance());
                l_pStatement.addBatch();

            }
            // The whole list goes in one batch, so memory and packet size grow with the list.
            l_pStatement.executeBatch();

        } catch (SQLException ex) {
            throw new CustomError("failed in DataMapper  " + ex.getMessage());
        } finally {
            CloseConnections(l_pStatement, l_rsSearch, l_cCon);

        }
    }

    //return the word matrix in a LinkedHashMap.
    //what's stored here is the string and its distance scores to other strings.
    public static LinkedHashMap<String, LinkedHashMap<String, Double>> getAllRelationScores() throws CustomError {

        int count = getSementicsDBRows();
        int counter2 = 0;
        int idWindowStart = 0;
        int hardCapRetrieveCount = 500000;
    
        // Keys keep the order in which each primary string first appears in the ID-ordered scan.
        LinkedHashMap<String, LinkedHashMap<String, Double>> LHMSMX = new LinkedHashMap<String, LinkedHashMap<String, Double>>();

        while (count > counter2) {
            try (Connection l_cCon = DBCPDataSource.getConnection()) {
                l_cCon.setAutoCommit(false);

                String l_sSQL = "SELECT * FROM `WordMatrix` WHERE ID > " + idWindowStart + " AND ID < " + (idWindowStart + hardCapRetrieveCount);
                try (PreparedStatement l_pStatement = l_cCon.prepareStatement(l_sSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

                    l_pStatement.setFetchSize(Integer.MIN_VALUE);
                    try (ResultSet l_rsSearch = l_pStatement.executeQuery()) {
                            int i = 0;

                            while (l_rsSearch.next() && i < hardCapRetrieveCount) {
                                //Rows sharing the same primary string are grouped into one map.
                                String str1 = l_rsSearch.getString(1);
                                // getOrDefault does not store the new map, so the put below is
                                // needed the first time a primary string is seen.
                                LinkedHashMap<String, Double> LHMLocal = LHMSMX.getOrDefault(str1, new LinkedHashMap<String, Double>());
                                String str2 = l_rsSearch.getString(2);
                                Double score = l_rsSearch.getDouble(3);
                                // If the same pair appears twice, the later row's score replaces
                                // the earlier one. For example, rows (a, b, 0.2) and then (a, b,
                                // 0.7) leave a → {b=0.7}.
                                LHMLocal.put(str2, score);

                                LHMSMX.put(str1, LHMLocal);

                                // Prints one progress line per row, including free heap memory, to
                                // standard output.
                                System.out.println("i: " + i + "\n" + "free memory: " + Runtime.getRuntime().freeMemory() + "\n" + "counter2: " + counter2 + "\n");

                                i++;
                                counter2++;
                            }
                        
                    }
                }
                idWindowStart += hardCapRetrieveCount - 1;
            } catch (SQLException ex) {
                throw new CustomError("failed in DataMapper  " + ex.getMessage());
            }

        }
        
        return LHMSMX;
    }

    //close prepared statement, Result Set and MySQL connection
    public static void CloseConnections(PreparedStatement ps, ResultSet rs, Connection con) {
        // The three resources are closed in reverse order of opening: result set, then statement,
        // then connection. A failure in one is logged and does not stop the others from closing.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataMapper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataMapper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (con != null) {
            try {
                // For a pooled connection, close() returns it to the DBCP pool instead of ending
                // the session.
                con.close();
            } catch (SQLException ex) {
                Logger.getLogger(DataMapper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
