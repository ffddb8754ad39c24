/*
 * Turns one OSGi configuration dictionary into settings for a jasypt password-based string
 * encryptor and builds that encryptor. The constructor copies the dictionary into a map, reads
 * each key, and keeps the field initializers as defaults when a key is absent. It falls back to a
 * name derived from the pid when no service name is given. generate feeds the values into a
 * SimpleStringPBEConfig and instantiates the salt and IV generator classes. It then picks the
 * pooled or standard encryptor by exact class match, returning null if either step fails, which
 * the caller turns into a configuration error. The setters can change values between construction
 * and generate.
 */
package store.taotao.jasypt.osgi.config;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import lombok.val;
import org.apache.commons.collections4.MapUtils;
import org.jasypt.commons.CommonUtils;
import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;
import org.jasypt.iv.IvGenerator;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.salt.RandomSaltGenerator;
import org.jasypt.salt.SaltGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringEncryptorConfiguration {

    private static final Logger log = LoggerFactory.getLogger(StringEncryptorConfiguration.class);

    /**
     * Default when the stringEncryptorClass key is missing or cannot be loaded; generate only
     * understands this class and StandardPBEStringEncryptor.
     */
    private Class<? extends StringEncryptor> stringEncryptorClass = PooledPBEStringEncryptor.class;

    private String serviceName;

    private String password;

    private String algorithm = "PBEWITHHMACSHA512ANDAES_256";

    /**
     * Kept as a string and handed to SimpleStringPBEConfig as is, so a non-numeric value is not
     * rejected in this class.
     */
    private String keyObtentionIterations = "1000";

    private String poolSize = "1";

    /**
     * Stays null when unset or blank, so no provider name is set on the config.
     */
    private String providerName;

    private Class<? extends SaltGenerator> saltGeneratorClass = RandomSaltGenerator.class;

    private Class<? extends IvGenerator> ivGeneratorClass = RandomIvGenerator.class;

    private String stringOutputType = "base64";

    public StringEncryptorConfiguration(String pid, Dictionary<String, ?> props) {
        // Copied into a Map so MapUtils can read values with defaults; the dictionary's values are
        // taken as they are, not converted.
        Map<String, Object> param = new HashMap<>(props.size());
        Enumeration<String> keys = props.keys();
        while (keys.hasMoreElements()){
            val key = keys.nextElement();
            val value = props.get(key);
            param.put(key, value);
        }

        this.serviceName = MapUtils.getString(param, "serviceName");
        // A missing, empty or whitespace-only serviceName, for example "  ", is replaced by the
        // part of the pid after the factory pid.
        if(CommonUtils.isEmpty(this.serviceName) || CommonUtils.isEmpty(this.serviceName.trim())){
            this.serviceName = this.getServiceNameFromPid(pid);
        }
        try {
            // With the key absent, MapUtils returns null and Class.forName(null) throws
            // NullPointerException; it is caught like a missing class, so the default stays and a
            // warning is logged. The cast is unchecked, so a loadable class of the wrong type is
            // not detected here.
            this.stringEncryptorClass = (Class<? extends StringEncryptor>) Class.forName(
                    MapUtils.getString(param, "stringEncryptorClass"));
        } catch (Exception e) {
            log.warn("未找到指定的 stringEncryptorClass=[{}]", MapUtils.getString(param,
                    "stringEncryptorClass"), e);
        }
        try {
            this.saltGeneratorClass = (Class<? extends SaltGenerator>) Class.forName(
                    MapUtils.getString(param, "saltGeneratorClass"));
        } catch (Exception e) {
            log.warn("未找到指定的 saltGeneratorClass=[{}]", MapUtils.getString(param,
                    "saltGeneratorClass"), e);
        }
        try {
            this.ivGeneratorClass = (Class<? extends IvGenerator>) Class.forName(
                    MapUtils.getString(param, "ivGeneratorClass"));
        } catch (Exception e) {
            log.warn("未找到指定的 ivGeneratorClass=[{}]", MapUtils.getString(param,
                    "ivGeneratorClass"), e);
        }

        // When the key is missing, the current field value is used as the default; password has no
        // initializer, so it stays null.
        this.password = MapUtils.getString(param, "password", this.password);
        this.algorithm = MapUtils.getString(param, "algorithm", this.algorithm);
        this.keyObtentionIterations = MapUtils.getString(param, "keyObtentionIterations",
                this.keyObtentionIterations);
        this.poolSize = MapUtils.getString(param, "poolSize", this.poolSize);
        // Read without a default, unlike the other string settings, so absence and blankness both
        // end up as null below.
        this.providerName = MapUtils.getString(param, "providerName");
        if(CommonUtils.isEmpty(this.providerName) || CommonUtils.isEmpty(this.providerName.trim())){
            this.providerName = null;
        }
        this.stringOutputType = MapUtils.getString(param, "stringOutputType", this.stringOutputType);
    }

    public StringEncryptor generate() {
        SimpleStringPBEConfig config = new SimpleStringPBEConfig();
        config.setStringOutputType(this.stringOutputType);
        config.setAlgorithm(this.algorithm);
        config.setPassword(this.password);
        config.setKeyObtentionIterations(this.keyObtentionIterations);
        config.setPoolSize(this.poolSize);
        config.setProviderName(this.providerName);
        try {
            // newInstance needs an accessible no-argument constructor; if either generator cannot
            // be created, no encryptor is built and null is returned.
            config.setIvGenerator(this.ivGeneratorClass.newInstance());
            config.setSaltGenerator(this.saltGeneratorClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            log.warn("生成 generator 实例失败", e);
            return null;
        }
        // Uses equals, not isAssignableFrom, so a subclass of either encryptor falls through to
        // the null branch.
        if(PooledPBEStringEncryptor.class.equals(this.stringEncryptorClass)){
            PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
            encryptor.setConfig(config);
            return encryptor;
        }else if(StandardPBEStringEncryptor.class.equals(this.stringEncryptorClass)){
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(config);
            return encryptor;
        } else {
            return null;
        }
    }

    /**
     * Skips the factory pid and the separator after it, for example
     * "store.taotao.jasypt.stringEncryptor.main" (35 characters plus the dot) gives "main"; the
     * pid must be longer than 36 characters or substring throws.
     */
    private String getServiceNameFromPid(String pid) {
        return pid.substring(StringEncryptorConstants.FACTORY_PID.length() + 1);
    }

    /**
     * Setters only change stored values; nothing is rebuilt until generate is called again.
     */
    public void setStringEncryptorClass(Class<? extends StringEncryptor> stringEncryptorClass) {
        this.stringEncryptorClass = stringEncryptorClass;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyObtentionIterations(String keyObtentionIterations) {
        this.keyObtentionIterations = keyObtentionIterations;
    }

    public void setPoolSize(String poolSize) {
        this.poolSize = poolSize;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setSaltGeneratorClass(Class<? extends SaltGenerator> saltGeneratorClass) {
        this.saltGeneratorClass = saltGeneratorClass;
    }

    public void setIvGeneratorClass(Class<? extends IvGenerator> ivGeneratorClass) {
        this.ivGeneratorClass = ivGeneratorClass;
    }

    public void setStringOutputType(String stringOutputType) {
        this.stringOutputType = stringOutputType;
    }

    public Class<? extends StringEncryptor> getStringEncryptorClass() {
        return stringEncryptorClass;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPassword() {
        return password;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getKeyObtentionIterations() {
        return keyObtentionIterations;
    }

    public String getPoolSize() {
        return poolSize;
    }

    public String getProviderName() {
        return providerName;
    }

    public Class<? extends SaltGenerator> getSaltGeneratorClass() {
        return saltGeneratorClass;
    }

    public Class<? extends IvGenerator> getIvGeneratorClass() {
        return ivGeneratorClass;
    }

    public String getStringOutputType() {
        return stringOutputType;
    }

    /**
     * A null password still prints as null, so logs show whether one was set without revealing it.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return "StringEncryptorConfiguration(stringEncryptorClass=" + this.getStringEncryptorClass() + ", serviceName=" + this.getServiceName() + ", password=" + (this.getPassword() == null ? null : "******") + ", algorithm=" + this.getAlgorithm() + ", keyObtentionIterations=" + this.getKeyObtentionIterations() + ", poolSize=" + this.getPoolSize() + ", providerName=" + this.getProviderName() + ", saltGeneratorClass=" + this.getSaltGeneratorClass() + ", ivGeneratorClass=" + this.getIvGeneratorClass() + ", stringOutputType=" + this.getStringOutputType() + ")";
    }
}
