/*
 * Holds the factory pid whose prefix is stripped from pids to derive service names.
 */
package store.taotao.jasypt.osgi.config;

public class StringEncryptorConstants {

    public static final String FACTORY_PID = "store.taotao.jasypt.stringEncryptor";

    private StringEncryptorConstants(){

    }
}
