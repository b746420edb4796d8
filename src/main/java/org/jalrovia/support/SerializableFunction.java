package org.jalrovia.support;

import java.io.Serializable;
import java.util.function.Function;

/**
 * lambda function
 *
 * @param <T> 实体类
 * @param <R> 属性
 */
@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
}
