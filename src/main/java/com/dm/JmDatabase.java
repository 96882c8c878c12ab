/*
 * Wraps one JDBC connection to a DM server along with the login details used to open it. connect
 * loads the driver class, opens the connection and creates two read-only forward-only statements.
 * It then caches metadata, reads the login row, resolves the role name and parses the host from
 * the URL, in that order; later steps run SQL through the first statement and use the login id
 * read earlier. The execute methods use the first statement and their "2" variants the second, so
 * one result set from each can be open at once, while a single callable statement serves
 * out-parameter calls. disconnect closes every statement and the connection and resets them to
 * null.
 */
package com.dm;

import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbStatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JmDatabase {

    /**
     * Prepended to the user name when userType is DBA_USER, and also the marker that parseHost
     * searches for in serverUrl.
     */
    private final String urlPrefix = "//";

    private String serverUrl = null;
    private String jdbcDriverString = null;
    private String userName = null;
    /**
     * Any value other than DBA_USER (0) leaves the user name unprefixed, so with this default of 1
     * the "//" prefix is added only after setUserType(DBA_USER).
     */
    private int userType = 1;
    private String password = null;
    private String loginUserType = "";
    private String host = null;
    /**
     * loginId, loginType and loginRoleId are filled by setLoginInfo and stay 0 if that lookup
     * finds no row or fails.
     */
    private int loginId = 0;
    private int loginType = 0;
    private int loginRoleId = 0;
    private String loginRole = "";

    private boolean autoCommit = true;

    //生成这些元数据！
    private String databaseProductName = null;
    private String databaseProductVersion = null;
    private String driverVersion = null;
    /**
     * Replaced by the driver's value in initMetaData once connected.
     */
    private String identifierQuoteString = "\""; //默认带上双引号
    /**
     * Appended after a "/" to serverUrl by getNewConnection; with the default empty string that
     * URL ends in "/".
     */
    public String currentCatalog = "";

    protected Connection conn = null;

    private DatabaseMetaData metaData = null; // meta data of the connection

    /**
     * Two separate statements are kept so that a query on one does not close an open result set of
     * the other; either is null if creating it failed in connect.
     */
    private Statement statement = null;
    private Statement statement2 = null;

    private CallableStatement callableStatement = null;
    /**
     * Copied from the driver connection in connect; when true, userName is stored upper-cased.
     */
    public boolean caseSensitive;
    //用来保存server 端返回的字符串的编码
    private String encoding;
    //dba用户类型
    public static final int DBA_USER = 0;
      //审计用户类型
      public static final int AUDIT_USER = 1;
      //标记用户类型
      public static final int LABEL_USER = 2;

    private JmDatabase() {
    }

    /**
     * Only stores the settings; nothing is opened until connect is called.
     */
    public JmDatabase(final String serverUrl, final String jdbcDriverString,
                      final String userName, final String serverPwd,String encoding) {
        this.serverUrl = serverUrl;
        this.jdbcDriverString = jdbcDriverString;
        this.userName = userName;
        this.password = serverPwd;
        this.encoding = encoding;

    }

    /**
     * 是否连接上
     * @return True: 连接上
     */
    public boolean isConnected() {
        // True whenever a connection object is held, even one the server has dropped; isClosed and
        // isServerStart check liveness.
        return conn != null;
    }

    /**
     * 是否autoCommit
     * @return
     */
    public boolean getAutoCommit() {
        return autoCommit;
    }

    /**
     * 设置用户类型，0 为 dba 用户，连接时用户名前加 "//"
     * @param userType
     */
    public void setUserType(final int userType) {
        this.userType = userType;
    }

    /**
     * 获得用户类型
     * @return 用户类型
     */
    public int get_UserType() {
        return userType;
    }

    /**
     * 获得认证类型
     * @return int
     */
    public int getAuthentType() {
        return userType;
    }

    /**
     * 得到服务器系列
     * @return int
     */
    private int getServerSeries() {
        // The cast to the DM driver connection means this throws NullPointerException before
        // connect.
        return ( (DmdbConnection) conn).getGlobalServerSeries();
    }

    /**
     * 服务器是否为安全版
     * @return boolean
     */
    public boolean isServerSecuritySeries() {
        return getServerSeries() == Constant.DM_SECURITY_SERIES;
    }

    /**
     *
     * @return String
     */
    public String getDatabaseProductName() {
        return databaseProductName;
    }

    /**
     *
     * @return String
     */
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    /**
     * Get the URL of the remote JMServer
     * @return String
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Get the jdbc driver string
     * @return String
     */
    public String getJdbcDriverString() {
        return jdbcDriverString;
    }

    /**
     * 获取新的数据库连接
     * @return Connection
     * @throws SQLException
     */
    public Connection getNewConnection() throws SQLException {
        return DriverManager.getConnection(serverUrl + "/" +
                currentCatalog, (DBA_USER == userType ? urlPrefix : "") + userName, password);
    }

    /**
     * Get the driver version
     * @return String
     */
    public String getDriverVersion() {
        return driverVersion;
    }

    /**
     * Get the user name
     * @return String
     */
    public String getLoginUser() {
        return userName;
    }

    /**
     * Set the user name
     * @param loginName the user name
     */
    public void setLoginUser(String loginName) {
        this.userName = loginName;
    }

    /**
     * Get the user password
     * @return String
     */
    public String getLoginPassword() {
        return password;
    }

    public String getLoginUserType() {
        return loginUserType;
    }

    public Statement getStatement() {
        return this.statement;
    }

    /**
     * 获得引用标识符
     * @return String
     */
    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    /**
     * 连接数据库连接
     * @return boolean
     */
    public boolean connect(int flag) throws SQLException {
        try {
            // Only ClassNotFoundException is caught below; an SQLException from any step goes to
            // the caller.
            Class.forName(jdbcDriverString);
            String Url = "";
            String real_user = userName;
            // Flag 1 adds the encoding as a URL parameter, and flag 0 uses serverUrl as given.
            if (flag == 1) {
                Url = serverUrl + " ? encoding = " + encoding;
            }
            else if (flag == 0) {
                Url = serverUrl;
            }
            // For userName "SYSDBA" and userType DBA_USER the login name sent is "//SYSDBA".
            if (DBA_USER == this.userType) {
                real_user = urlPrefix + userName;
            }
            conn = DriverManager.getConnection(Url, real_user, password);
            // The upper-casing matters because setLoginInfo looks the login up by this exact name.
            caseSensitive = ( (DmdbConnection) conn).caseSensitive;
            if (caseSensitive) {
                userName = userName.toUpperCase();
            }

            // A failure to create either statement is swallowed, leaving that field null, and
            // later calls that use it fail.
            try {
                statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
            }
            catch (SQLException ex1) {
                statement = null;
            }
            try {
                statement2 = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
            }
            catch (SQLException ex1) {
                statement2 = null;
            }      

            initMetaData();

            // setLoginInfo must run before getUserType, which switches on the loginId and
            // loginType it reads.
            setLoginInfo();

            getUserType();

           
           parseHost();
            
            
            return true;
        } catch (ClassNotFoundException ex) {
            // Class.forName runs before the connection is opened, so any conn closed here is one
            // left from an earlier connect call.
            if (conn != null)
                conn.close();
            conn = null;
            return false;
        }
    }
    
    private void parseHost(){
        if (serverUrl != null)
        {
        	int beginIndex = serverUrl.indexOf(urlPrefix) + urlPrefix.length();
        	int endIndex1 = serverUrl.indexOf("?",beginIndex);
        	int endIndex2 = serverUrl.indexOf(":",beginIndex);
        	
        	int endIndex;
        	// Picks the nearer of the two terminators, ignoring whichever one is absent (-1).
        	if(endIndex1 == -1 && endIndex2 == -1)
        		endIndex =  serverUrl.length();
        	else if(endIndex1 > -1 && endIndex2>-1)
            	endIndex = Math.min(endIndex1, endIndex2);
            else if(endIndex1 == -1)
            	endIndex = endIndex2;
            else
            	endIndex = endIndex1;
        	
        	host = serverUrl.substring(beginIndex, endIndex).trim();
        }
    }

    /**
     * 关闭statement
     * @throws SQLException
     */
    public void closeStmt() throws SQLException {
        // Closes both statements through the driver's closeStatement and leaves the fields set,
        // unlike closeStatements, which closes through JDBC and nulls them.
        if (statement != null) {
            ( (DmdbStatement) statement).closeStatement();
        }
        if (statement2 != null) {
            ( (DmdbStatement) statement2).closeStatement();
        }
    }

    /**
     * 关闭statement
     * @throws SQLException
     */
    private void closeStatements() throws SQLException {
        // Close errors are ignored, and an error on one close skips the ones after it; the finally
        // clears all three fields either way.
        try {
            if (statement != null) {
                statement.close();
            }
            if (statement2 != null) {
                statement2.close();
            }
            if (callableStatement != null) {
                callableStatement.close();
            }
        }
        catch (SQLException ex) {
        }
        finally {
            statement = null;
            statement2 = null;
            callableStatement = null;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Statements are closed before the connection; conn becomes null even if closing throws,
        // so isConnected then returns false.
        try {
            closeStatements();
            if (conn != null) {
                conn.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            conn = null;
        }
    }

    /**
     * 初始化元数据
     * @throws SQLException
     */
    private void initMetaData() throws SQLException {
        // Caches the metadata object and its values so the getters do not query the driver again;
        // before connect they return null or the defaults.
        metaData = conn.getMetaData();

        databaseProductName = metaData.getDatabaseProductName();
        databaseProductVersion = metaData.getDatabaseProductVersion();
        driverVersion = metaData.getDriverVersion();
        identifierQuoteString = metaData.getIdentifierQuoteString();
    }

    /**
     * 获得用户类型
     * @return String
     */
    public String getUserType() {
    	// The three built-in admin login ids map directly to a role name. Any other login looks up
    	// its user row and takes the granted role with the lowest ROLEID, if it is one of the nine
    	// listed names. The result is stored in loginUserType and returned.
    	switch (this.loginId) {
        case Constant.SYSDBA_LOGINID:
            this.loginUserType = "DBA";

            return this.loginUserType;
        case Constant.SYSSSO_LOGINID:
            this.loginUserType = "DB_POLICY_ADMIN";

            return this.loginUserType;
        case Constant.SYSAUDITOR_LOGINID:
            this.loginUserType = "DB_AUDIT_ADMIN";

            return this.loginUserType;
        default:
        	break;
    	}
    	
        // userId stays 0 if the first query throws, and the role query then runs for user 0.
        int userId = 0;
        String sql = "SELECT USERID FROM SYSDBA.SYSUSERS WHERE LOGINID = " + this.loginId;

        ResultSet rs;

        try{
            rs = this.executeQuery(sql);
            
            // No user row: the public role matching loginType is used, and an unknown type returns
            // the previous loginUserType, which starts empty.
            if(!rs.next()){
                // 没有对应用户时按登录类型取公共角色
                switch (this.loginType) {
                case DBA_USER:
                    this.loginUserType = "PUBLIC";
                    return this.loginUserType;
                case AUDIT_USER:
                    this.loginUserType = "DB_AUDIT_PUBLIC";
                    return this.loginUserType;
                case LABEL_USER:
                    this.loginUserType = "DB_POLICY_PUBLIC";
                    return this.loginUserType;
                default:
                    return this.loginUserType;
                }
            }
            userId = rs.getInt(1);
        }
        catch (SQLException ex1)
        {}

        // ORDER BY ROLEID makes the first row the role with the smallest id, and only that row is
        // checked.
        sql = "SELECT ROLENAME, GRANTS.ROLEID FROM SYSDBA.SYSROLES AS "
            + "ROLES, SYSDBA.SYSURGRANTS AS GRANTS, SYSDBA.SYSUSERS AS USERS WHERE "
            + "ROLES.ROLEID = GRANTS.ROLEID AND GRANTS.URID = USERS.USERID "
            + "AND USERS.USERID = " + userId + " ORDER BY ROLEID";

        try{
            rs = this.executeQuery(sql);

            if(rs.next()){
                String roleName = rs.getString(1);

                // A role name outside this list leaves loginUserType unchanged.
                if("DBA".equals(roleName) || "RESOURCE".equals(roleName)
                   || "PUBLIC".equals(roleName) || "DB_AUDIT_ADMIN".equals(roleName)
                   || "DB_AUDIT_OPER".equals(roleName) || "DB_AUDIT_PUBLIC".equals(roleName)
                   || "DB_POLICY_ADMIN".equals(roleName) || "DB_POLICY_OPER".equals(roleName)
                   || "DB_POLICY_PUBLIC".equals(roleName)){
                    this.loginUserType = roleName;
                }
            }
        }
        catch (SQLException ex)
        {}

        return this.loginUserType;
    }

    /**
     * 作用:获取登录用户缺省模式
     * @return String
     */
    public String getLoginUserDB() {
        // Returns the name of the login's default database, or "" when no row matches or the query
        // fails.
        String defaultDB = "";
        try {

            // escapeLiteral doubles single quotes, so a name such as a'b is sent as a''b inside
            // the literal.
            ResultSet rs = this.executeQuery(
                "SELECT A.NAME FROM SYSTEM.SYSDBA.SYSDATABASES A, SYSTEM.SYSDBA.SYSLOGINS B WHERE A.ID = B.DEFAULTDB AND B.NAME = '" +
                escapeLiteral(getLoginUser()) + "'");

            if (rs.next()) {
                defaultDB = rs.getString(1);
            }
        }
        catch (SQLException sqlex1) {
        }
        return defaultDB;
    }

    /**
     * 转义 SQL 字符串常量中的单引号
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取jdbc-connection
     * @return Connection
     */
    public Connection getJdbcConnection() {
        return conn;
    }

    /**
     * 获取连接的元数据
     * @return DatabaseMetaData
     */
    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    /**
     * 是否关闭了连接
     * @return boolean
     */
    public boolean isClosed() {
        // Treats both the lack of a connection and a driver error as closed.
        boolean flag = true;
        if (conn != null) {
            try {
                flag = conn.isClosed();
            }
            catch (SQLException ex) {
            }
        }
        return flag;
    }

    /**
     * 设置进行auto commit
     * @param flag Autocommit on if true,off if false
     */
    public void setAutoCommit(final boolean flag) {
        // autoCommit is updated only after the driver accepts the change, so a failed change
        // leaves the cached flag as it was; without a connection nothing happens.
        if (conn != null) {
            try {
                conn.setAutoCommit(flag);
                autoCommit = flag;
            }
            catch (SQLException ex) {
            }
        }
    }

    /**
     * Returns false without running anything when the server is not active; otherwise the SQL is
     * echoed to standard error first.
     */
    public boolean execute(final String sql) throws SQLException {
        if (!isServerStart()) {
            return false;
        }
        assert statement != null;
        System.err.println(sql);
        return statement.execute(sql);
    }

    /**
     * Returns null instead of a result set when the server is not active, so callers must check
     * before calling next.
     */
    public ResultSet executeQuery(final String sql) throws SQLException {
        if (!isServerStart()) {
            return null;
        }
        assert statement != null;
        System.err.println(sql);
        return statement.executeQuery(sql);
    }

    /**
     * Returns 0 when the server is not active, and echoes to standard output, unlike the query
     * methods.
     */
    public int executeUpdate(final String sql) throws SQLException {
        if (!isServerStart()) {
            return 0;
        }
        assert statement != null;
        System.out.println(sql);
        return statement.executeUpdate(sql);
    }

    /**
     * Same as execute, but on statement2, so a result set open on statement survives.
     */
    public boolean execute2(final String sql) throws SQLException {
        if (!isServerStart()) {
            return false;
        }
        assert statement2 != null;
        System.err.println(sql);
        return statement2.execute(sql);
    }

    /**
     * Same as executeQuery, but on statement2; returns null when the server is not active.
     */
    public ResultSet executeQuery2(final String sql) throws SQLException {
        if (!isServerStart()) {
            return null;
        }
        assert statement2 != null;
        System.err.println(sql);
        return statement2.executeQuery(sql);
    }

    /**
     * Same as executeUpdate, but on statement2; returns 0 when the server is not active.
     */
    public int executeUpdate2(final String sql) throws SQLException {
        if (!isServerStart()) {
            return 0;
        }
        assert statement2 != null;
        System.out.println(sql);
      
        return statement2.executeUpdate(sql);
    }

    /**
     * Only one prepared call exists at a time, and the expected order is this method, then
     * regCallable for each out parameter, then executeCall, then getCallableInt.
     */
    public void prepareCallableStatement(String sql) throws SQLException {
        if (!isServerStart()) {
            return;
        }
        // Any earlier callable statement is closed and dropped before the new one replaces it, and
        // errors while closing are ignored.
        if (callableStatement != null) {
            try {
                callableStatement.close();
            }
            catch (SQLException ex) {
            }
            finally {
                callableStatement = null;
            }
        }
        System.err.println(sql);
        callableStatement = conn.prepareCall(sql);
    }

    public void regCallable(int index, int sqlType) throws SQLException {
        if (!isServerStart()) {
            return;
        }
        assert callableStatement != null;
        callableStatement.registerOutParameter(index, sqlType);
    }

    /**
     * Returns 0 when the server is not active, which cannot be told apart from a real 0 result.
     */
    public int getCallableInt(int index) throws SQLException {
        if (!isServerStart()) {
            return 0;
        }
        assert callableStatement != null;
        return callableStatement.getInt(index);
    }

    public void executeCall() throws SQLException {
        if (!isServerStart()) {
            return;
        }
        assert callableStatement != null;
        callableStatement.execute();
    }

    //手动Commit
    public void Commit() throws SQLException
    {
        // isServerStart already requires conn to be non-null, so the isConnected check here always
        // passes once it returns true.
        if (!isServerStart()) {
            return;
        }
        if (isConnected()) {
            conn.commit();
        }
    }

    //手动Rollback
    public void Rollback() throws SQLException
    {
        if (!isServerStart()) {
            return;
        }
        if (isConnected()) {
            conn.rollback();
        }
    }    

    public int getLoginType() {
       return loginType;
    }

	/**
	 * Asks the driver whether the server is still active; every execute, call, commit and rollback
	 * method checks this first and returns a neutral value when it is false.
	 */
	public boolean isServerStart() {
		if(conn == null)
			return false;
		return ((DmdbConnection)conn).isServerActive();
	}

	/**
	 * Reads the id, type and system role id of the login named userName; if there is no row or the
	 * query fails, the earlier values (0 by default) remain.
	 */
	public void setLoginInfo() 
	{
        String sql = "SELECT ID, TYPE, SYSRID FROM SYSTEM.SYSDBA.SYSLOGINS WHERE NAME='" + escapeLiteral(userName) + "'";

		ResultSet rs;

		try{
            rs = this.executeQuery(sql);

            if(rs.next()){
                this.loginId = rs.getInt(1);
                this.loginType = rs.getInt(2);
                this.loginRoleId = rs.getInt(3);
            }
        }
		catch (SQLException ex1)
		{}
	}

	public int getLoginId() {
		return loginId;
	}

	public String getLoginRole() {
		// Maps the system role id to its name; an id not listed leaves loginRole at its last
		// value, which starts empty.
		switch (loginRoleId) {
			case 0x0C000000:
			    loginRole = "SYS_ADMIN";

			    break;
			case 0x0C000001:
			    loginRole = "SYS_OPER";

			    break;
			case 0x0C000002:
			    loginRole = "SYS_AUDIT_ADMIN";

			    break;
			case 0x0C000003:
			    loginRole = "SYS_AUDIT_OPER";

			    break;
			case 0x0C000004:
			    loginRole = "SYS_POLICY_ADMIN";

			    break;
			case 0x0C000005:
                loginRole = "SYS_POLICY_OPER";

                break;
	        }
		return loginRole;
	}

	public int getLoginRoleId() {
		return loginRoleId;
	}

	/**
	 * Null until connect has run parseHost.
	 */
	public String getHost() {
		return host;
	}
}
