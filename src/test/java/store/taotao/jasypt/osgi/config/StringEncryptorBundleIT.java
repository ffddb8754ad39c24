/*
 * Tests that start a fresh Felix for each test, install and start every jar, and then drive the
 * encryptor factory through Config Admin. Each test checks the StringEncryptor services that
 * appear, change or disappear as a result. Config Admin delivers configurations asynchronously, so
 * every check polls the service registry instead of looking once. startFelix must have run so that
 * context and configurationAdmin are set. stopFelix stops the framework and waits up to ten
 * seconds for it to end.
 */
package store.taotao.jasypt.osgi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Runs the bundles that the build lays out under target/felix/bundle in an embedded Felix. The bundles'
 * classes are not the test's, so Config Admin and the encryptors are called by reflection.
 */
public class StringEncryptorBundleIT {

    /**
     * Matches every StringEncryptor service whatever its alias. It is combined with alias clauses
     * to find one encryptor, and used alone to check that none remain.
     */
    private static final String ENCRYPTOR = "(objectClass=org.jasypt.encryption.StringEncryptor)";

    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    private Framework framework;

    private BundleContext context;

    private Object configurationAdmin;

    @Before
    public void startFelix() throws Exception {
        Map<String, String> props = new HashMap<>();
        // The temporary folder holds the framework cache, so each test starts without bundles or
        // configurations kept from an earlier run.
        props.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath());
        props.put("felix.fileinstall.dir", new File(storage.getRoot(), "load").getPath());
        // --nointeractive keeps the Gogo shell from opening a console session on the test's
        // standard input.
        props.put("gosh.args", "--nointeractive");
        framework = new FrameworkFactory().newFramework(props);
        framework.start();
        context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        // The directory must exist: otherwise listFiles gives null and this loop throws a
        // NullPointerException.
        for (File jar : new File("target/felix/bundle").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        // All jars are installed before any is started, so bundles that import from each other can
        // resolve whatever order listFiles returns.
        for (Bundle bundle : bundles) {
            // Fragments cannot be started; they attach to their host, and calling start on one
            // throws a BundleException.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
        // The Config Admin service object comes from another bundle's classes, so it is held as an
        // Object and used only through call.
        configurationAdmin = context.getService(await("(objectClass=org.osgi.service.cm.ConfigurationAdmin)"));
    }

    @After
    public void stopFelix() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Polls every 100 ms for up to 100 tries, about ten seconds, and returns the first match. A
     * null class name lets the filter alone decide, and the registry answers null, not an empty
     * array, when nothing matches.
     */
    private ServiceReference<?> await(String filter) throws Exception {
        for (int i = 0; i < 100; i++) {
            ServiceReference<?>[] references = context.getAllServiceReferences(null, filter);
            if (references != null) {
                return references[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no service " + filter);
    }

    /**
     * Loops while a match still exists, then checks once more, so a timeout ends in an assertion
     * failure rather than passing silently.
     */
    private void awaitGone(String filter) throws Exception {
        for (int i = 0; i < 100 && context.getAllServiceReferences(null, filter) != null; i++) {
            Thread.sleep(100);
        }
        assertEquals(null, context.getAllServiceReferences(null, filter));
    }

    /**
     * Takes the first public method, inherited ones included, with this name and argument count;
     * overloads with the same count are not told apart. setAccessible is needed because a public
     * method of a non-public class cannot otherwise be invoked.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Creates or updates the factory configuration NAME, unbound so that the bundle receives it. */
    private Object configure(String name, String... keyValues) throws Exception {
        // With three arguments, call picks the overload that takes a location, so the two-argument
        // form is never used.
        Object configuration = call(configurationAdmin, "getFactoryConfiguration",
                StringEncryptorConstants.FACTORY_PID, name, null);
        Hashtable<String, String> props = new Hashtable<>();
        // keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        call(configuration, "update", props);
        return configuration;
    }

    private String roundTrip(ServiceReference<?> reference) throws Exception {
        Object encryptor = context.getService(reference);
        String encrypted = (String) call(encryptor, "encrypt", "hello");
        assertEquals("hello", call(encryptor, "decrypt", encrypted));
        return encrypted;
    }

    @Test
    public void startRegistersTheFactory() throws Exception {
        await("(&(objectClass=org.osgi.service.cm.ManagedServiceFactory)(service.pid="
                + StringEncryptorConstants.FACTORY_PID + "))");
    }

    @Test
    public void configurationGivesAnEncryptor() throws Exception {
        configure("foo", "password", "secret");
        roundTrip(await("(&" + ENCRYPTOR + "(alias=foo)(bean.name=foo)(component.name=foo))"));
    }

    @Test
    public void updateReplacesTheEncryptorAndAFailedUpdateKeepsIt() throws Exception {
        configure("foo", "password", "secret");
        // service.id differs for each registration, so a new id later shows that the encryptor was
        // registered again.
        Object first = await("(alias=foo)").getProperty(Constants.SERVICE_ID);
        configure("foo", "password", "secret", "stringOutputType", "hexadecimal");
        // The negated id clause waits for the replacement and skips the first registration if it
        // is still visible.
        ServiceReference<?> second = await("(&(alias=foo)(!(service.id=" + first + ")))");
        assertTrue(roundTrip(second).matches("[0-9A-F]+"));

        // java.lang.String is not an encryptor class, so this update is expected to fail and leave
        // foo's service as it was.
        configure("foo", "password", "secret", "stringEncryptorClass", "java.lang.String");
        // Config Admin delivers updates in order, so once bar is there the failed update of foo is done.
        configure("bar", "password", "secret");
        await("(alias=bar)");
        // An unchanged service.id shows that the failed update neither removed nor replaced foo's
        // encryptor.
        assertEquals(second.getProperty(Constants.SERVICE_ID), await("(alias=foo)").getProperty(Constants.SERVICE_ID));
        roundTrip(second);
    }

    @Test
    public void deleteUnregistersTheEncryptor() throws Exception {
        Object configuration = configure("foo", "password", "secret");
        await("(alias=foo)");
        call(configuration, "delete");
        awaitGone("(alias=foo)");
    }

    @Test
    public void stopUnregistersAllEncryptors() throws Exception {
        configure("foo", "password", "secret");
        configure("bar", "password", "secret");
        await("(alias=foo)");
        // getBundle gives the bundle that registered bar. Stopping it must remove foo too, since
        // awaitGone checks that no StringEncryptor at all remains.
        await("(alias=bar)").getBundle().stop();
        awaitGone(ENCRYPTOR);
    }
}
