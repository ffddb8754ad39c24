package store.taotao.jasypt.osgi.config;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Registers the {@link StringEncryptorConfigManager} under {@link StringEncryptorConstants#FACTORY_PID}
 * while the bundle runs, and removes it with all of its encryptors when the bundle stops.
 */
public class StringEncryptorActivator implements BundleActivator {

    private StringEncryptorConfigManager manager;

    private ServiceRegistration<ManagedServiceFactory> registration;

    @Override
    public void start(BundleContext context) {
        this.manager = new StringEncryptorConfigManager(context);
        Dictionary<String, String> props = new Hashtable<>();
        props.put(Constants.SERVICE_PID, StringEncryptorConstants.FACTORY_PID);
        this.registration = context.registerService(ManagedServiceFactory.class, this.manager, props);
    }

    @Override
    public void stop(BundleContext context) {
        this.registration.unregister();
        this.manager.destroy();
    }
}
