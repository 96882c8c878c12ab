/*
 * Holds one fixed version string and exposes it through a static getter.
 */
package com.dm.jmdatabase.version;

public class Version {
    private static String version = "V5.0.6.10.101";

    public static String getVersion(){
        return version;
    }
}
