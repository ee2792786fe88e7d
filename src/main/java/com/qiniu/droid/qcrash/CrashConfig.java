/*
 * Static holder for the library names passed to native initialization.
 */
package com.qiniu.droid.qcrash;

public class CrashConfig {

    public static String[] soNames;
}
