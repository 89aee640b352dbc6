// Stand-in for Voldemort's byte utilities (not served by any registry): only the members this project calls.
package voldemort.utils;

import java.util.Arrays;

public class ByteUtils {

    /** A copy of array[from, to). */
    public static byte[] copy(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
