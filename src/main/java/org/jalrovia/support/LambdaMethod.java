package org.jalrovia.support;

/**
 * @param clazz      class
 * @param methodName method name
 */
public record LambdaMethod(Class<?> clazz, String methodName) {
}
