package raltenex.call;

import java.io.Serializable;
import java.util.UUID;

/**
 * Names one exported object on both ends. Each instance made here gets a fresh identity, which
 * serialization keeps, so a copy received over the wire equals the original.
 */
public class RemoteInstance implements Serializable {
    /**
     * The whole identity: equals and hashCode use this id alone, so two instances made separately
     * for one interface never match.
     */
    private final String id = UUID.randomUUID().toString();
    private final String interfaceName;

    public RemoteInstance(Class<?> intfClass) {
        interfaceName = intfClass.getName();
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteInstance && id.equals(((RemoteInstance)o).id);
    }
}
