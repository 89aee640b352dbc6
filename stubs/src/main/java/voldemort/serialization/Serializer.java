// Stand-in for Voldemort's serializer interface (not served by any registry): only the members this project calls.
package voldemort.serialization;

/** Turns objects of type T into bytes and back. */
public interface Serializer<T> {

    byte[] toBytes(T object);

    T toObject(byte[] bytes);
}
