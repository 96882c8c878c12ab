/*
 * 替身：DM JDBC 驱动的替身，照 com.dm.JmDatabase 的调用写成。
 * 它背后的 DM 服务器由一个 H2 内存库 SYSTEM 代替，每个 JVM 一个，JVM 运行期间一直保留；
 * 任何登录名和口令都放行（不是认证服务）。
 */
package dm.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DmDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:dm:";

    // 替身服务器：H2 内存库 SYSTEM
    private static final String SERVER_URL = "jdbc:h2:mem:SYSTEM;DB_CLOSE_DELAY=-1";

    static {
        try {
            // 启动替身服务器，由脚本建系统目录
            try (Connection server = openServer()) {
                server.createStatement().execute(
                        "RUNSCRIPT FROM 'classpath:/dm/jdbc/driver/SYSTEM.sql'");
            }
            DriverManager.registerDriver(new DmDriver());
        }
        catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static Connection openServer() throws SQLException {
        return DriverManager.getConnection(SERVER_URL, "SA", "");
    }

    /**
     * 连接替身服务器；登录名前的 "//" 表示 dba 登录，任何登录都放行
     * @return Connection，url 不是 jdbc:dm: 时为 null
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // info is ignored, so the user and password given to DriverManager never reach H2 and
        // every connection opens as SA. The real DM driver logs in with them.
        return new DmdbConnection(openServer());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
