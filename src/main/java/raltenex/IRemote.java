package raltenex;

/**
 * Marks the interfaces whose implementations travel as remote references: an argument or result
 * declared as such an interface reaches the other end as a proxy.
 */
public interface IRemote {
}
