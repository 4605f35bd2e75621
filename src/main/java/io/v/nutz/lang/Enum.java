/*
 * Interface for enums that carry an Integer code.
 */
package io.v.nutz.lang;

import java.util.Arrays;
import java.util.Objects;

/**
 * 带编码的枚举
 */
public interface Enum {

    Integer getCode();

    /**
     * 编码对应的枚举常量，没有时为 null
     */
    static <E extends java.lang.Enum<E> & Enum> E instance(Class<E> type, Integer code) {
        // A linear scan using Objects.equals, so a null code matches only a constant whose code is
        // null.
        return Arrays.stream(type.getEnumConstants()).filter(e -> Objects.equals(e.getCode(), code)).findFirst().orElse(null);
    }
}
