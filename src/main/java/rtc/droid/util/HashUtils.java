/*
 * Combines hash codes by multiplying the running value by 37 and adding the next code, recursing
 * into arrays element by element.
 */
package rtc.droid.util;

import java.lang.reflect.Array;

public final class HashUtils {
    /**
     * Starting from 17, a null object gives 17 * 37 + 0 = 629; int arithmetic wraps silently on
     * overflow.
     */
    public static int hashValue (int currentHash, Object object) {
        int total = currentHash;
        if ( object == null ) {
            total = mixHash(total, 0);
        } else {
            if ( !(isArray(object)) ) {
                total = mixHash(total, object.hashCode());
            } else {
                // Array.getLength and Array.get also accept primitive arrays, boxing each element,
                // and nested arrays recurse, so contents decide the hash rather than array
                // identity.
                int length = Array.getLength(object);
                for ( int i = 0; i < length; i++ ) {
                    Object item = Array.get(object, i);
                    total = hashValue(total, item);
                }
            }
        }
        return total;
    }

    public static int mixHash(int currentHash, int hashCode) {
        return scaleHash(currentHash) + hashCode;
    }

    public static int scaleHash (int currentHash) {
        return currentHash * 37;
    }

    public static boolean isArray(Object object) {
        Class<?> clazz = object.getClass();
        return clazz.isArray();
    }
}
