/*
 * 替身：DM JDBC 驱动语句类的替身，JDBC 调用交给 commons-dbcp2 的 DelegatingStatement 转到 H2。
 */
package dm.jdbc.driver;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingStatement;

public class DmdbStatement extends DelegatingStatement {

    public DmdbStatement(final DmdbConnection connection, final Statement statement) {
        super(connection, statement);
    }

    /**
     * 关闭语句
     * @throws SQLException
     */
    public void closeStatement() throws SQLException {
        close();
    }
}
