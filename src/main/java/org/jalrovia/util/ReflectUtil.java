/*
 * Finds classes by walking the class-file directories and manifest-bearing jars that a class
 * loader exposes. Each candidate is loaded and kept if the caller's filter accepts it, and the
 * results are merged into sets. It also provides reflection helpers for building entities:
 * choosing a constructor, collecting fields, and producing a function that creates instances from
 * a name-to-value map. It resolves a serializable method reference to its implementing class and
 * method, and maps that method name to a field. Load and IO failures go to LOGGER as warnings
 * instead of stopping a scan.
 */
package org.jalrovia.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.jalrovia.exception.HcException;
import org.jalrovia.support.LambdaMethod;
import org.jalrovia.support.SerializableFunction;

/**
 * 反射工具
 */
public interface ReflectUtil {
    /**
     * Used only through logException, so scan failures are logged with their stack traces rather
     * than thrown.
     */
    Logger LOGGER = Logger.getLogger(ReflectUtil.class.getName());

    /**
     * 扫描jar中的类
     *
     * @param classLoader 类加载器 {@link ClassLoader}
     * @param scanPackage 扫描包的名称|null:所有, 可以是部分匹配 {@link String}
     * @param filter      扫描类上的筛选方法 {@link Predicate<Class>}
     * @return 扫描到的类 {@link Set<Class>}
     */
    static Set<Class<?>> scanClassInJar(ClassLoader classLoader, String scanPackage, Predicate<Class<?>> filter) {
        Set<Class<?>> classes = new HashSet<>();
        try {
            // For a jar, the path of this URL looks like file:/x/app.jar!/META-INF/MANIFEST.MF.
            Enumeration<URL> resources = classLoader.getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                String path = resource.getPath();
                // Manifests in plain directories have no file: prefix in their path and are
                // skipped here.
                if (!path.startsWith("file:")) {
                    continue;
                }
                // Cuts the 5-character file: prefix and the 22-character !/META-INF/MANIFEST.MF
                // suffix, leaving /x/app.jar.
                path = path.substring(5, path.length() - 22);
                classes.addAll(scanClassInJar(classLoader, new File(path), scanPackage, filter));
            }
        } catch (IOException e) {
            // An IO failure, including one thrown while reading a jar, ends the loop but keeps the
            // classes already collected.
            logException(e);
        }
        return classes;
    }

    /**
     * 扫描jar中的类
     *
     * @param classLoader 类加载器
     * @param file        jar文件
     * @param scanPackage 需要扫描的包|null:所有
     * @param filter      筛选方法
     * @return 扫描到的类
     * @throws IOException IO异常
     */
    private static Set<Class<?>> scanClassInJar(ClassLoader classLoader, File file, String scanPackage, Predicate<Class<?>> filter) throws IOException {
        Set<Class<?>> classes = new HashSet<>();
        // Anything that is not an existing .jar file gives an empty set.
        if (file.exists() && file.isFile() && file.getName().endsWith(".jar")) {
            try (JarFile jarFile = new JarFile(file)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || name.startsWith("META-INF") || !name.endsWith(".class")) {
                        continue;
                    }
                    // Replacing "/" with "." keeps the length, so cutting 6 drops ".class":
                    // "org/jalrovia/A.class" becomes "org.jalrovia.A".
                    String className = name.replaceAll("/", ".").substring(0, name.length() - 6);
                    // This matches on the full class name, so it compares prefixes rather than
                    // package boundaries: scanPackage org.jal also accepts org.jalrovia.A.
                    if (isPackageMatch(className, scanPackage)) {
                        classes.addAll(loadClass(classLoader, className, filter));
                    }
                }
            }
        }
        return classes;
    }

    /**
     * 扫描类
     *
     * @param scanPackage 需要扫描的包|null:所有
     * @param filter      筛选方法
     * @return 扫描到的类
     */
    static Set<Class<?>> scanClass(String scanPackage, Predicate<Class<?>> filter) {
        // Results depend on whichever context class loader the calling thread has.
        return scanClass(Thread.currentThread().getContextClassLoader(), scanPackage, filter);
    }

    /**
     * 扫描类
     * 1: 扫描jar包外面的类
     * 2: 扫描jar包中的类
     *
     * @param classLoader 类加载器
     * @param scanPackage 需要扫描的包|null:所有
     * @param filter      筛选方法
     * @return 扫描到的类
     */
    static Set<Class<?>> scanClass(ClassLoader classLoader, String scanPackage, Predicate<Class<?>> filter) {
        Set<Class<?>> classes = new HashSet<>();
        // Directory roots are scanned first, then jars; a class found in both appears once in the
        // set.
        classes.addAll(scanClassInSrc(classLoader, scanPackage, filter));
        classes.addAll(scanClassInJar(classLoader, scanPackage, filter));
        return classes;
    }

    /**
     * 扫描源码中的类
     *
     * @param classLoader 类加载器
     * @param scanPackage 需要扫描的包
     * @param filter      筛选方法
     * @return 扫描到的类
     */
    static Set<Class<?>> scanClassInSrc(ClassLoader classLoader, String scanPackage, Predicate<Class<?>> filter) {
        Set<Class<?>> classes = new HashSet<>();
        try {
            // Each URL returned for the name . is treated as the top of a package tree.
            Enumeration<URL> resources = classLoader.getResources(".");
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                File file = new File(resource.getFile());
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files == null) {
                        continue;
                    }
                    for (File f : files) {
                        if (f.isDirectory()) {
                            // A top-level directory name is the first package segment, such as org
                            // for org/jalrovia.
                            String packageName = f.getName();
                            if (isPackageMatch(packageName, scanPackage)) {
                                classes.addAll(scanClassInDir(classLoader, f, packageName, scanPackage, filter));
                            }
                        } else if (isPackageMatch("", scanPackage)) {
                            classes.addAll(loadClass(classLoader, f, "", filter));
                        }
                    }
                } else {
                    // A root that is a single file is loaded only if its name ends in .class.
                    if (isPackageMatch("", scanPackage)) {
                        classes.addAll(loadClass(classLoader, file, "", filter));
                    }
                }
            }
        } catch (IOException e) {
            logException(e);
        }
        return classes;
    }

    private static boolean isPackageMatch(String packageName, String scanPackage) {
        if (scanPackage == null || scanPackage.isEmpty()) {
            return true;
        }
        // Matching works both ways so that ancestor directories are still walked. With scanPackage
        // "org.jalrovia", "org" passes because the target starts with it, and "org.jalrovia.util"
        // passes as a descendant. An empty packageName always passes, and classes sitting directly
        // in an ancestor package are loaded too.
        return packageName.startsWith(scanPackage) || scanPackage.startsWith(packageName);
    }

    /**
     * Resource files give an empty set. A.class found under org.jalrovia becomes org.jalrovia.A.
     */
    private static Set<Class<?>> loadClass(ClassLoader classLoader, File file, String packageName, Predicate<Class<?>> filter) {
        String fileName = file.getName();
        if (fileName.endsWith(".class")) {
            String className = (packageName.isEmpty() ? "" : packageName + ".") + fileName.substring(0, fileName.length() - 6);
            return loadClass(classLoader, className, filter);
        }
        return Collections.emptySet();
    }

    private static Set<Class<?>> loadClass(ClassLoader classLoader, String className, Predicate<Class<?>> filter) {
        try {
            // Class.forName runs static initialisers and resolves through the loader given to the
            // scan.
            Class<?> clazz = Class.forName(className, true, classLoader);
            // An exception thrown by the filter is caught and logged the same way as a load
            // failure.
            if (filter.test(clazz)) {
                return Collections.singleton(clazz);
            }
        } catch (Error ignored) {
            //java builtin Error
        } catch (Exception e) {
            logException(e);
        }
        // Reached when the filter rejects the class or loading failed; Errors such as
        // NoClassDefFoundError drop the class without being logged.
        return Collections.emptySet();
    }

    private static void logException(Throwable e) {
        // The supplier postpones formatting the stack trace until the logger actually accepts
        // WARNING.
        LOGGER.warning(() -> {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        });
    }

    /**
     * 扫描包
     *
     * @param classLoader 类加载器
     * @param dir         开始扫描的包
     * @param packageName 包名
     * @param scanPackage 需要扫描的包
     * @param filter      筛选方法
     * @return 扫描到的类
     */
    private static Set<Class<?>> scanClassInDir(ClassLoader classLoader, File dir, String packageName, String scanPackage, Predicate<Class<?>> filter) {
        Set<Class<?>> classes = new HashSet<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return classes;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The dotted name grows per level, so org plus jalrovia gives org.jalrovia, and
                // branches that no longer match are never entered.
                if (isPackageMatch(packageName + "." + file.getName(), scanPackage)) {
                    classes.addAll(scanClassInDir(classLoader, file, packageName + "." + file.getName(), scanPackage, filter));
                }
            } else {
                if (isPackageMatch(packageName, scanPackage)) {
                    classes.addAll(loadClass(classLoader, file, packageName, filter));
                }
            }
        }
        return classes;
    }

    /**
     * 获取泛型类
     *
     * @param clazz class
     * @return 泛型类|null
     */
    static Class<?> getGenericsClass(Class<?> clazz) {
        // Returns the first concrete Class argument of the first parameterized interface that has
        // one, skipping type variables and wildcards; implements Handler<User> gives User.
        for (Type t : clazz.getGenericInterfaces()) {
            if (t instanceof ParameterizedType pt) {
                for (Type at : pt.getActualTypeArguments()) {
                    if (at instanceof Class<?> ct) {
                        return ct;
                    }
                }
            }
        }
        // Generic superclass arguments are not read: the walk moves up to the superclass and
        // checks its interfaces, returning null at Object or when there is no superclass.
        Class<?> superClazz = clazz.getSuperclass();
        if (superClazz == null || superClazz == Object.class) {
            return null;
        }
        return getGenericsClass(superClazz);
    }

    /**
     * 创建ParameterizedType
     *
     * @param raw   原生类 {@link Class<?>}
     * @param types 参数数组 {@link Type[]}
     * @return {@link ParameterizedType}
     */
    static ParameterizedType parameterizedType(Class<?> raw, Type... types) {
        // The instance returns the given array itself, has no owner, and inherits equals and
        // hashCode from Object, so it equals only itself.
        return new ParameterizedType() {

            @Override
            public Type[] getActualTypeArguments() {
                return types;
            }

            @Override
            public Type getRawType() {
                return raw;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    /**
     * 获取record类型对应的实体的构造方法
     *
     * @param clazz 实体
     * @return 实体的构造方法
     */
    @SuppressWarnings("unchecked")
    static <T> Constructor<T> getRecordConstructor(Class<T> clazz) {
        // Excluding static fields makes the count match the record components; a record with x and
        // y looks for two-argument constructors.
        Field[] fields = Arrays.stream(clazz.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);
        int length = fields.length;
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        if (constructors.length == 0) {
            return null;
        }
        // Candidates must take exactly one argument per non-static declared field. A single
        // candidate is returned without checking names.
        List<Constructor<?>> list = Arrays.stream(constructors).filter(i -> i.getParameterCount() == length).toList();
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            Constructor<?> constructor = list.get(0);
            constructor.setAccessible(true);
            return (Constructor<T>) constructor;
        }
        // With several candidates, the first one in getDeclaredConstructors order whose every
        // parameter matches a field by name and type is used.
        for (Constructor<?> c : list) {
            boolean ok = true;
            for (Parameter p : c.getParameters()) {
                if (Arrays.stream(fields).noneMatch(f -> f.getName().equals(p.getName()) && f.getType().equals(p.getType()))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                c.setAccessible(true);
                return (Constructor<T>) c;
            }
        }
        // getEntityConstructor turns this null into an HcException.
        return null;
    }

    /**
     * 获取Class的构造方法
     * 参数最少的就是
     *
     * @param clazz 实体
     * @return 实体参数最少的构造方法
     */
    @SuppressWarnings("unchecked")
    static <T> Constructor<T> getDefaultConstructor(Class<T> clazz) {
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        int length = constructors.length;
        if (length == 0) {
            return null;
        }
        if (length > 1) {
            // A no-argument constructor comes first when one exists; because the sort is stable,
            // ties keep their getDeclaredConstructors order.
            Arrays.sort(constructors, Comparator.comparing(Constructor::getParameterCount));
        }
        Constructor<?> constructor = constructors[0];
        // setAccessible allows non-public constructors to be invoked as well.
        constructor.setAccessible(true);
        return (Constructor<T>) constructor;
    }

    /**
     * 获取实体类的构造方法
     *
     * @param clazz    实体类
     * @param isRecord is Record
     * @return 实体类的构造方法
     */
    static <T> Constructor<T> getEntityConstructor(Class<T> clazz, boolean isRecord) {
        Constructor<T> constructor = isRecord ? getRecordConstructor(clazz) : getDefaultConstructor(clazz);
        if (constructor == null) {
            throw new HcException("Class: " + clazz.getCanonicalName() + " can not found public constructor");
        }
        return constructor;
    }

    /**
     * 获取实体的所有属性
     *
     * @param clazz    实体类
     * @param isRecord is record
     * @return 属性列表
     */
    static List<Field> getEntityFields(Class<?> clazz, boolean isRecord) {
        List<Field> fields;
        if (isRecord) {
            // Only the record's own non-static declared fields, with no superclass walk.
            fields = Arrays.stream(clazz.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toList();
        } else {
            // For plain classes this includes inherited fields, superclass first, and leaves out
            // static and transient ones.
            fields = ReflectUtil.getAllFieldsNotStaticOrTransient(clazz);
        }
        // Made accessible so the function from getInstanceFunction can assign private fields.
        fields.forEach(field -> field.setAccessible(true));
        return fields;
    }

    /**
     * 获取创建实例的函数
     *
     * @param constructor 构造方法
     * @param parameters  参数
     * @param fields      属性
     * @param isRecord    is record
     * @return 创建实例的表达式
     */
    static Function<Map<String, Object>, Object> getInstanceFunction(Constructor<?> constructor,
                                                                     List<Parameter> parameters,
                                                                     List<Field> fields,
                                                                     boolean isRecord) {
        // parameters must follow the constructor's order. A key missing from the map yields null,
        // which fails for a primitive parameter and surfaces as an HcException.
        return map -> {
            int parameterCount = parameters.size();
            Object[] values = new Object[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                values[i] = map.get(parameters.get(i).getName());
            }
            try {
                Object t = constructor.newInstance(values);
                // Plain classes get a second pass: each non-null map value whose key names a field
                // overwrites that field after construction. Records skip this pass because their
                // fields are final.
                if (!isRecord) {
                    for (Field field : fields) {
                        Object v = map.get(field.getName());
                        if (v != null) {
                            field.set(t, v);
                        }
                    }
                }
                return t;
            } catch (Exception e) {
                // Only the cause's message is kept; the original exception is not attached.
                throw new HcException("failed to create an instance, errorMessage:" + e.getLocalizedMessage());
            }
        };
    }

    /**
     * 获取class所有Field 含继承
     *
     * @param clazz     目录class
     * @param predicate 条件
     * @return 属性列表
     */
    static List<Field> getAllFields(Class<?> clazz, Predicate<Field> predicate) {
        List<Field> fields = new ArrayList<>();
        Class<?> superClass = clazz.getSuperclass();
        // Recursing first orders the list from the topmost superclass down to clazz; a shadowed
        // name appears once for each class that declares it.
        if (superClass != null && superClass != Object.class) {
            fields.addAll(getAllFields(superClass, predicate));
        }
        List<Field> list = Arrays.asList(clazz.getDeclaredFields());
        // A null predicate keeps every declared field, including static and synthetic ones.
        if (predicate != null) {
            fields.addAll(list.stream().filter(predicate).toList());
        } else {
            fields.addAll(list);
        }
        return fields;
    }

    /**
     * 获取class所有Field 含继承 不含static, 不含transient
     *
     * @param clazz 目录class
     * @return 属性列表
     */
    static List<Field> getAllFieldsNotStaticOrTransient(Class<?> clazz) {
        return getAllFields(clazz, field -> {
            int modifiers = field.getModifiers();
            return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
        });
    }

    /**
     * 获取lambda表达式对应的方法,如果不是lambda表达式则返回null
     *
     * @param lambda lambda表达式
     * @param <T>    实体类
     * @return 方法
     */
    static <T> LambdaMethod getLambdaMethod(SerializableFunction<T, ?> lambda) {
        try {
            // Serializable lambdas and method references get a generated writeReplace that returns
            // a SerializedLambda; without one the lookup throws, and the method returns null.
            Method method = lambda.getClass().getDeclaredMethod("writeReplace");
            method.setAccessible(true);
            SerializedLambda serializedLambda = (SerializedLambda) method.invoke(lambda);
            // implClass uses slashes, as in org/jalrovia/User. For User::getName the method name
            // is getName, while a lambda body gives a generated method name.
            String className = serializedLambda.getImplClass().replaceAll("/", ".");
            return new LambdaMethod(Class.forName(className, true, lambda.getClass().getClassLoader()), serializedLambda.getImplMethodName());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 通过方法名获取对应的属性
     *
     * @param clazz      实体class
     * @param methodName 方法名
     * @return 对应的属性
     */
    static Field getFieldByMethodName(Class<?> clazz, String methodName) {
        try {
            // Record accessors share their component names; an unknown name raises
            // NoSuchFieldException and gives null.
            if (clazz.isRecord()) {
                return clazz.getDeclaredField(methodName);
            }
            List<Field> fields = getAllFieldsNotStaticOrTransient(clazz);
            String getName = null;
            String isName = null;
            // Only the letter after the prefix is lowered: getName gives name, isActive gives
            // active, and getURL gives uRL.
            if (methodName.length() > 3 && methodName.startsWith("get")) {
                //get转字段名
                getName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
            } else if (methodName.length() > 2 && methodName.startsWith("is")) {
                //is转字段名
                isName = methodName.substring(2, 3).toLowerCase() + methodName.substring(3);
            }
            // A field named exactly like the method also matches, and the first match in
            // superclass-first order wins.
            for (Field field : fields) {
                if (field.getName().equals(getName) || field.getName().equals(isName) || field.getName().equals(methodName)) {
                    return field;
                }
            }
            return null;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }
}
