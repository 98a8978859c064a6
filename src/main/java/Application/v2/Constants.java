/*
 * Application name, version and configuration file name, shared as fixed constants.
 */
package Application.v2;

public class Constants {
    public static final String APPLICATION_NAME = "TachoCardAuthorizer";
    public static final String APPLICATION_VERSION = "1.6.3";

    public static final String CONFIG_FILE_NAME = "config.dat";
}
