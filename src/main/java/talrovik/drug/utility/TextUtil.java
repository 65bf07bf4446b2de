/*
 * Null-safe emptiness test: true for null or a zero-length string.
 */
package talrovik.drug.utility;

public class TextUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
