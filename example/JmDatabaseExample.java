/*
 * Command-line runner for JmDatabase. It sets the DBA user type before connecting, reads the login
 * and server details back, runs the query once and disconnects. Any SQLException goes straight out
 * of main, which skips the disconnect.
 */
import com.dm.JmDatabase;

import java.sql.ResultSet;

/**
 * JmDatabase 的示例：以 dba 登录连接，打印登录信息，执行一条查询并打印每行第一列。
 * 参数：URL 驱动类名 登录名 口令 查询
 */
public class JmDatabaseExample {

    public static void main(String[] args) throws Exception {
        // All five arguments must be given, or the array access throws before anything connects.
        // GBK is passed as the fifth constructor argument.
        JmDatabase db = new JmDatabase(args[0], args[1], args[2], args[3], "GBK");
        db.setUserType(JmDatabase.DBA_USER);
        // Returns false when the driver class cannot be loaded, rather than throwing.
        if (!db.connect(1)) {
            System.out.println("无法加载驱动 " + args[1]);
            return;
        }
        System.out.println(db.getDatabaseProductName() + " " + db.getDatabaseProductVersion());
        System.out.println("用户类型: " + db.getLoginUserType());
        System.out.println("系统角色: " + db.getLoginRole());
        System.out.println("缺省库: " + db.getLoginUserDB());
        System.out.println("主机: " + db.getHost());
        System.out.println("安全版: " + db.isServerSecuritySeries());
        ResultSet rs = db.executeQuery(args[4]);
        while (rs.next()) {
            System.out.println(rs.getString(1));
        }
        db.disconnect();
    }
}
