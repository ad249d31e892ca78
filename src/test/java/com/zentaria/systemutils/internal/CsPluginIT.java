/*
 * Boots an Equinox OSGi framework from the install tree named by the zentaria.root property and
 * finds the com.zentaria.systemutils bundle. Its classes are driven by reflection through the
 * bundle's own class loader. The framework starts once before all tests and shuts down after them,
 * so every test shares one bundle, and tests that stop it start it again. Logged messages are read
 * back through the framework's LogReaderService.
 */
package com.zentaria.systemutils.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

/** Starts Equinox from the install layout that the build makes, as the start command does. */
class CsPluginIT {
    /**
     * new File throws NullPointerException when zentaria.root is unset, which fails class
     * initialisation before any test.
     */
    static final File root = new File(System.getProperty("zentaria.root"));
    static BundleContext framework;
    static Bundle bundle;

    @BeforeAll
    static void startHost() throws Exception {
        // The install area and framework jar point at the built layout, and osgi.clean discards
        // cached framework state from an earlier run.
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.install.area", root.getAbsolutePath());
        properties.put("osgi.framework", new File(root, "plugins/org.eclipse.osgi.jar").toURI().toString());
        properties.put("osgi.clean", "true");
        EclipseStarter.setInitialProperties(properties);
        framework = EclipseStarter.startup(new String[0], null);
        // Bundles are matched by symbolic name. If none matches, bundle stays null and each test
        // fails at its first use.
        for (Bundle b : framework.getBundles()) {
            if ("com.zentaria.systemutils".equals(b.getSymbolicName())) {
                bundle = b;
            }
        }
    }

    @AfterAll
    static void stopHost() throws Exception {
        EclipseStarter.shutdown();
    }

    // Calls a static method of the bundle's own class.
    static Object call(String className, String method, Object... args) throws Exception {
        // Invokes the first public, non-varargs method with this name and argument count, using a
        // null receiver, so only static methods fit. InvocationTargetException is unwrapped so
        // callers see the method's own exception, which the throwError check relies on.
        Class<?> cls = bundle.loadClass("com.zentaria.systemutils." + className);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && !m.isVarArgs()) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Reads a public static field of the nested CsPlugin$LogLevel class, as loaded by the bundle,
     * by its name.
     */
    static Object level(String name) throws Exception {
        Class<?> levels = bundle.loadClass("com.zentaria.systemutils.internal.CsPlugin$LogLevel");
        return levels.getField(name).get(null);
    }

    static List<String> logMessages() {
        // Collects the message of every entry the log reader holds, including entries logged by
        // earlier tests.
        LogReaderService reader = framework.getService(framework.getServiceReference(LogReaderService.class));
        List<String> messages = new ArrayList<>();
        for (LogEntry entry : Collections.list(reader.getLog())) {
            messages.add(entry.getMessage());
        }
        return messages;
    }

    /**
     * Inside the host, getCsRoot resolves to the canonical zentaria.root folder and
     * isJavaApplication is false. Environment lookups match the process PATH, and loading the
     * native library from under the root was logged.
     */
    @Test
    void bundleStartsActiveAndItsNativeLibraryAnswers() throws Exception {
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertEquals(root.getCanonicalPath(), new File((String) call("SystemUtil", "getCsRoot")).getCanonicalPath());
        assertEquals(false, call("SystemUtil", "isJavaApplication"));
        assertEquals(System.getenv("PATH"), call("SystemUtil", "getEnvironmentVariable", "PATH"));
        assertTrue(logMessages().stream().anyMatch(m -> m.startsWith("Loading native library '" + root)));
    }

    @Test
    void stopClearsTheInstanceAndStartLoadsAgain() throws Exception {
        // Stopping clears the plugin's static instance, and starting sets one again.
        bundle.stop();
        assertNull(call("internal.CsPlugin", "getInstance"));
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(call("internal.CsPlugin", "getInstance"));
    }

    @Test
    void missingLibraryFailsTheStartAndIsLogged(@TempDir Path empty) throws Exception {
        // cs.root is saved and pointed at an empty folder so the native library is missing. It is
        // restored in finally so the closing start finds the library.
        String csRoot = System.getProperty("cs.root");
        bundle.stop();
        System.setProperty("cs.root", empty.toString());
        try {
            assertThrows(BundleException.class, bundle::start);
        } finally {
            System.setProperty("cs.root", csRoot);
        }
        // The failed start leaves the bundle RESOLVED and logs root/lib/<lower-case arch
        // name>/libcssystemutil.so.
        assertEquals(Bundle.RESOLVED, bundle.getState());
        assertTrue(logMessages().contains("Could not load native library '" + empty + "/lib/"
                + ((String) call("SystemUtil", "getArchName")).toLowerCase() + "/libcssystemutil.so'."));
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
    }

    @Test
    void logLevelFilterDropsDebugAndThrowErrorLogsFirst() throws Exception {
        Object plugin = call("internal.CsPlugin", "getInstance");
        assertTrue((Boolean) plugin.getClass().getMethod("isLogging").invoke(plugin));
        // setLogLevelFilter is found by the runtime class of the level value. With WARNING set,
        // DEBUG is dropped and ERROR is kept.
        plugin.getClass().getMethod("setLogLevelFilter", level("WARNING").getClass()).invoke(plugin, level("WARNING"));
        call("internal.CsPlugin", "log", level("DEBUG"), "debug message dropped");
        call("internal.CsPlugin", "log", level("ERROR"), "error message kept");
        RuntimeException thrown = new RuntimeException("error thrown");
        // throwError logs the exception's message and rethrows that same instance.
        assertEquals(thrown, assertThrows(RuntimeException.class,
                () -> call("internal.CsPlugin", "throwError", thrown)));
        List<String> messages = logMessages();
        assertFalse(messages.contains("debug message dropped"));
        assertTrue(messages.contains("error message kept"));
        assertTrue(messages.contains("error thrown"));
    }

    @Test
    void hostModesAndTempFolderFromTheEnvironment(@TempDir Path tmp) throws Exception {
        // initDevelop asks the host for the test utility bundle: there is none, so no develop mode.
        System.setProperty("cs.develop", "on");
        call("SystemUtil", "initDevelop");
        assertEquals(false, call("SystemUtil", "isDevelop"));
        // Inside the host ZENTARIA_TMPDIR is read; cs.tmpdir comes first.
        call("SystemUtil", "setEnvironmentVariable", "ZENTARIA_TMPDIR", tmp.resolve("env").toString());
        assertEquals(tmp.resolve("env").toString(), call("SystemUtil", "getSystemTempDir"));
        System.setProperty("cs.tmpdir", tmp.resolve("prop").toString());
        assertEquals(tmp.resolve("prop").toString(), call("SystemUtil", "getSystemTempDir"));
        // cs.tmpdir is cleared so later lookups in this JVM read ZENTARIA_TMPDIR again.
        System.clearProperty("cs.tmpdir");
    }
}
