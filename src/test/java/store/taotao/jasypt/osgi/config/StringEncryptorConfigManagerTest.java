/*
 * Checks a race between updated and destroy on StringEncryptorConfigManager, using dynamic proxies
 * for the framework objects. The context proxy answers every call by counting down one latch and
 * then blocking on another, so the update thread stays inside its first context call while destroy
 * starts. The test passes only if the registration that the context hands out afterwards is still
 * unregistered.
 */
package store.taotao.jasypt.osgi.config;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StringEncryptorConfigManagerTest {

    /**
     * Every interface method goes to the handler; the interface's own class loader is enough
     * because only that one interface is implemented.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Test(timeout = 10000)
    public void destroyDuringAnUpdateUnregistersWhatTheUpdateRegisters() throws Exception {
        CountDownLatch registering = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean unregistered = new AtomicBoolean();
        ServiceRegistration<?> registration = proxy(ServiceRegistration.class, (p, m, a) -> {
            if (m.getName().equals("unregister")) {
                unregistered.set(true);
            }
            return null;
        });
        // Any method of this context, not only registerService, blocks here, so the update thread
        // stops at the first context call it makes.
        BundleContext context = proxy(BundleContext.class, (p, m, a) -> {
            registering.countDown();
            release.await();
            return registration;
        });
        StringEncryptorConfigManager manager = new StringEncryptorConfigManager(context);
        Hashtable<String, String> props = new Hashtable<>();
        props.put("password", "secret");
        Thread update = new Thread(() -> {
            try {
                manager.updated(StringEncryptorConstants.FACTORY_PID + "~foo", props);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        update.start();
        registering.await();
        Thread destroy = new Thread(manager::destroy);
        destroy.start();
        // destroy either waits for the update or, unsynchronized, finds nothing yet and ends
        while (destroy.isAlive() && destroy.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        // The update is released only once destroy is blocked or finished, so destroy has already
        // arrived in the middle of the update.
        release.countDown();
        update.join();
        destroy.join();
        // The registration proxy records any unregister call, and this must hold whichever way the
        // race went.
        assertTrue(unregistered.get());
    }
}
