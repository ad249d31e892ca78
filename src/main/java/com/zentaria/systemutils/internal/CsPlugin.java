/*
 * OSGi bundle activator that, on start, opens a tracker for the log service, records itself as the
 * static instance and, unless SystemUtil reports an API client, loads the native library
 * cssystemutil. On Windows, outside a thin client, it then prepends a PATH built from install
 * directories and an optional Matlab directory. Every message goes through logMessage, which drops
 * it when no LogService is tracked or its level is below the filter. The static log and throwError
 * methods use the current instance and skip logging when none is set. Stop clears the instance and
 * closes the tracker.
 */
package com.zentaria.systemutils.internal;

import com.zentaria.systemutils.SystemUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.service.log.Logger;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator of the system utilities plug-in.
 * 
 */
public class CsPlugin implements BundleActivator {
    /**
     * This enum type defines how extensive the bundle logs.
     */
    public enum LogLevel {
        /**
         * Declaration order is the severity scale used by logMessage: ERROR has ordinal 0 and
         * DEBUG 3, so a filter of WARNING (1) drops INFO (2) and DEBUG.
         */
        ERROR, WARNING, INFO, DEBUG
    }

    /**
     * Shared argument array for messages that take no format arguments.
     */
    private static final Object[] emptyArgs = new Object[0];
    
    /**
     * DEBUG is the highest ordinal, so by default every level passes the filter.
     */
    LogLevel logLevel = LogLevel.DEBUG;
    /**
     * Created only by start when the context is non-null, and reset to null when start fails.
     */
    ServiceTracker logTracker = null;
    
    private BundleContext context = null;

    /**
     * The constructor.
     */
    public CsPlugin() {
    }

    /**
     * This method is called upon plug-in activation.
     * 
     * @param context
     *            the given context
     * @throws Exception
     *             if error occurred
     */
    @Override
    public final void start(BundleContext context) throws Exception {
        try {
            this.context = context;

            // With a null context no tracker exists, so isLogging stays false and every message is
            // dropped.
            if (context != null && logTracker == null) {
                logTracker = new ServiceTracker(context, LogService.class.getName(), null);
                logTracker.open();
            }

            // Runs after the tracker is opened so the debug and error messages from native loading
            // can reach the log service.
            initialize();
        } catch (Exception ex) {
            // Logged before the tracker is closed, so the error can still be delivered, then
            // rethrown to fail activation.
            logMessage(LogLevel.ERROR, ex.getMessage(), ex);

            if (logTracker != null) {
                logTracker.close();
            }
            logTracker = null;

            this.context = null;
            throw ex;
        }
    }

    /**
     * This method is called when the plug-in is stopped.
     * 
     * @param context
     *            the given context
     * 
     * @throws Exception
     *             if error occurred
     */
    @Override
    public final void stop(BundleContext context) throws Exception {
        try {
            // Clears the static instance, after which static log and throwError calls no longer
            // log.
            releaseInstance();
        } catch (Exception ex) {
            logMessage(LogLevel.ERROR, ex.getMessage(), ex);
            throw ex;
        } finally {
            // In finally so the tracker is closed and the context dropped even when
            // releaseInstance throws.
            logTracker.close();
            this.context = null;
        }
    }
    
    public final BundleContext getContext() {
        return context;
    }
    
    public void setLogLevelFilter(LogLevel level) {
        this.logLevel = level;
    }

    // true when the tracker exists and a log service is present
    public final boolean isLogging() {
        // getService returns null while no LogService is registered, so messages are silently
        // discarded.
        if (logTracker == null || logTracker.getService() == null) {
            return false;
        }
        return true;
    }

    protected final void logMessage(final LogLevel level, final String message, final Object... args) {
        // doPrivileged makes the service lookup and logging run with this class's own permissions
        // instead of those of every caller on the stack.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                // Example: with the filter at INFO (2), a DEBUG message (3) fails the check and is
                // dropped.
                if (isLogging() && level.ordinal() <= logLevel.ordinal()) {
                    LogService logService = (LogService) logTracker.getService();
                    // The logger is named after the runtime class, so a subclass logs under its
                    // own name.
                    Logger l = logService.getLogger(CsPlugin.this.getClass());
                    switch (level) {
                    case ERROR:
                        l.error(message, args);
                        break;
                    case WARNING:
                        l.warn(message, args);
                        break;
                    case DEBUG:
                        l.debug(message, args);
                        break;
                    case INFO:
                    default:
                        l.info(message, args);
                        break;
                    }
                }
                return null;
            }
        });
    }

    /**
     * SystemUtil.getLibPath gives the full path that System.load requires; any Throwable,
     * including a link error, is rethrown wrapped in a RuntimeException.
     */
    protected final void loadNativeLibrary(final String libName) throws Exception {
        final String libPath = SystemUtil.getLibPath(libName);
        try {
            logMessage(LogLevel.DEBUG, "Loading native library '" + libPath + "'.", emptyArgs);
            System.load(libPath);
        } catch (Throwable e) {
            logMessage(LogLevel.ERROR, "Error loading native library '" + libPath + "'.", emptyArgs);
            throw new RuntimeException("Could not load native library '" + libPath + "'.", e);
        }
    }

    private static CsPlugin instance;
    
    /**
     * Returns null before initialize runs and after releaseInstance.
     */
    public static synchronized CsPlugin getInstance() {
        return instance;
    }
    
    protected void initialize() {
        // Set first so that static log and throwError calls made during the rest of initialization
        // already reach this instance.
        instance = this;
        
        // API clients skip both the native library and the Windows PATH setup.
        if (!SystemUtil.isAPIClient()) {
            // Load the native library with System.load() from the path given by SystemUtil
            final String libPath = SystemUtil.getLibPath("cssystemutil");

            try {
                logMessage(LogLevel.DEBUG, "Loading native library '" + libPath + "'.", emptyArgs);
                System.load(libPath);
            } catch (Throwable e) {
                logMessage(LogLevel.ERROR, "Error loading native library '" + libPath + "'.", emptyArgs);
                // The exception leaves initialize, so start logs it again, closes the tracker and
                // fails activation.
                throw new RuntimeException("Could not load native library '" + libPath + "'.", e);
            }

            // PATH is only configured once the native library has loaded.
            configureWindowsPaths();
        }
    }

    protected void releaseInstance() {
        instance = null;
    }

    private void configureWindowsPaths() {
        // Deal with paths etc on Windows
        if (SystemUtil.isWindows() && !SystemUtil.isThinClient()) {
            String csRoot = null;
            try {
                csRoot = SystemUtil.getCsRoot();
            } catch (RuntimeException e) {
                // throwError always throws, so the code below never runs with csRoot still null.
                throwError(new RuntimeException(
                        "The installation directory 'cs.root' could not be determined."));
            }

            // Locale.ENGLISH keeps the lowercasing independent of the default locale, such as the
            // Turkish dotless i.
            final String archName = SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);
            final String separator = File.separator;
            
            // ZENTARIA bin directory
            final String csBin = csRoot +
                                 (System.getProperty("cs.install", "false").equals("false") ?
                                  separator + "bin" + separator + archName : "");

            // Example: csRoot C:\cs, archName win64 and cs.install unset give C:\cs\bin\win64
            // first, then the lib dir and C:\cs\ext\cadimport\win64, C:\cs\ext\dcm\win64 and
            // C:\cs\ext\dnn\win64; when cs.install is anything other than "false", csRoot itself
            // comes first.
            String path = csBin
                          // add lib dir
                          + File.pathSeparator + SystemUtil.getLibDir();
            
            // add cadimport
            path += File.pathSeparator + csRoot + separator + "ext" + separator + "cadimport" + separator
                    + archName;
            
            // add dcm
            path += File.pathSeparator + csRoot + separator + "ext" + separator + "dcm" + separator
                    + archName;
            
            // add dnn
            path += File.pathSeparator + csRoot + separator + "ext" + separator + "dnn" + separator
                    + archName;

            // Find the Matlab directory, from cs.mlroot or else from the Windows registry
            try {
                // Any Throwable in the Matlab lookup is only logged, so the PATH is still
                // prepended without a Matlab entry.
                logMessage(LogLevel.DEBUG, "Determine Matlab path to add.", emptyArgs);

                // cs.mlroot, when defined, is used instead of the registry
                String mlroot = System.getProperty("cs.mlroot");
                if (mlroot != null) { 
                    // Always bin\win64 under the given root, whatever archName is.
                    File dll_dir = new File(new File(mlroot, "bin"), "win64");
                    if (dll_dir.isDirectory()) {
                        logMessage(LogLevel.INFO,
                                "Matlab path " + dll_dir.getAbsolutePath() + " added.", emptyArgs);
                        path += File.pathSeparator + dll_dir.getAbsolutePath();
                    } else {
                        logMessage(LogLevel.ERROR,
                                "Matlab path " + dll_dir.getAbsolutePath()
                                + " does not exist.", emptyArgs);
                    }
                } else {
                    // look up Matlab in the Windows registry
                    
                    String CLSID = SystemUtil.getRegKey("HKCR", "Matlab.Application\\CLSID", "", true);

                    // When the lookup with the extra true argument finds nothing, the
                    // three-argument form is tried; the same fallback is used for LocalServer32
                    // below.
                    if (CLSID == null) {
                        CLSID = SystemUtil.getRegKey("HKCR", "Matlab.Application\\CLSID", "");
                    }

                    if (CLSID != null) {
                        // The default value of the class's LocalServer32 key is read as the Matlab
                        // executable path.
                        String matlabExePath = SystemUtil.getRegKey("HKCR", "CLSID\\" + CLSID + "\\LocalServer32", "", true);
                        if (matlabExePath == null) {
                            matlabExePath = SystemUtil.getRegKey("HKCR", "CLSID\\" + CLSID + "\\LocalServer32", "");                       
                        }
                        
                        if (matlabExePath != null) {
                            // With no separator in the value, lastslash is -1 and substring
                            // throws; the outer catch logs that as an error.
                            final int lastslash = matlabExePath.lastIndexOf(File.separator);
    
                            // dir is the directory of the Matlab executable
                            final File dir = new File(
                                    matlabExePath.substring(0, lastslash));
                            if (dir.isDirectory()) {
                                path += File.pathSeparator + dir.getAbsolutePath();
                                logMessage(LogLevel.INFO, "Matlab path " + dir.getAbsolutePath()
                                        + " added.", emptyArgs);
                                                   
                                // As a side effect, fill in cs.mlroot
                                final String mlroot_ = getMatlabRootDir(dir);                        
                                // Example: an executable directory of C:\ML\bin\win64 sets
                                // cs.mlroot to C:\ML; nothing is set when there are fewer than two
                                // parent levels.
                                if (mlroot_ != null)
                                    System.setProperty("cs.mlroot", mlroot_);
                            } else {
                                logMessage(LogLevel.ERROR, "Matlab path " + dir.getAbsolutePath()
                                        + " does not exist.", emptyArgs);
                            }
                        } else {
                            logMessage(LogLevel.ERROR,
                                    "Unable to read matlabExePath from CLSID\\" + CLSID
                                            + "\\LocalServer32.", emptyArgs);
                        }
                    } else {
                        logMessage(LogLevel.DEBUG, "Did not find Matlab.", emptyArgs);
                    }
                }
            } catch (Throwable t) {
                logMessage(LogLevel.ERROR, "Unable to determine matlab path", t);
            }
            // Runs whether or not a Matlab directory was found, putting these directories ahead of
            // the existing PATH.
            SystemUtil.prependPathEnvironment(path);
        }
    }

    /**
     * Goes two levels up from the given directory and returns null when either parent is missing.
     */
    private String getMatlabRootDir (File matlabbin) {
        // given a bin folder for matlab, return the matlab root dir
        File matlabRoot = matlabbin.getParentFile();
        if (matlabRoot == null)
            return null;
        matlabRoot = matlabRoot.getParentFile();
        if (matlabRoot == null)
            return null;
        return matlabRoot.getAbsolutePath();
    }
    
    public static void log(LogLevel level, String message)
    {
        // Passes the shared empty array as the format arguments.
        log(level, message, emptyArgs);
    }
    
    public static void log(LogLevel level, String message, Object... args)
    {
    	// Without an instance the message is dropped rather than raising an error.
    	if (instance != null) {
            instance.logMessage(level, message, args);
    	}
    }
    
    /**
     * Always throws e, logging it at ERROR first only when an instance is set.
     */
    public static void throwError(RuntimeException e) {
        if (instance != null)
            instance.logMessage(LogLevel.ERROR, e.getMessage(), e);
        throw e;
    }
}
