/*
 * Null checks over varargs.
 */
package io.v.nutz.lang;

import java.util.Arrays;
import java.util.Objects;

public class Lang {

    /**
     * 每个元素都不为 null 时为 true
     */
    public static boolean notNull(Object... objects) {
        // With no arguments, allMatch returns true.
        return Arrays.stream(objects).allMatch(Objects::nonNull);
    }
}
