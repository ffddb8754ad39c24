/*
 * Wraps the registration of one StringEncryptor service so that it can be closed like any
 * AutoCloseable, and describes that service by its id and alias.
 */
package store.taotao.jasypt.osgi.config;

import lombok.val;
import org.jasypt.encryption.StringEncryptor;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Holds one registered encryptor service; closing it unregisters that service.
 */
public class StringEncryptorRegistration implements AutoCloseable {

    private final ServiceRegistration<StringEncryptor> registration;

    public StringEncryptorRegistration(ServiceRegistration<StringEncryptor> registration) {
        this.registration = registration;
    }

    @Override
    public void close() {
        this.registration.unregister();
    }

    @Override
    public String toString() {
        val reference = this.registration.getReference();
        // The reference is fetched on each call, so the text shows the current properties. Under
        // the OSGi spec getReference throws IllegalStateException after unregister, so this works
        // only before close.
        return "StringEncryptorRegistration(serviceId=" + reference.getProperty(Constants.SERVICE_ID) + ", alias=" + reference.getProperty("alias") + ")";
    }
}
