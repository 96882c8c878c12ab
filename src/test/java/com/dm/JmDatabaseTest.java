/*
 * Checks JmDatabase end to end through the dm.jdbc.driver classes, whose connections all open the
 * same in-memory H2 database SYSTEM, kept until the JVM exits. That database is shared, so tables
 * and catalog rows made by one test remain for the others, and each test uses its own table name.
 * Most tests go through the connect helper, run SQL, assert and call disconnect, with count
 * reading a row count back through executeQuery. The server-series test changes a JVM-wide system
 * property and clears it in finally so no other test sees the change.
 */
package com.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * JmDatabase 对 stubs/ 中替身 DM 驱动和服务器的测试
 */
class JmDatabaseTest {

    /**
     * The jdbc:dm: prefix is all DmDriver.acceptsURL checks. The port reaches no server, since
     * every connection opens the H2 database, while the host part is what getHost returns.
     */
    private static final String URL = "jdbc:dm://localhost:12345";
    /**
     * Loading this class runs DmDriver's static block, which builds the catalog and registers the
     * driver with DriverManager.
     */
    private static final String DRIVER = "dm.jdbc.driver.DmDriver";

    /**
     * The driver lets every login and password through, so a failed assertion here means
     * JmDatabase itself did not connect.
     */
    private static JmDatabase connect(String login) throws SQLException {
        JmDatabase db = new JmDatabase(URL, DRIVER, login, "pwd", "GBK");
        assertTrue(db.connect(1));
        return db;
    }

    /**
     * Assumes the query yields a row. The table name is pasted into the SQL, so only fixed test
     * names go here.
     */
    private static int count(JmDatabase db, String table) throws SQLException {
        ResultSet rs = db.executeQuery("SELECT COUNT(*) FROM " + table);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void connectsAsDbaAndReadsMetaData() throws SQLException {
        // The login is given in lower case, yet getLoginUser must report SYSDBA, so the name is
        // upper-cased somewhere on the way.
        JmDatabase db = new JmDatabase(URL, DRIVER, "sysdba", "pwd", "GBK");
        db.setUserType(JmDatabase.DBA_USER);
        assertTrue(db.connect(1));
        assertTrue(db.isConnected());
        assertEquals("SYSDBA", db.getLoginUser());
        // Product name and quote string come from the H2 connection that DmdbConnection delegates
        // to.
        assertEquals("H2", db.getDatabaseProductName());
        assertNotNull(db.getDatabaseProductVersion());
        assertNotNull(db.getDriverVersion());
        assertEquals("\"", db.getIdentifierQuoteString());
        assertNotNull(db.getMetaData());
        // getJdbcConnection must hand back the DmdbConnection the driver created, not the inner H2
        // connection.
        assertInstanceOf(DmdbConnection.class, db.getJdbcConnection());
        assertEquals("localhost", db.getHost());
        db.disconnect();

        // Without setUserType and with connect(0), the login must still connect.
        JmDatabase plain = new JmDatabase(URL, DRIVER, "SYSDBA", "pwd", "GBK");
        assertTrue(plain.connect(0));
        assertTrue(plain.isConnected());
        plain.disconnect();
    }

    @Test
    void driverThatCannotBeLoadedConnectsNothing() throws SQLException {
        // An unknown driver class makes connect return false with nothing connected, rather than
        // throwing.
        JmDatabase db = new JmDatabase(URL, "no.such.Driver", "SYSDBA", "pwd", "GBK");
        assertFalse(db.connect(1));
        assertFalse(db.isConnected());
    }

    @Test
    void readsBuiltInLoginFromCatalog() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        // These values come from the catalog rows created when DmDriver was loaded.
        assertEquals(Constant.SYSDBA_LOGINID, db.getLoginId());
        assertEquals(0, db.getLoginType());
        assertEquals(0x0C000000, db.getLoginRoleId());
        assertEquals("DBA", db.getLoginUserType());
        assertEquals("SYS_ADMIN", db.getLoginRole());
        assertEquals("SYSTEM", db.getLoginUserDB());
        db.disconnect();
    }

    @Test
    void userTypeIsLowestGrantedRoleOrPublicRoleOfLoginType() throws SQLException {
        JmDatabase dba = connect("SYSDBA");
        // ALICE gets user row 201 with two role grants, while BOB has no SYSUSERS row. By the test
        // name, ALICE's type comes from her grants and BOB's from the public role of his login
        // type. These rows stay in the shared database after this test.
        dba.executeUpdate("INSERT INTO SYSDBA.SYSLOGINS VALUES (101, 'ALICE', 0, 0, 0), (102, 'BOB', 1, 0, 0)");
        dba.executeUpdate("INSERT INTO SYSDBA.SYSUSERS VALUES (201, 101)");
        dba.executeUpdate("INSERT INTO SYSDBA.SYSURGRANTS VALUES (201, 3), (201, 2)");
        assertEquals("RESOURCE", connect("alice").getLoginUserType());
        assertEquals("DB_AUDIT_PUBLIC", connect("bob").getLoginUserType());
        dba.disconnect();
    }

    @Test
    void securitySeriesFollowsServer() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        assertFalse(db.isServerSecuritySeries());
        // getGlobalServerSeries reads this property on every call, so it takes effect on a
        // connection opened earlier. The default series gave false above.
        System.setProperty("dm.serverSeries", String.valueOf(Constant.DM_SECURITY_SERIES));
        try {
            assertTrue(db.isServerSecuritySeries());
        }
        finally {
            // System properties are JVM-wide, so clearing in finally keeps a failed assertion from
            // leaking the setting into other tests.
            System.clearProperty("dm.serverSeries");
        }
        db.disconnect();
    }

    @Test
    void runsSqlOnBothStatements() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        // execute follows JDBC and returns false for DDL, which yields no result set, and true for
        // a SELECT. The methods ending in 2 use a second statement on the same connection.
        assertFalse(db.execute("CREATE TABLE T_RUN(ID INT)"));
        assertEquals(1, db.executeUpdate("INSERT INTO T_RUN VALUES (1)"));
        assertEquals(1, db.executeUpdate2("INSERT INTO T_RUN VALUES (2)"));
        assertTrue(db.execute2("SELECT ID FROM T_RUN"));
        ResultSet rs = db.executeQuery2("SELECT MAX(ID) FROM T_RUN");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        // Both inserts are counted, so both statements write through one connection.
        assertEquals(2, count(db, "T_RUN"));
        db.disconnect();
    }

    @Test
    void callsDoNothingWhenNotConnected() throws SQLException {
        JmDatabase db = new JmDatabase(URL, DRIVER, "SYSDBA", "pwd", "GBK");
        // Before connect, each call returns false, null or 0 and none of them throws.
        assertFalse(db.execute("SELECT 1"));
        assertNull(db.executeQuery("SELECT 1"));
        assertEquals(0, db.executeUpdate("SELECT 1"));
        assertFalse(db.execute2("SELECT 1"));
        assertNull(db.executeQuery2("SELECT 1"));
        assertEquals(0, db.executeUpdate2("SELECT 1"));
        // A call prepared without a connection reads back 0, and Commit does nothing.
        db.prepareCallableStatement("{? = CALL ABS(-5)}");
        assertEquals(0, db.getCallableInt(1));
        db.Commit();
        assertTrue(db.isClosed());
    }

    @Test
    void callsFunction() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        // The order is required: prepare, register parameter 1 as INTEGER, execute, then read.
        // ABS(-5) yields 5.
        db.prepareCallableStatement("{? = CALL ABS(-5)}");
        db.regCallable(1, Types.INTEGER);
        db.executeCall();
        assertEquals(5, db.getCallableInt(1));
        db.disconnect();
    }

    @Test
    void rollbackDropsAndCommitKeepsUpdates() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        db.execute("CREATE TABLE T_TX(ID INT)");
        // With auto-commit on, each insert would commit at once and Rollback would have nothing to
        // undo.
        db.setAutoCommit(false);
        assertFalse(db.getAutoCommit());
        db.executeUpdate("INSERT INTO T_TX VALUES (1)");
        db.Rollback();
        assertEquals(0, count(db, "T_TX"));
        db.executeUpdate("INSERT INTO T_TX VALUES (1)");
        // The Rollback after Commit must leave the committed row, so the count is 1.
        db.Commit();
        db.Rollback();
        assertEquals(1, count(db, "T_TX"));
        // Auto-commit is restored before conn is swapped, so the failing commit and rollback below
        // are reached only through the explicit calls.
        db.setAutoCommit(true);
        assertTrue(db.getAutoCommit());
        // 提交或回滚失败时报给调用方
        db.conn = new DmdbConnection(db.getJdbcConnection()) {
            @Override
            public void commit() throws SQLException {
                throw new SQLException("commit failed");
            }

            @Override
            public void rollback() throws SQLException {
                throw new SQLException("rollback failed");
            }
        };
        assertThrows(SQLException.class, db::Commit);
        assertThrows(SQLException.class, db::Rollback);
        db.disconnect();
    }

    @Test
    void opensNewConnectionToCurrentCatalog() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        db.execute("CREATE TABLE T_NEW(ID INT)");
        db.executeUpdate("INSERT INTO T_NEW VALUES (7)");
        // currentCatalog is set directly to SYSTEM, the H2 database name. The new connection sees
        // T_NEW only because auto-commit made the insert visible.
        db.currentCatalog = "SYSTEM";
        // try-with-resources closes the extra connection, since disconnect on db does not reach
        // it.
        try (Connection other = db.getNewConnection()) {
            ResultSet rs = other.createStatement().executeQuery("SELECT ID FROM T_NEW");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
        db.disconnect();
    }

    @Test
    void closesStatementsAndConnection() throws SQLException {
        JmDatabase db = connect("SYSDBA");
        // After closeStmt, both statements must throw SQLException, unlike the quiet no-ops seen
        // before connect.
        db.closeStmt();
        assertThrows(SQLException.class, () -> db.execute("SELECT 1"));
        assertThrows(SQLException.class, () -> db.execute2("SELECT 1"));
        // Closing statements leaves the server connection active. Only disconnect makes isClosed
        // true and isServerStart false.
        assertTrue(db.isServerStart());
        db.disconnect();
        assertTrue(db.isClosed());
        assertFalse(db.isServerStart());
    }
}
