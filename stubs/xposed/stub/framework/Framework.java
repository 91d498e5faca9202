/*
 * Stand-in for the Xposed framework, which loads modules into a host app's process on a phone.
 * load() does what the framework does for one process: it reads META-INF/xposed/java_init.list
 * from the module's resources, creates each class named there with its no-argument constructor,
 * attaches itself and calls onModuleLoaded and onPackageReady, reporting the API version it is
 * given (102 for the API this module is written against). The host stand-ins route each
 * hooked method through call(), which runs the hookers recorded for that method as a chain around
 * the method's own body.
 */
package stub.framework;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Framework implements XposedInterface {
    /** The framework of the process loaded last; the host stand-ins call into it. */
    private static Framework current;

    private final int apiVersion;
    private final Map<Method, List<Hooker>> hooks = new HashMap<>();
    private final List<String> hookIds = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();

    /** The body of a hooked host method, run when the last hooker proceeds. */
    public interface Body {
        Object run(List<Object> args) throws Throwable;
    }

    private Framework(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public static void load(ClassLoader moduleLoader, String packageName, String processName,
            ApplicationInfo info, int apiVersion, ClassLoader hostLoader)
            throws ReflectiveOperationException, IOException {
        Framework framework = new Framework(apiVersion);
        current = framework;
        InputStream list = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list");
        if (list == null) throw new IOException("No META-INF/xposed/java_init.list");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) continue;
                XposedModule module = (XposedModule) moduleLoader.loadClass(line.trim())
                        .getDeclaredConstructor().newInstance();
                module.attachFramework(framework);
                module.onModuleLoaded(() -> processName);
                module.onPackageReady(new PackageReadyParam() {
                    @Override public String getPackageName() { return packageName; }
                    @Override public ApplicationInfo getApplicationInfo() { return info; }
                    @Override public ClassLoader getClassLoader() { return hostLoader; }
                });
            }
        }
    }

    /** The ids of the hooks installed in the current process, in the order they were installed. */
    public static List<String> hookIds() {
        return current.hookIds;
    }

    /** The lines logged in the current process. */
    public static List<String> lines() {
        return current.lines;
    }

    /**
     * Runs the hooked method named name, declared by owner, on self: the hookers that were
     * recorded for it, then body. What they return or throw is what the caller gets.
     */
    public static Object call(Class<?> owner, String name, Object self, Body body, Object... args) {
        List<Hooker> hookers = Collections.emptyList();
        for (Method method : current == null ? new Method[0] : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                hookers = current.hooks.getOrDefault(method, hookers);
            }
        }
        try {
            return new Link(hookers, 0, self, Collections.unmodifiableList(Arrays.asList(args)), body).proceed();
        } catch (Throwable error) {
            throw Framework.<RuntimeException>rethrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }

    @Override
    public int getApiVersion() {
        return apiVersion;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            private String id;

            @Override
            public HookBuilder setId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                hooks.computeIfAbsent((Method) origin, key -> new ArrayList<>()).add(hooker);
                hookIds.add(id);
                return new HookHandle() { };
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        String line = priority + " " + tag + ": " + msg + (tr == null ? "" : " " + tr);
        lines.add(line);
        System.out.println(line);
    }

    /** One place in the chain: proceed runs the hooker at index, or the body after the last. */
    private static final class Link implements Chain {
        private final List<Hooker> hookers;
        private final int index;
        private final Object self;
        private final List<Object> args;
        private final Body body;

        Link(List<Hooker> hookers, int index, Object self, List<Object> args, Body body) {
            this.hookers = hookers;
            this.index = index;
            this.self = self;
            this.args = args;
            this.body = body;
        }

        @Override public Object getThisObject() { return self; }

        @Override public List<Object> getArgs() { return args; }

        @Override public Object getArg(int index) { return args.get(index); }

        @Override
        public Object proceed() throws Throwable {
            return index < hookers.size()
                    ? hookers.get(index).intercept(new Link(hookers, index + 1, self, args, body))
                    : body.run(args);
        }
    }
}
