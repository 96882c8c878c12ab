/*
 * 替身：DM JDBC 驱动连接类的替身，JDBC 调用交给 commons-dbcp2 的 DelegatingConnection 转到 H2。
 */
package dm.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingConnection;

public class DmdbConnection extends DelegatingConnection<Connection> {

    // 服务器是否大小写敏感，取自 H2 连接的元数据
    public boolean caseSensitive;

    public DmdbConnection(final Connection connection) throws SQLException {
        super(connection);
        caseSensitive = connection.getMetaData().supportsMixedCaseQuotedIdentifiers();
    }

    /**
     * 服务器系列，取自系统属性 dm.serverSeries，缺省 2（标准版）
     * @return int
     */
    public int getGlobalServerSeries() {
        return Integer.getInteger("dm.serverSeries", 2);
    }

    /**
     * 服务器是否仍可用
     * @return boolean
     */
    public boolean isServerActive() {
        try {
            return !isClosed();
        }
        catch (SQLException ex) {
            return false;
        }
    }

    @Override
    public Statement createStatement(final int resultSetType,
                                     final int resultSetConcurrency) throws SQLException {
        return new DmdbStatement(this,
                getDelegate().createStatement(resultSetType, resultSetConcurrency));
    }
}
