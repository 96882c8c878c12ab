/*
 * Shared constants: two client-kind codes, a resource bundle loaded once when the class
 * initialises, the communication port, the fixed login ids of the three built-in administrators,
 * and server series codes that JmDatabase compares with the connected server.
 */
package com.dm;

import java.util.ResourceBundle;

public class Constant {

    public static final int JISQL = 0;
    public static final int JMANAGER = 1;

    // 资源中获得需要的字符串
    public static final ResourceBundle res = ResourceBundle
            .getBundle("resource/ResJManager");

    // 通讯端口
    public static final int SERVER_PORT = 12345;
    // SYSDBA
    public static final int SYSDBA_LOGINID = 0x0B000000;
    // SYSAUDITOR
    public static final int SYSAUDITOR_LOGINID = 0x0B000001;
    // SYSSSO
    public static final int SYSSSO_LOGINID = 0x0B000002;
    
    public static final int DM_PERSONAL_SERIES = 1;
    public static final int DM_STANDARD_SERIES = 2;
    public static final int DM_ENTERPRISE_SERIES = 3;
    public static final int DM_SECURITY_SERIES = 4;
}
