package org.jalrovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.jalrovia.exception.HcAssertException;
import org.jalrovia.exception.HcException;
import org.jalrovia.support.LambdaMethod;
import org.jalrovia.support.SerializableFunction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanTest {
    private final ClassLoader loader = getClass().getClassLoader();

    private static Set<String> names(Set<Class<?>> classes) {
        return classes.stream().map(Class::getName).collect(Collectors.toSet());
    }

    @Test
    void scansClassPathFoldersByPackageAndFilter() {
        Set<Class<?>> found = ReflectUtil.scanClassInSrc(loader, "org.jalrovia.support", c -> true);
        assertTrue(found.containsAll(Set.of(LambdaMethod.class, SerializableFunction.class)));
        assertFalse(found.contains(ReflectUtil.class));
        assertEquals(Set.of(HcAssertException.class), ReflectUtil.scanClass("org.jalrovia", c -> c.getSuperclass() == HcException.class));
    }

    @Test
    void scansDefaultPackageClasses() {
        Set<Class<?>> found = ReflectUtil.scanClassInSrc(loader, null, c -> c.getPackageName().isEmpty());
        assertEquals(List.of("ScanRoot"), found.stream().map(Class::getName).toList());
    }

    @Test
    void scansClassPathJars(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("lib.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            for (Class<?> c : List.of(HcException.class, HcAssertException.class, LambdaMethod.class)) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = loader.getResourceAsStream(name)) {
                    in.transferTo(out);
                }
            }
        }
        try (URLClassLoader jarLoader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            assertEquals(Set.of(HcException.class.getName(), HcAssertException.class.getName()),
                    names(ReflectUtil.scanClassInJar(jarLoader, "org.jalrovia.exception", c -> c.getClassLoader() == jarLoader)));
            assertEquals(Set.of(HcAssertException.class.getName()),
                    names(ReflectUtil.scanClass(jarLoader, "org.jalrovia", c -> c.getSuperclass().getName().equals(HcException.class.getName()))));
        }
    }
}
