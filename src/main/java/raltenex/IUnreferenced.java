package raltenex;

/**
 * An exported object implementing this is told when no connection refers to it any more and it
 * holds no global name.
 */
public interface IUnreferenced {
    /**
     * Not called while a connection still holds a proxy of the object, even one taken after an
     * earlier proxy was collected.
     */
    void unreferenced();
}
