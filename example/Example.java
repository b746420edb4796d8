package example;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jalrovia.support.LambdaMethod;
import org.jalrovia.support.SerializableFunction;
import org.jalrovia.util.ReflectUtil;

/**
 * The library's example, on small types of its own: compiled and run as README.md says.
 */
public class Example {
    record Point(int x, int y) {
    }

    static class User {
        private String name;
        private boolean active;

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return "User[name=" + name + ", active=" + active + "]";
        }
    }

    static class UserSupplier implements Supplier<User> {
        @Override
        public User get() {
            return new User();
        }
    }

    public static void main(String[] args) {
        System.out.println("classes in org.jalrovia: " + names(ReflectUtil.scanClass("org.jalrovia", c -> true)));
        System.out.println("classes in example: " + names(ReflectUtil.scanClass("example", c -> true)));
        System.out.println("generic argument of UserSupplier: " + ReflectUtil.getGenericsClass(UserSupplier.class).getSimpleName());
        System.out.println("record built from a map: " + build(Point.class, true, Map.of("x", 1, "y", 2)));
        System.out.println("class built from a map: " + build(User.class, false, Map.of("name", "Ada", "active", true)));
        resolve(User::getName);
        resolve(User::isActive);
        resolve(Point::y);
    }

    static Object build(Class<?> type, boolean isRecord, Map<String, Object> values) {
        Constructor<?> constructor = ReflectUtil.getEntityConstructor(type, isRecord);
        return ReflectUtil.getInstanceFunction(constructor, Arrays.asList(constructor.getParameters()),
                ReflectUtil.getEntityFields(type, isRecord), isRecord).apply(values);
    }

    static <T> void resolve(SerializableFunction<T, ?> reference) {
        LambdaMethod method = ReflectUtil.getLambdaMethod(reference);
        System.out.println(method + " -> field " + ReflectUtil.getFieldByMethodName(method.clazz(), method.methodName()).getName());
    }

    static String names(Set<Class<?>> classes) {
        return classes.stream().map(Class::getName).sorted().toList().toString();
    }
}
