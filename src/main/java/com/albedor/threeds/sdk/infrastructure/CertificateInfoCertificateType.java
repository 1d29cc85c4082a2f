/*
 * Keeps a registry that maps a Class key to a setAcsSignedContent creator. One method registers a
 * creator, and the other looks up the key and returns that creator's get() result, cast to the
 * requested type.
 */
package com.albedor.threeds.sdk.infrastructure;

import java.util.HashMap;
import java.util.Map;

public abstract class CertificateInfoCertificateType implements setAcsRefNumber {

    private final ClassRegistry registry =
            (ClassRegistry) ClassRegistryFactory.initialize(new Object[]{CertificateInfoCertificateType.class},
                    -694786167, 694786167, (int) System.currentTimeMillis());

    private Map<Class, setAcsSignedContent> services
            = new HashMap<Class, setAcsSignedContent>();

    /**
     * A second registration for the same class replaces the first.
     */
    public final <T> void ThreeDS2Service(Class<T> clazz, setAcsSignedContent<? extends T> creator) {
        services.put(clazz, creator);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T ThreeDS2Service(Class<T> clazz) {
        setAcsSignedContent creator = services.get(clazz);
        // An unregistered class yields null rather than an exception.
        if (creator == null) {
            clazz.getSimpleName();
            return null;
        }
        return (T) creator.get();
    }
}
