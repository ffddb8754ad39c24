/*
 * Tests StringEncryptorConfiguration built directly from a property table, without any framework.
 * They pin the values returned for absent keys and how a blank or missing serviceName falls back
 * to the text after the tilde in the pid. They also check that stringEncryptorClass decides which
 * jasypt encryptor generate builds, and that settings such as stringOutputType reach the built
 * encryptor.
 */
package store.taotao.jasypt.osgi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.salt.RandomSaltGenerator;
import org.junit.Test;

public class StringEncryptorConfigurationTest {

    private static final String PID = StringEncryptorConstants.FACTORY_PID + "~foo";

    /**
     * Pairs of arguments become properties; an odd count throws when the last key has no value.
     */
    private static StringEncryptorConfiguration configuration(String... keyValues) {
        Hashtable<String, Object> props = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return new StringEncryptorConfiguration(PID, props);
    }

    @Test
    public void absentKeysGiveDefaults() {
        StringEncryptorConfiguration configuration = configuration();
        assertEquals(PooledPBEStringEncryptor.class, configuration.getStringEncryptorClass());
        assertNull(configuration.getPassword());
        assertEquals("PBEWITHHMACSHA512ANDAES_256", configuration.getAlgorithm());
        // Numeric settings are expected as strings, "1000" and "1", not as numbers.
        assertEquals("1000", configuration.getKeyObtentionIterations());
        assertEquals("1", configuration.getPoolSize());
        assertNull(configuration.getProviderName());
        assertEquals(RandomSaltGenerator.class, configuration.getSaltGeneratorClass());
        assertEquals(RandomIvGenerator.class, configuration.getIvGeneratorClass());
        assertEquals("base64", configuration.getStringOutputType());
    }

    @Test
    public void serviceNameFallsBackToPidSuffixAndBlankProviderIsUnset() {
        assertEquals("foo", configuration().getServiceName());
        // A blank serviceName counts as absent, so the pid suffix foo is used; the same blank rule
        // gives a null providerName below.
        assertEquals("foo", configuration("serviceName", " ").getServiceName());
        assertEquals("bar", configuration("serviceName", "bar").getServiceName());
        assertNull(configuration("providerName", " ").getProviderName());
    }

    @Test
    public void stringEncryptorClassChoosesTheEncryptor() {
        assertTrue(configuration("password", "p").generate() instanceof PooledPBEStringEncryptor);
        assertTrue(configuration("password", "p", "stringEncryptorClass",
                StandardPBEStringEncryptor.class.getName()).generate() instanceof StandardPBEStringEncryptor);
        // A class that is not a StringEncryptor makes generate return null rather than throw; the
        // integration test's failed update uses the same class name.
        assertNull(configuration("password", "p", "stringEncryptorClass", "java.lang.String").generate());
    }

    @Test
    public void settingsReachTheEncryptor() {
        // The cast holds only because stringEncryptorClass names StandardPBEStringEncryptor here.
        StandardPBEStringEncryptor encryptor = (StandardPBEStringEncryptor) configuration("password", "p",
                "stringEncryptorClass", StandardPBEStringEncryptor.class.getName(),
                "stringOutputType", "hexadecimal").generate();
        String encrypted = encryptor.encrypt("hello");
        // The ciphertext is the assertion message, so a failure shows which format came out.
        assertTrue(encrypted, encrypted.matches("[0-9A-F]+"));
        assertEquals("hello", encryptor.decrypt(encrypted));
    }
}
