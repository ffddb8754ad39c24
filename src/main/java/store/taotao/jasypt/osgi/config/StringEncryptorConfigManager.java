/*
 * Keeps exactly one registered StringEncryptor service per configuration pid, keyed in the
 * trackers map. updated builds a StringEncryptorConfiguration from the incoming properties and
 * generates an encryptor. Only if generation succeeds does it drop the pid's previous registration
 * and register the new one under its service name. deleted and destroy release registrations
 * through doDelete, which closes the stored StringEncryptorRegistration. Every public entry point
 * and destroy is synchronized on the instance, and doDelete is only called from them, so the map
 * is always accessed under that lock.
 */
package store.taotao.jasypt.osgi.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import lombok.val;
import org.jasypt.encryption.StringEncryptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringEncryptorConfigManager implements ManagedServiceFactory {

    private final static Logger log = LoggerFactory.getLogger(StringEncryptorConfigManager.class);

    /**
     * Maps pid to the registration created for it; a pid has at most one entry because updated
     * replaces the old one before putting.
     */
    private final Map<String, StringEncryptorRegistration> trackers;

    private final BundleContext context;

    public StringEncryptorConfigManager(BundleContext context) {
        this.context = context;
        trackers = new HashMap<>();
    }

    @Override
    public String getName() {
        return "stringEncryptor";
    }

    @Override
    public synchronized void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
        log.info("检测到配置变更 pid=[{}]", pid);
        // only the keys are logged, the values contain the password
        log.debug("properties keys=[{}]", Collections.list(properties.keys()));
        val configuration = new StringEncryptorConfiguration(pid, properties);
        val encryptor = configuration.generate();
        // Throwing here happens before doDelete, so a failed update leaves the encryptor from the
        // last good configuration registered for this pid.
        if(null == encryptor){
            log.warn("生成加密器失败 configuration=[{}]", configuration);
            throw new ConfigurationException((String) properties.get("stringEncryptorClass"), "生成加密器失败");
        }
        this.doDelete(pid);
        Dictionary<String, String> param = new Hashtable<>();
        // All three keys carry the same service name, derived from the pid when the configuration
        // gives none.
        param.put("component.name", configuration.getServiceName());
        param.put("bean.name", configuration.getServiceName());
        param.put("alias", configuration.getServiceName());
        ServiceRegistration<StringEncryptor> registration = context.registerService(StringEncryptor.class, encryptor, param);
        val tracker = new StringEncryptorRegistration(registration);
        log.info("添加加密器 tracker=[{}]", tracker);
        this.trackers.put(pid, tracker);
    }

    @Override
    public synchronized void deleted(String pid) {
        log.info("检测到配置删除 pid=[{}]", pid);
        this.doDelete(pid);
    }

    private void doDelete(String pid) {
        // An unknown pid makes remove return null, and try-with-resources skips closing a null
        // resource, so deleting twice only logs; exceptions thrown by close are caught and logged,
        // never propagated to the caller.
        try (StringEncryptorRegistration tracker = this.trackers.remove(pid)) {
            log.info("销毁 StringEncryptor pid=[{}] 成功", pid);
        } catch (Exception e) {
            log.info("销毁 StringEncryptor pid=[{}] 失败", pid, e);
        }
    }

    synchronized void destroy() {
        log.info("销毁全部 StringEncryptor");
        // iterate over a copy, doDelete removes entries from the map
        for (String pid : new ArrayList<>(this.trackers.keySet())) {
            this.doDelete(pid);
        }
    }
}
