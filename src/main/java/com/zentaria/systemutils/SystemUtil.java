/*
 * Static, process-wide helpers that answer configuration questions from JVM system properties and
 * the environment: which OS and CPU the process runs on, which mode flags are on, and where the
 * install root, settings, logs, native libraries and temporary folders live. Properties are read
 * through the PropertySource built when the class loads, and many getters keep their first answer
 * in static fields, so a later property change is not seen by them. Setting the connected client's
 * platform, architecture and root changes the separators and paths that the client-side helpers
 * build. Temporary folders are created lazily with random names under the system temp folder and
 * deleted by shutdown hooks. Native methods supply process, CPU, registry, environment and CUDA
 * data, and several wrappers turn a native failure into a default value.
 */
package com.zentaria.systemutils;

import com.zentaria.systemutils.internal.CsPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static; the private constructor below keeps the class from being instantiated.
 */
public class SystemUtil {

	/**
	 * Must stay the first static field: static initializers run top to bottom, and the platform
	 * flags and paths further down read this view while the class loads.
	 */
	private static final PropertySource systemProperties = getUnmodifiableSystemProperties();
	/**
	 * Last path element of the default settings folder and of the help settings root;
	 * getNonCustomSettingsDirectoryFileName appends suffixes such as "server" or "runtime" to it.
	 */
	public static final String CURRENT_VERSION_DIRECTORY_NAME = "v63";
	/**
	 * Name of the empty file that marks an instance or configuration area for deletion by
	 * cleanupMarkedDirs; removeMarkerFile takes it off the areas this process is using.
	 */
	private static final String markerFileName ="directory.rm";
	
	/**
	 * The host fields are filled on the first call of their getters; a failed lookup stores
	 * "unknown", which is then kept, so later calls do not retry.
	 */
	private static String hostName = null;
	private static String canonicalHostName = null;
	private static String hostAddress = null;
    /**
     * Cached by getUserHome on its first call, so it is resolved only once per process.
     */
    private static String userHomeDir = null; // The user's home directory.
	/**
	 * Cached by getSettingsDirName; once set, later changes to cs.prefsdir or to the process mode
	 * have no effect on it.
	 */
	private static String settingsDirName = null;  // User preferences directory.
	/**
	 * Set to true by getSettingsDirName when cs.prefsdir or fl.prefsdir is present; read by
	 * hasCustomSettingsDir.
	 */
	private static boolean customSettingsDirUsed = false;
	private static String osInfo = null;
	/**
	 * The three info strings are cached by getMulticoreInfo, getMemoryInfo and getCpuInfoString; a
	 * null value means "not yet computed or last computation failed".
	 */
	private static String multicoreInfo = null;
	private static String memoryInfo = null;
	private static String cpuInfoSummary = null;
	/**
	 * Empty string marks "not read yet"; getCpuInfo asks the native layer only while this is
	 * empty.
	 */
	private static String cpuInfo = "";
	/**
	 * Tri-state caches: null until the matching native check has run once.
	 */
	private static Boolean avxSupported = null;
	private static Boolean avx2Supported = null;
	private static Boolean avx512Supported = null;
	/**
	 * Largest value passed to updateMaxMemory; setRunningTest resets it to 0 so each test reports
	 * its own peak.
	 */
	private static long maxMemory = 0;
	/**
	 * Maps a model tag to its random temporary folder; only touched from synchronized static
	 * methods, so the class lock guards it.
	 */
	private static Map<String,String> tmpDirsByModel = new HashMap<String, String>();
	/**
	 * Preview counters handed out by getNewPreviewNumber and getNewDialogPreviewNumber and reset
	 * by resetApplicationPreviewCounter.
	 */
	private static int previewNumber = 0;
	private static int dialogPreviewNumber = 0;
	
	private static boolean unusedFlag = false;
	
	private SystemUtil() {
	  // Hidden constructor.
	}

  private static String internalStub(String propName) {
    throw new UnsupportedOperationException("Internal error.");
  }
	
	/**
	 * cs.emulatormode=cad forces true; otherwise any cs.gui value other than swt or comemulator
	 * (case-insensitive, default swt) counts as a CAD desktop, so cs.gui=llsw gives true and an
	 * unset cs.gui gives false.
	 */
	public static boolean isCadDesktop() {
	  if ("cad".equals(systemProperties.getProperty("cs.emulatormode"))) {
	    return true;
	  }
	  String cs_gui = systemProperties.getProperty("cs.gui", "swt");
	  if ("swt".equalsIgnoreCase(cs_gui) || "comemulator".equalsIgnoreCase(cs_gui)) {
      return false;
    }
    return true;
	}

  /**
   * Any non-empty value enables it, including "off" or "false"; only an unset or empty property
   * disables it.
   */
  public static boolean emulateOneWindow() {
    String en = systemProperties.getProperty("cs.temulatedonewindow");
    if (en != null && en.length() > 0) { 
      return true;
    }
    return false;
  }
	
	/**
	 * The order of checks matters: a thin client answers true before the desktop type is looked
	 * at, and the cs.owlivelinkonclient override is only consulted for CAD desktops.
	 */
	public static boolean onlyUseLiveLinkOnServer() {
	  if (isThinClient()) {
	    return true; // Thin client.
	  } else if (!isCadDesktop()) {
	    return false; // Not any kind of CAD desktop.
	  } else if (systemProperties.getProperty("cs.owlivelinkonclient") != null) {
	    return false;
	  }
	  // CAD desktop.
	  return true;
	}

  /**
   * Values not listed here, including "comemulator", map to None; the default "swt" maps to SWT.
   */
  private static DesktopType desktopTypeFromProperty() {  
    String cs_gui = systemProperties.getProperty("cs.gui","swt");
    if ("swt".equalsIgnoreCase(cs_gui)) {
      return DesktopType.SWT;
    } else if ("llsw".equalsIgnoreCase(cs_gui)) {
      return DesktopType.SolidWorks;
    } else if ("llinv".equalsIgnoreCase(cs_gui)) {
      return DesktopType.Inventor;
    } else { // No desktop.
      return DesktopType.None;
    }
  }
  
  /**
   * Computed once and cached without synchronization; concurrent first calls compute the same
   * value, so the race is harmless.
   */
  public static DesktopType getDesktopType() {
    if (desktopType == null) {
      desktopType = desktopTypeFromProperty();
    }
    return desktopType;
  }
  
  public static boolean isIkvmNet() {
    // Compares the JVM's reported VM name with one fixed name, exactly and case-sensitively.
    return "IKVM.NET".equals(systemProperties.getProperty("java.vm.name"));
	}
	
	public static PropertySource getUnmodifiableSystemProperties() {
    // Reads System.getProperty directly because this method runs while systemProperties itself is
    // being initialized and that field is still null.
    if ("on".equals(System.getProperty("cs.tnosyspropview")))
      return new SystemPropertySource();
    else
      return new PropertiesSource(System.getProperties());
	}
	
	/**
	 * These three are set by the OSGi launcher and may be null when the process starts another
	 * way, which is why the flags below fall back to os.name.
	 */
	public static final String os = systemProperties.getProperty("osgi.os");
	public static final String ws = systemProperties.getProperty("osgi.ws");
	public static final String arch = systemProperties.getProperty("osgi.arch");
	/**
	 * Lower-cased with the English locale so version prefix checks do not depend on the default
	 * locale.
	 */
	private static String osVersion =  systemProperties.getProperty("os.version").toLowerCase(Locale.ENGLISH);
	/**
	 * When osgi.os is set it decides alone; otherwise os.name is tested, e.g. "Mac OS X"
	 * lower-cases to "mac os x" and matches the "mac os" prefix.
	 */
	public static final boolean isMacOSX = os == null ? systemProperties.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("mac os") : os.equalsIgnoreCase("macosx");
	public static final boolean isLinux = os == null ? (systemProperties.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("linux") != -1) : os.equalsIgnoreCase("linux");
	/**
	 * useRosetta is safe to call here because it only reads systemProperties, already set above;
	 * any non-empty cs.userosetta makes this false even on an ARM CPU, so x64 libraries are
	 * chosen.
	 */
	public static final boolean isARM64 = !useRosetta() && (systemProperties.getProperty("os.arch", "").equalsIgnoreCase("aarch64") || systemProperties.getProperty("os.arch", "").equalsIgnoreCase("arm64"));
	/**
	 * Reads os.arch only and is not affected by cs.userosetta; the three accepted names cover the
	 * spellings different JVMs report.
	 */
	public static final boolean isX64 = systemProperties.getProperty("os.arch", "").equalsIgnoreCase("x86_64") || systemProperties.getProperty("os.arch", "").equalsIgnoreCase("amd64") || systemProperties.getProperty("os.arch", "").equalsIgnoreCase("x64");
	/**
	 * These combinations treat any Linux or macOS that is not ARM64 as x64, so isX64Linux can be
	 * true while isX64 is false.
	 */
	public static final boolean isX64Linux = isLinux && !isARM64;
	public static final boolean isARM64Linux = isLinux && isARM64;
	public static final boolean isX64macOS = isMacOSX && !isARM64;
	public static final boolean isARM64macOS = isMacOSX && isARM64;
  // Lazily initialized caches.
  private static Boolean gtk3Cache = null;
  private static Boolean ubuntu1204Cache = null;
  private static Boolean unusedCache = null;


  // Parses the leading decimal digits of the string, 0 if there are none.
  private static int parseLeadingInt(String str) {
    int value = 0;
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c < '0' || c > '9')
        break;
      // Digits accumulate left to right and the first non-digit ends the scan, e.g. "6.3" yields 6
      // and "10.0.19045" yields 10; there is no overflow check.
      value = value * 10 + (c - '0');
    }
    return value;
  }
  
	/**
	 * Same pattern as isMacOSX: osgi.os "win32" decides when present, otherwise os.name must
	 * contain "windows".
	 */
	public final static boolean isWindows = os == null ? (systemProperties.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") != -1) : os.equalsIgnoreCase("win32");
	public final static boolean isX64Windows = isWindows && !isARM64;
  public final static boolean isARM64Windows = isWindows && isARM64;
	/**
	 * Prefix tests on the lower-cased os.version, e.g. "10.0" matches isWindows10 and "11.2.3"
	 * matches isBigSur.
	 */
	public final static boolean isWindows10 = isWindows && osVersion.startsWith("10.");
	public final static boolean isBigSur = isMacOSX && osVersion.startsWith("11");
  /**
   * Matches any run of digits including the empty string, so an empty port value passes this
   * check.
   */
  private final static Pattern digitsPattern = Pattern.compile("\\d*");
	
  public final static boolean isWindows8OrLater;

  public final static boolean isWindows8;

  static {
    // Example: os.version "6.3" gives major 6 and minor 3, so both flags are true; "10.0" gives
    // major 10, so only isWindows8OrLater is true; on other systems both stay 0 and both flags are
    // false.
    int major = 0;
    int minor = 0;
    if (isWindows) {
      major = parseLeadingInt(osVersion);
      int i = osVersion.indexOf('.');
      if (i >= 0) {
        minor = parseLeadingInt(osVersion.substring(i + 1));
      }
    }
    isWindows8OrLater = isWindows && (major > 6 || major == 6 && minor >= 2);
    isWindows8 = isWindows && major == 6 && (minor == 2 || minor == 3);
  }

  /**
   * Starting value for PATH rebuilding; prependPathEnvironment uses it only when the environment
   * read returns null and keeps the updated PATH here afterwards.
   */
  private static String windowsPathEnv = systemProperties.getProperty("java.library.path", "");
	
	public static final int defaultPort = 2036;
	public static final int defaultServicePort = 2036;
	/**
	 * Compared with getDocHost to decide whether the documentation defaults to https and to proxy
	 * mode.
	 */
	public static final String ZENTARIA_ONLINE_DOC_HOST = "help.vendor.example";
	private static final int defaultUnsecureDocPort = 8090;
	private static final int defaultDocAppPort = 8390;
	private static final int defaultSolrPort = 8693;

	// client stuff
	private static String logFilePath = null;
	private static String sessionLogFilePath = null;
	private static String clientRoot = null; 
	/**
	 * Calls getCsRoot during class initialization, so a failure to find the install root there
	 * surfaces as an error while the class loads.
	 */
	private static String modelResourcesPlugInPath = getCsRoot() + "/doc/plugins/com.zentaria.modelresources.jar";
	/**
	 * swtRendering has no meaning until setSWTRendering sets the initialized flag; isSWTRendering
	 * throws before that.
	 */
	private static boolean swtRenderingInitialized = false;
	private static boolean swtRendering = false;
	private static final String swtGuiName = "swt";
	/**
	 * Set by setClientPlatform; the client separator and path helpers fall back to this process's
	 * own platform while it is null.
	 */
	private static Platform clientPlatform; // Can be null or DEFAULT if no client connected.
	private static Architecture clientArchitecture; // Can be null or DEFAULT if no client connected.
	private static String clientType; // Can be null if clientPlatform is null.
	private static boolean clientHasDesktop;
	private static String clientHost;
	private static String clientSettingsDir = null; // The prefs dir on the client.
	private static String currentSessionToken = null;
	private static boolean commandWaiting = false;
	private static Map<String,String> unusedPropertyMap = null;
	private static Map<String,String> unusedPropertyMap2 = null;
	private static boolean runningTest = false;
	private static boolean benchTrueMemoryInitialized = false;
	private static boolean benchTrueMemory = false;
	
	/**
	 * Architecture codes cached in archCode and used as switch keys by the library, launch and
	 * test folder builders.
	 */
	public static final int MACARM64 = 7;
	public static final int GLNXARM64 = 8;
	public static final int GLNXA64 = 9;
	public static final int WIN64 = 10;
	public static final int WINARM64 = 11;
	public static final int MACI64 = 12;
	
	/**
	 * -1 means not yet determined; getArch replaces it on first successful detection.
	 */
	private static int archCode = -1;
	
	// Base path of -temp dir (if specified).
	// tempDir is null if not set up yet.
	private static String tempDir = null;
	
	/**
	 * When above 0, "N" plus this number prefixes temporary folder names so processes on different
	 * nodes do not collide.
	 */
	private static int nodeNumber = 0;
	
	private static DesktopType desktopType = null;
	

	// Scheme names for extra resources.
	public static final String APPDOCS_SCHEME_NAME = "appdocs";
  public static final String APPDOCSAUDIO_SCHEME_NAME = "appdocsaudio";
	
	public static final String TEST_SCHEME_NAME = "test";

  private static boolean unreleasedExplicitlyDisabled = false;
  /**
   * Save types checked by isUnreleasedFunctionalityAllowed; each is looked up as the property
   * cs.tsave followed by the type.
   */
  private static final List<String> unreleasedSaveTypes = 
      Arrays.asList("models", "modeljava", "modelm", "docxml", "mif", "figs");
  /**
   * Null until the first test-mode check in isUnreleasedFunctionalityAllowed; afterwards holds
   * whether any listed save type was enabled.
   */
  private static Boolean unreleasedDisabledOnSave = null;
  /**
   * One hostname label: it starts with a letter or digit and then either ends or continues with
   * letters, digits and hyphens ending in a letter or digit; "a", "a1" and "a-b" match, "-a" and
   * "a-" do not.
   */
  private static Pattern hostnamePattern = Pattern
      .compile("[a-zA-Z0-9]{1}([a-zA-Z0-9\\-]*[a-zA-Z0-9]{1}|$)");
  private static String testGeomRep = null;
  private static Boolean testConstrDimCache = null;
	private static Boolean testDesignBoolCache = null;
	/**
	 * Shared source of randomness for temporary folder names and generated passwords.
	 */
	private static final Random secureRandom = new SecureRandom();
	
	private static boolean apiClientConnected = false;
	
	public static long getCurrentPid() {
		// Expects the runtime name in the form pid@host, e.g. "1234@box" yields 1234.
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		return Integer.parseInt(jvmName.substring(0, jvmName.indexOf('@')));
	}
	
	public static String getSystemTempDir() {
		
		// The temporary dir can be set using one of three ways.
		String zentariaTempDir = isJavaApplication() ? null : getEnvironmentVariable("ZENTARIA_TMPDIR");
		String csTmpDir = systemProperties.getProperty("cs.tmpdir");
		String tmpDir = (csTmpDir != null && csTmpDir.length() > 0) ? csTmpDir : zentariaTempDir;
		if (tmpDir != null && tmpDir.length() > 0) {
			final File dir = new File(tmpDir);
			// Run as a privileged action so creating the folder is checked against this class's
			// permissions rather than the caller's.
			String result = AccessController.doPrivileged(new PrivilegedAction<String>(){
			  @Override
			  public String run() {
	        dir.mkdirs();
	        if (dir.isDirectory()) {
	            return tmpDir;
	        }
	        // Null means the folder could not be created, so the method falls back to
	        // java.io.tmpdir instead of returning an unusable path.
	        return null;
			  }
			});
		  if (result != null) {
		    return result;
		  }
		}
		return systemProperties.getProperty("java.io.tmpdir");
	}
	
	public static boolean isTempFile(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		} else {
			String pathCanonical;
			try {
				// Canonical paths resolve "..", links and relative forms, so the prefix test
				// compares like with like; an IOException is rethrown unchecked.
				pathCanonical = new File(path).getCanonicalPath();
			} catch (IOException ioEx) {
				throw new UncheckedIOException(ioEx);
			}
			String systemTmpDirCanonical;
			try {
				systemTmpDirCanonical =
					new File(SystemUtil.getSystemTempDir()).getCanonicalPath();
			} catch (IOException ioEx) {
				throw new UncheckedIOException(ioEx);
			}
			// A plain string prefix test, so any path whose canonical form starts with the temp
			// folder's text counts as temporary.
			return pathCanonical.startsWith(systemTmpDirCanonical);
		}
		
	}
	
	public static synchronized String getTempDir() throws IOException {
		// Creates the folder only on first use and never checks it afterwards; checkTempDir does
		// the existence check.
		if (tempDir == null) {
			tempDir = createSystemTempDirectory();
		}
		return tempDir;
	}
	  
	public static synchronized String getTempDirForModel(String tag) throws IOException {
		// Each tag gets one random folder under the modeltmp base, reused by every later call with
		// the same tag until removeTmpDirForModel.
		if (tag == null) {
			throw new IllegalArgumentException("Model tag must not be null.");
		}
		String result = tmpDirsByModel.get(tag);
		if (result == null) {
			String tmpDir = getModelTempBaseDir();
			result = createRandomTempDir(tmpDir);
			tmpDirsByModel.put(tag, result);
		}
		return result;
	}
	
	public static String getModelTempBaseDir() throws IOException{
		// Going through checkTempDir makes sure the base temp folder still exists; the modeltmp
		// subfolder itself appears when createRandomTempDir calls mkdirs.
		return checkTempDir() + File.separator + "modeltmp";
	}
	
	public static synchronized void removeTmpDirForModel(String tag) {
		// An unknown tag is a no-op; a known one is unmapped first and then deleted recursively.
		String dir = tmpDirsByModel.remove(tag);
		if (dir != null) {
			deleteDirectory(new File(dir));
		}
	}
	
	public static synchronized void reTagTmpDirForModel(String oldTag, String newTag) {
		// Only moves the mapping, the folder on disk keeps its name; an existing entry for newTag
		// is overwritten.
		String oldDir = tmpDirsByModel.remove(oldTag);
		if (oldDir != null)
			tmpDirsByModel.put(newTag, oldDir);
	}
	
	// Check that the temp dir is not deleted.
	public static synchronized String checkTempDir() throws IOException {
		
		// Three cases: no folder yet creates a new one; a path that exists but is not a directory
		// gets a fresh folder; a missing folder is recreated at the same path so existing
		// references stay valid.
		if (tempDir == null) {
		  tempDir = createSystemTempDirectory();
		} else { 
		  final File dir = new File(tempDir);
		  if (!dir.isDirectory()) {
		    if (dir.exists()) { 
		      tempDir = createSystemTempDirectory();
			} else {
			  AccessController.doPrivileged(new PrivilegedAction<Object>() {
			    public Object run() {
		          dir.mkdirs();
		          return null;
		        }
			  });
			}
		  }
		}
		return tempDir;
	}
	
	public static String getRndTmpDirPath() throws IOException{
	  // Each call returns a new, empty, already created folder under the base temp folder.
	  return createRandomTempDir(checkTempDir());
	}
	
	private static String createRandomTempDir(String tmpDir) throws IOException {
		final int maxIter = 1000;
		int n = 0;
		File result;
		do {
		  // The counter is raised before each attempt and throws once it reaches 1000, so at most
		  // 999 names are tried.
		  if (++n >= maxIter)
					throw new IOException(
							"Failed to create temp directory in " + tmpDir + ".");
		  // Base-36 rendering of a random long, so names look like "3k9x1q" and may start with "-"
		  // for negative values.
		  String name = Long.toString(secureRandom.nextLong(), 36);
		  if (nodeNumber > 0)
				name = "N" + String.valueOf(nodeNumber) + name;
		  result = new File(tmpDir, name);
		} while (result.exists() || !result.mkdirs() || !result.isDirectory());
		return result.getAbsolutePath();
	}
	
	public static String getRndTempSchemePath() throws IOException{
	  return createRandomTempDir(getTempSchemeBaseDir());
	}
	
	public static String getTempSchemeBaseDir() throws IOException{
		// Like modeltmp, the tempscheme subfolder is only created when createRandomTempDir runs
		// under it.
		return checkTempDir() + File.separator + "tempscheme";
	}

	private static String createSystemTempDirectory() throws IOException {
		try {
			// Checked exceptions from the privileged block arrive wrapped in
			// PrivilegedActionException and are unwrapped in the catch below.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
				public String create() throws IOException {
					String systemTempDirectory = getSystemTempDir();
					// chooseTempDirName only picks an unused name; the folder is created on the
					// next line and verified right after, since mkdirs can fail silently.
					File tempDirectory = new File(systemTempDirectory, chooseTempDirName(systemTempDirectory));
					tempDirectory.mkdirs();
					if (!tempDirectory.isDirectory()) {
						throw new IOException("Failed to create temp directory: " + tempDirectory);
					}
					return registerTempDirCleanup(tempDirectory);
				}
	            @Override
	            public String run() throws Exception {
	              return create();
	            }
			});
		} catch (PrivilegedActionException exception) {
			// An IOException is passed on unchanged; any other checked cause is logged and
			// rethrown as a RuntimeException.
			if (exception.getCause() instanceof IOException) {
				throw (IOException) exception.getCause();
			} else {
			  CsPlugin.log(CsPlugin.LogLevel.ERROR,
				"Failed to create temp directory", exception.getCause());
			  throw new RuntimeException(exception.getCause());
			}
		}
	}

	private static String registerTempDirCleanup(File tempDirectory) {
		final String tmpDirPath = tempDirectory.getAbsolutePath();
		// deleteOnExit alone only removes an empty folder, so the shutdown hook below deletes the
		// contents first.
		tempDirectory.deleteOnExit();
		Thread thread = new Thread() {
			public void run() {
				// Deleting with deleteOnExit true also registers every entry, so files still
				// locked when the hook runs get another try as the JVM exits.
				SystemUtil.deleteDirectory(dir, true);
			}
			
			private final File dir;

			{
				// The instance initializer copies the captured path into the hook's own field
				// before the hook is registered.
				dir = new File(tmpDirPath);
			}
		};
		Runtime.getRuntime().addShutdownHook(thread);
		return tmpDirPath;
	}

	private static String chooseTempDirName(String systemTempDirectory) {
		final int maxRand = 100000;
		// Example: cs.logfileprefix "x", node 2 and random 417 give "csxN2417"; without a prefix
		// or node number, "cs417".
		String tmpPrefix = "cs" 
			    + systemProperties.getProperty("cs.logfileprefix", "");
		if (nodeNumber > 0)
			tmpPrefix += "N" + String.valueOf(nodeNumber);
		String result = tmpPrefix + secureRandom.nextInt(maxRand);
		File dir = new File(systemTempDirectory, result);
		int n = 0;
		// Keeps drawing until a name is unused, and gives up with a RuntimeException after more
		// than 100000 collisions; nothing is created here.
		while (dir.exists()) {
			result = tmpPrefix + secureRandom.nextInt(maxRand);
			dir = new File(systemTempDirectory, result);
			n++;
			if (n > maxRand) {
				throw new RuntimeException("Failed to create a directory under " +
						"the temporary directory " + systemTempDirectory + ".");
			}
		}
		return result;
	}
	
	public static void deleteDirectory(File resultTmpDir) {
		deleteDirectory(resultTmpDir, false);
	}
	
	public static void deleteDirectory(File resultTmpDir, final boolean deleteOnExit) {
		// A path that is not a directory is ignored, so passing a plain file deletes nothing.
		if (resultTmpDir.isDirectory()) {
			if (deleteOnExit)
				resultTmpDir.deleteOnExit();
			File[] list  = resultTmpDir.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					// Entries are deleted depth first, and the folder itself only at the end,
					// because File.delete does not remove a non-empty folder.
					if (list[i] != null) {
						if (list[i].isDirectory()) {
							deleteDirectory(list[i], deleteOnExit);
						} else {
							list[i].delete();
							if (deleteOnExit)
								list[i].deleteOnExit();
						}
					}
				}
			}
			resultTmpDir.delete();
		}
	}
	
	public static File resolveExternalFile(final String filename,
			final String modelDirName, final String libPath, final boolean logIfFails) {
		// A null or empty name returns null without searching or logging.
		if (filename == null || filename.length() == 0)
			return null;
		
		// Insertion order is the search order, and the set drops folders already added, so each
		// folder is tried once.
		final Set<File> triedDirs = new LinkedHashSet<File>();
		File resolvedFile = AccessController.doPrivileged(new PrivilegedAction<File>() {
			@Override
			public File run() {
				File file = new File(filename);
				boolean isAbsolute = file.isAbsolute();				
				if (!isAbsolute) {
					try {
						// A relative name is resolved against the working directory; if
						// canonicalization fails the relative file is kept and tested as is.
						file = file.getCanonicalFile();
					} catch (IOException e) {
						// Ignored.
					}
				}

				if (file.exists()) 
					return file;
				// Check the same directory as the model.
				addExistingDirectory(triedDirs, modelDirName);
				
				// Check the library path.
				if (libPath != null) {
					// The library path uses the client's separator because it comes from the
					// client; split takes a regex, which works here because ";" and ":" have no
					// special meaning.
					String[] pathArray = libPath.split(getClientPathSeparator());
					for (String path : pathArray) {
						addExistingDirectory(triedDirs, path);
					}
				}

				// Check the cs.path directories.
				triedDirs.addAll(pathVariableDirs());

        	    // Check user directory.
				String userDirDirName = systemProperties.getProperty("user.dir","");
				addExistingDirectory(triedDirs, userDirDirName);

				// For a Windows drive path on another system this reduces the name to its last
				// element, e.g. "C:\data\a.txt" becomes "a.txt"; elsewhere it is File.getName.
				String fileName = getFilename(file);
				// First pass only for a relative name with folder parts, e.g. "sub/a.txt" tries
				// dir/sub/a.txt in every folder before the second pass tries dir/a.txt.
				if (!isAbsolute && !filename.equals(fileName))
					for (File dir : triedDirs) {
					  
				        File foundFile = new File(dir, filename);
				        if (foundFile.exists()) {
							CsPlugin.log(CsPlugin.LogLevel.DEBUG, "Resolved external file '"
									+ filename + "' to '"
									+ foundFile.getAbsolutePath() + "'.");
							return foundFile;
						}
					}

				for (File dir : triedDirs) {
				  
				  File foundFile = new File(dir, fileName);
				  if (foundFile.exists()) {
						CsPlugin.log(CsPlugin.LogLevel.DEBUG, "Resolved external file '"
								+ filename + "' to '"
								+ foundFile.getAbsolutePath() + "'.");
						return foundFile;
					}
				}
				// Falling back to the name as given lets the existence check below decide, so an
				// unresolved name yields null.
				return new File(filename);
			}});
		
		if (resolvedFile == null) 
			resolvedFile = new File(filename);	
		
		if (resolvedFile.exists()) {
			return resolvedFile;
		} else {
			// On failure the warning lists every folder that was searched, in search order.
			if (logIfFails) {
				CsPlugin.log(CsPlugin.LogLevel.WARNING, "Failed to resolve "
						+ "external file '" + filename + "' in the following directories:");
				for (File f : triedDirs) {
					CsPlugin.log(CsPlugin.LogLevel.WARNING, "   " + f.getAbsolutePath());
				}
			}
			return null;
		}
	}

	private static void addExistingDirectory(Collection<File> triedDirs, String dirName) {
		// Only existing folders are added, in canonical form so that two spellings of the same
		// folder count once in the set.
		if (dirName != null) {
			File dir = new File(dirName);
			if (dir.isDirectory()) {
				try {
					dir = dir.getCanonicalFile();
				} catch (IOException e) {
					// Ignored.
				}
				triedDirs.add(dir);
			}
		}
	}

	public static String getPathVariable() {
		return systemProperties.getProperty("cs.path");
	}
	
	public static String getPathVariable(String def) {
		return systemProperties.getProperty("cs.path", def);
	}
	
	private static Set<File> pathVariableDirs() {
		// Unlike the library path in resolveExternalFile, cs.path is split with this process's own
		// path separator.
		Set<File> triedDirs = new LinkedHashSet<File>();
		String pathVariable = getPathVariable();
		if (pathVariable != null) {
			for (String dirName : pathVariable.split(File.pathSeparator)) {
				addExistingDirectory(triedDirs, dirName);
			}
		}
		return triedDirs;
	}
	
	public static String getLogFilePath() {
		// An explicit cs.logfile wins; otherwise a rotating name in the settings logs folder is
		// chosen and then written back to cs.logfile so later calls reuse it.
		if (logFilePath == null) 
			logFilePath = systemProperties.getProperty("cs.logfile");
		// If no log file is set, choose one.
		if (logFilePath == null) {
			String logDirName = getSettingsDirName() + File.separator + "logs";
			File logDir = new File(logDirName);
			// Returns null when the logs folder is missing and cannot be created, so callers must
			// handle a null path.
			if (!logDir.isDirectory() && !logDir.mkdirs()) {
				return null;
			}
			logDirName = logDir.getAbsolutePath();
			
			File logFile = null;
			String prefix = systemProperties.getProperty("cs.logfileprefix");
			if (prefix == null) {
			    prefix = "zentaria";
			}
			boolean createdLogFile = false;
			// Takes the first of prefix1.log to prefix10.log that does not exist yet; e.g. with 1
			// to 3 present, prefix4.log is chosen.
			for (int i = 1; i <= 10; i++) {
				String name = prefix + i + ".log";
				logFile = new File(logDirName + File.separator + name);
				if (!logFile.exists()) {
					createdLogFile = true;
					break;
				}
			}
			if (!createdLogFile) {
				File[] lFs = new File[10];
				for (int i = 1; i <= 10; i++) {
					String name = prefix + i + ".log";
					lFs[i-1] = new File(logDirName + File.separator + name);
				}
				// Find the oldest log file.
				Arrays.sort(lFs, new Comparator() {
				    public int compare(Object f1, Object f2) {
				        return compareModified((File)f1, (File)f2);
				    }
				    public int compareModified(File f1, File f2) {
				        long f1Modified = 0;
				        long f2Modified = 0;
				        try {
				            f1Modified = f1.lastModified();
				        } catch (Throwable t) {
				            f1Modified = 0;
				        }
				        try {
				            f2Modified = f2.lastModified();
				        } catch (Throwable t) {
				            f2Modified = 0;
				        }
				        
				        if (f1Modified < f2Modified)
				            return -1;
				        if (f1Modified > f2Modified)
				            return 1;
				        return 0;
				    }
				});
				logFile = lFs[0];
				// Delete the oldest log file.
				logFile.delete();
			}
			
			logFilePath = logFile.getAbsolutePath();
		}
		if (logFilePath != null) {
		  // Publishes the chosen path in the live system properties so other code reading
		  // cs.logfile sees the same file.
		  System.setProperty("cs.logfile", logFilePath);
		}
		return logFilePath;
	}

	public static String getLogFileDirectory() {
		// Relies on getLogFilePath returning a path, which it does not when the logs folder cannot
		// be made.
		return (new File(getLogFilePath())).getParent();
	}
	
	public static String getSessionLogFilePath() {
		// Same pattern as getLogFilePath: cs.sessionlogfile wins, otherwise a new unique name is
		// built once per process and cached.
		if (sessionLogFilePath == null) sessionLogFilePath = systemProperties.getProperty("cs.sessionlogfile");
		if (sessionLogFilePath == null) {
			String sessionLogDirName = getSettingsDirName() + File.separator + "sessions";
			File sessionLogDir = new File(sessionLogDirName);
			if (!sessionLogDir.isDirectory() && !sessionLogDir.mkdirs()) {
				return null;
			}
			sessionLogDirName = sessionLogDir.getAbsolutePath();

			File sessionLogFile = null;
			String prefix = systemProperties.getProperty("cs.sessionlogfileprefix");
			if (prefix == null) prefix = "solverlog";

            // Create new session log filename for this session.
            String nowStr = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
            // Example name: solverlog_<yyyy-MM-dd_HHmmss>_1234.log, the timestamp and process id
            // keeping names unique per run; the file itself is not created here.
            String name = prefix + "_" + nowStr + "_" + getCurrentPid() + ".log";
            sessionLogFile = new File(sessionLogDirName + File.separator + name);
            sessionLogFilePath = sessionLogFile.getAbsolutePath();

            // Clean up old session log files.
            final String filePrefix = prefix;
            // Lists only files starting with the session prefix, so other files in the folder are
            // never candidates for deletion.
            File[] filesInDirectory = (new File(sessionLogDirName)).listFiles(new FilenameFilter() {
        	    @Override
        	    public boolean accept(File dir, String name) {
        	        return name.startsWith(filePrefix);
        	    }
        	});
            // Check if to remove any log files (if cs.logfileretention is set).
            String sessionLogFilesRetensionDays = systemProperties.getProperty("cs.logfileretention");
            if (filesInDirectory != null && sessionLogFilesRetensionDays != null) {
                final int SEC_IN_DAY = 60*60*24; //86400
                int filesRetensionInDays = -1;
                try {
                	// A value that is not a number leaves -1, which disables cleanup; 0 deletes
                	// every matching file older than one whole day.
                	filesRetensionInDays = Integer.parseInt(sessionLogFilesRetensionDays);
                } catch (NumberFormatException e) {
                    // Don't delete anything.
                }
                if (filesRetensionInDays > -1) {
                    for (File fileF : filesInDirectory) {
                        // Age in whole days, truncated: with a retention of 7, a file 8.5 days old
                        // has age 8 and is deleted, one 7.9 days old has age 7 and is kept.
                        long ageInDays = (Instant.now().getEpochSecond() - fileF.lastModified() / 1000) / SEC_IN_DAY;
                        if (ageInDays > filesRetensionInDays) {
                            fileF.delete();
                        }
                    }
                }
            }
		}
		if (sessionLogFilePath != null) {
		  System.setProperty("cs.sessionlogfile", sessionLogFilePath);
		}
		return sessionLogFilePath;
	}

	public static String getSessionLogFileDirectory() {
		return (new File(getSessionLogFilePath())).getParent();
	}

	public static boolean hasLogFile() {
		// True when cs.logoutput contains "file" anywhere, e.g. "file,console".
		String str = systemProperties.getProperty("cs.logoutput");
		if (str != null && str.contains("file"))
			return true;
		return false;
	}

	public static File createTempFile(String suffix) throws IOException {
		return createTempFile("tmp", suffix);
	}
	
	public static File createTempFileForModel(String tag, String suffix) throws IOException {
		return createTempFileForModel(tag, "tmp", suffix);
	}
	
	public static File createTempFile(String prefix, String suffix) throws IOException{
		// Five attempts in total; createTempFileWithRetry repairs a vanished temp folder between
		// attempts.
		return createTempFileWithRetry(null, prefix, suffix, 5);
	}
	
	public static File createTempFileForModel(String tag, String prefix, String suffix) throws IOException{
		// Unlike createTempFile, a null tag is rejected here, since a null tag would select the
		// shared temp folder.
		if (tag == null) {
			throw new IllegalArgumentException("Model tag must not be null.");
		}
		return createTempFileWithRetry(tag, prefix, suffix, 5);
	}
	
	public static File createNamedTempFile(String name) throws IOException {
		// Keeps the requested name: if it is taken in the base temp folder, the file goes into a
		// new random subfolder instead of being renamed.
		File file = new File(getTempDir(), name);
		if (file.exists()) {
			file = new File(getRndTmpDirPath(), name);
		}
		// The file is created empty and registered for deletion at JVM exit.
		file.createNewFile();
		file.deleteOnExit();
		return file;
	}
	
	public static File createNamedTempFileForModel(String tag, String name) throws IOException {
		String tempDirForModel = getTempDirForModel(tag);
		File file = new File(tempDirForModel, name);
		if (file.exists()) {
			// A clash inside the model folder is solved the same way, with a random subfolder of
			// the model folder.
			file = new File(createRandomTempDir(tempDirForModel), name);
		}
		file.createNewFile();
		file.deleteOnExit();
		return file;
	}
	
	public static String getTempFilePath(String ext) throws IOException {
	  return createTempFile(ext).getAbsolutePath();
	}

	public static String getTempFilePathForModel(String tag, String ext) throws IOException {
		return createTempFileForModel(tag, ext).getAbsolutePath();
	}
	
	public static String getNamedTempFilePath(String name) throws IOException {
		return createNamedTempFile(name).getAbsolutePath();
	}
	
	public static String getNamedTempFilePathForModel(String tag, String name) throws IOException {
		return createNamedTempFileForModel(tag, name).getAbsolutePath();
	}
	
	public static String getTempFilePath(String pre, String ext) throws IOException{
	  return createTempFile(pre, ext).getAbsolutePath();
	}

	public static String getTempFilePathForModel(String tag, String pre, String ext) throws IOException{
	  return createTempFileForModel(tag, pre, ext).getAbsolutePath();
	}

	private static File createTempFileWithRetry(String tag, String pre, String ext, int retryNr) throws IOException {
		File futureResultFile = null;
		// A null tag means the shared temp folder; a tag uses its model folder, created on first
		// use.
		File tmpDir = new File(tag != null ? getTempDirForModel(tag) : getTempDir());
		try {
			futureResultFile = File.createTempFile(pre, ext, tmpDir);
			futureResultFile.deleteOnExit();
		} catch (IOException exp) {
			CsPlugin.log(CsPlugin.LogLevel.DEBUG, 
					"Failed to create temp. file. tmpdir=" + tmpDir.getAbsolutePath() 
							+ ", pre=" + pre + ", ext=" + ext
							+ ", tmpdir exists=" + tmpDir.exists()
							+ ", os=" + os, exp);
			// On attempts 5 to 2 the base folder is checked and recreated if needed; on the last
			// attempt a vanished folder clears tempDir, otherwise the error is rethrown at once.
			if (retryNr > 1) {
				checkTempDir();
			} else if (!tmpDir.isDirectory()) {
			    // The temp dir may have been deleted and
				// must be recreated.
				synchronized (SystemUtil.class) {
					// Clearing tempDir under the class lock makes checkTempDir create a brand new
					// folder instead of recreating the old path.
					tempDir = null;
				}
				checkTempDir();
			} else {
				throw exp;
			}
			retryNr--;
			// Trace with 5: failures count down 4, 3, 2, 1, each followed by a retry; after the
			// fifth failure retryNr reaches 0 and the original exception is thrown.
			if (retryNr > 0) {
				futureResultFile = createTempFileWithRetry(tag, pre, ext, retryNr);
			} else {
				throw exp;
			}
		}
		return futureResultFile;
	}
	
	public static double totalMemory(){
		// Bytes converted to MB, e.g. 268435456 bytes give 256.0.
		return bytes2MB(Runtime.getRuntime().totalMemory());
	}

	public static double usedMemory(){
		// Free memory is subtracted from the heap currently reserved, not from the maximum heap.
		return totalMemory() - bytes2MB(Runtime.getRuntime().freeMemory());
	}

	public static long getInternalClientMemory() {
		// These getters read one slot each, indexes 0 to 4, of the native process info array, and
		// return 0 when it is unavailable.
		return getProcessInfoValue(0);
	}

	public static long getInternalClientMaxMemory() {
		return getProcessInfoValue(1);
	}

	public static long getVirtualMemory() {
		return getProcessInfoValue(2);
	}
	
	public static long getVirtualMaxMemory() {
		return getProcessInfoValue(3);
	}

	public static long getPhysicalMemory() {
		return getProcessInfoValue(4);
	}

	public static synchronized long[] getProcessInfo() {
	  try {
		// Catching Throwable also covers UnsatisfiedLinkError when the native library is not
		// loaded, which becomes a null result.
		return getProcessInfoNative();
	  } catch (Throwable e) {
		return null;
	  }
	}
	
	private static long getProcessInfoValue(int index) {
		long[] processInfo = getProcessInfo();
		if (processInfo == null) 
			return 0;
		return processInfo[index];
	}
	
	private static native long[] getProcessInfoNative();

	public static double bytes2MB(long memoryBytes) {
		// Divides by 1024 squared, 1048576.
		return memoryBytes / Math.pow(1024, 2);
	}

    /**
     * Integer ids returned by getCompiler; NONE stands for an unset or unrecognized cs.compiler.
     */
    public static class CompilerId {
      public static final int NONE = -1;
      public static final int ALT = 1;
      public static final int WINARM64_ALT = 2;
      public static final int VC141 = 3;
      public static final int GCC10 = 4;
      public static final int LLVM12NAG7 = 5;
      public static final int INTEL20GCC6 = 12;
      public static final int INTEL20XCODE11 = 14;
    }

	public static int getCompiler() {
	  String comStr = systemProperties.getProperty("cs.compiler");
	  if (comStr == null) {
	    return CompilerId.NONE;
	  }
	  // Exact, case-sensitive match on the property value; any other value also gives NONE.
	  switch (comStr) {
	  case "alt": return CompilerId.ALT;
	  case "vc141": return CompilerId.VC141;
	  case "gcc10": return CompilerId.GCC10;
	  case "llvm12nag7": return CompilerId.LLVM12NAG7;
    case "intel20gcc6": return CompilerId.INTEL20GCC6;
    case "intel20xcode11": return CompilerId.INTEL20XCODE11;
	  }
	  return CompilerId.NONE;
	}
	
	/**
	 * Returns the version of the meshrenumber algorithm that is used for elements in 3D domains.
	 * 
	 * Returns 0 if the jvm argument called 'cs.meshrenumberelemversion' has been set to '0',
	 * otherwise returns 1.
	 */
	public static int getMeshRenumberElemVersion() {
	  String versionStr = systemProperties.getProperty("cs.meshrenumberelemversion");
	  
	  if (versionStr == null) {
	    return 1;
	  }
	  // Only the exact text "0" selects version 0; "00" or " 0" give 1.
	  if (versionStr.equals("0")) {
	    return 0;
	  }
	  return 1;
	}
	
	public static String getIPVer(){
	  String ipver = systemProperties.getProperty("cs.ipv6");
	  // Any value of cs.ipv6, even "off" or empty, selects ipv6.
	  if(ipver == null){
	    return "ipv4";
	  }
	  else{
	    return "ipv6";
	  }
	}


	public static String getGraphicsMagickPath() {
		// Ends with a separator, e.g. <root>/ext/graphicsmagick/glnxa64/, so callers can append
		// file names directly.
		return getCsRoot() + File.separator + "ext" + File.separator + "graphicsmagick" + File.separator + SystemUtil.getArchName().toLowerCase(Locale.ENGLISH) + File.separator;
	}

	public static void setGraphicsMagickEnvVars() {
		String gmPath = getGraphicsMagickPath();
		// PATH is only changed on Windows; the three module path variables are set on every
		// platform.
		SystemUtil.prependPathEnvironment(gmPath);
		SystemUtil.setEnvironmentVariable("MAGICK_FILTER_MODULE_PATH", gmPath);
		SystemUtil.setEnvironmentVariable("MAGICK_CODER_MODULE_PATH", gmPath);
		SystemUtil.setEnvironmentVariable("MAGICK_CONFIGURE_PATH", gmPath);
	}
	
	public static String setLicenseFile() {
		String flLicFileOrig = getEnvironmentVariable("LMCOMSOL_LICENSE_FILE");
		// When the license environment variable is empty, a non-empty cs.c is used and made
		// absolute if it names an existing file; the value is copied to both the variable and
		// fl.license_file.
		if (flLicFileOrig ==null || flLicFileOrig.length()==0){//LMCOMSOL_LICENSE_FILE not defined
		  //check if cs.c has a value
		  String fileName = systemProperties.getProperty("cs.c");
		  if(fileName != null && fileName.length()>0){
		    File f = new File(fileName);
		    if(f.exists() && f.isFile()){
		      fileName = f.getAbsolutePath();
		    }
		    setEnvironmentVariable("LMCOMSOL_LICENSE_FILE", fileName);
		    System.setProperty("fl.license_file", fileName);
		  }
		}
		else{
			// check if fl.license_file is already set in the system properties
		    String oldFlLic = systemProperties.getProperty("fl.license_file");
		    // An existing fl.license_file property is left as is; only an unset or empty one takes
		    // the environment value.
		    if (oldFlLic ==null || oldFlLic.length()==0){// fl.license_file not set
		      System.setProperty("fl.license_file", flLicFileOrig);
		    }
		}
		
		String flLicFile = systemProperties.getProperty("fl.license_file");
		// Last resort: <root>/license/license.dat; the return value is whatever fl.license_file
		// holds afterwards.
		if (flLicFile == null || flLicFile.length()==0){
			String csRoot = getCsRoot();
			String flLicensePath = csRoot + File.separator + "license" + File.separator + "license.dat";
			System.setProperty("fl.license_file", flLicensePath);
			setEnvironmentVariable("LMCOMSOL_LICENSE_FILE", flLicensePath);
		}
		return systemProperties.getProperty("fl.license_file");
	}
		
	public static String getLibPath(String lib) {
		int arch = getArch();
		int compiler = getCompiler();
		String csRoot = getCsRoot();
        // Example: GLNXA64 and lib "foo" give <root>/lib/glnxa64/libfoo.so; WIN64 with the ALT
        // compiler gives <root>\lib\win64_alt\foo.dll; an unknown arch throws.
        switch (arch){
	        case MACARM64:
	          return csRoot
	          + "/lib/macarm64"
	          + "/lib" + lib + ".jnilib";	          
	        case GLNXARM64:
	          return csRoot
	            + "/lib/glnxarm64"
	            + "/lib" + lib + ".so";
			case GLNXA64:
				return csRoot
						+ "/lib/glnxa64"
						+ "/lib" + lib + ".so";
			case WIN64:
			  if(compiler == CompilerId.ALT){
	            return csRoot +
	                "\\lib\\win64_alt\\"
	                + lib + ".dll";
			  }
	          return csRoot +
	              "\\lib\\win64\\"
	              + lib + ".dll";
	        case WINARM64:
	          if(compiler == CompilerId.WINARM64_ALT){
	            return csRoot +
	                "\\lib\\winarm64_alt\\"
	                + lib + ".dll";
	          }
	          return csRoot +
	                 "\\lib\\winarm64\\"
	                 + lib + ".dll";
	        case MACI64:
	          return csRoot
	            + "/lib/maci64"
	            + "/lib" + lib + ".jnilib";
			default:
				throw new RuntimeException("Unknown arch type.");
		}
	}

	public static String getLibDir() {
		return getLibDir(getArch());
	}

	public static String getLibDir(int arch) {
		// Same folder layout as getLibPath without the file name; the _alt folders are chosen from
		// cs.compiler.
		int compiler = getCompiler();
		String csRoot = getCsRoot();
		switch (arch) {
		  	case MACARM64:
		  	  return new String(csRoot + "/lib/macarm64");
		    case GLNXARM64:
		      return new String(csRoot + "/lib/glnxarm64");
			case GLNXA64:
				return new String(csRoot + "/lib/glnxa64");
			case WIN64:
			  if(compiler == CompilerId.ALT){
			    return new String(csRoot + "\\lib\\win64_alt");
			  }
				return new String(csRoot + "\\lib\\win64");
			case WINARM64:
			  if(compiler == CompilerId.WINARM64_ALT){
			    return new String(csRoot + "\\lib\\winarm64_alt");
			  }
			  return new String(csRoot + "\\lib\\winarm64");
			case MACI64:
	          return new String(csRoot + "/lib/maci64");
			default:
				throw new RuntimeException("Unknown arch type.");
		}
	}
	
    public static String getLaunchDir() {
        String sep = File.separator;
        // E.g. <root>/bin/glnxa64, using this process's separator.
        return getCsRoot() + sep + "bin" + sep
                + getArchName().toLowerCase(Locale.ENGLISH);
    }

    public static String getClientLaunchDir() {
        String sep = getClientFileSeparator();
        // Uses the client root and separator but the architecture of this process, which may
        // differ from the client's.
        return getClientRoot() + sep + "bin" + sep
                + getArchName().toLowerCase(Locale.ENGLISH);
    }

  	public static String getTestLibDir() {
		int arch = getArch();
		int compiler = getCompiler();
		String csRoot = getCsRoot();
		// Mirrors getLibDir under <root>/test/lib.
		switch (arch) {
		  	case MACARM64:
	          return new String(csRoot + "/test/lib/macarm64");
			case GLNXA64:
			  return new String(csRoot + "/test/lib/glnxa64");
		   	case GLNXARM64:
		   	  return new String(csRoot + "/test/lib/glnxarm64");
			case WIN64:
			if(compiler == CompilerId.ALT){
				return new String(csRoot + "\\test\\lib\\win64_alt");
			} else {
				return new String(csRoot + "\\test\\lib\\win64");
			}
			case WINARM64:
			  if(compiler == CompilerId.WINARM64_ALT){
				return new String(csRoot + "\\test\\lib\\winarm64_alt");
			  } else {
			    return new String(csRoot + "\\test\\lib\\winarm64");
			  }
			case MACI64:
	          return new String(csRoot + "/test/lib/maci64");
			default:
				throw new RuntimeException("Unknown arch type.");
		}
	}

	public static String getPathName(Map<String,String> env) {
		switch (getArch()) {
			case MACI64:
			case MACARM64:
				return "DYLD_LIBRARY_PATH";
			case GLNXA64:
			case GLNXARM64:
				return "LD_LIBRARY_PATH";	
			case WIN64:
			case WINARM64:{
				// On Windows the existing key is returned in whatever case the map uses, e.g.
				// "PATH", so callers update that entry instead of adding a second one; "Path" is
				// used when none exists.
				for (String key : env.keySet()) {
					if ("path".equals(key.toLowerCase(Locale.ENGLISH)))
						return key;
				}
				return "Path";
			}
			default:
				throw new RuntimeException("Internal_error_CAD_import");
		}
	}
	
	
	public static String getCsRoot() {
		// Precedence: cs.root, fl.root, then osgi.install.area; discoverCsRoot is the last resort
		// and may throw.
		String csRoot = systemProperties.getProperty("cs.root"); 
		if (csRoot != null) {
			return csRoot;
		}
		String flRoot = systemProperties.getProperty("fl.root"); 
		if (flRoot != null) {
			return flRoot;
		}
		
		String root = null;
		String loc = systemProperties.getProperty("osgi.install.area");
		if (loc == null) 
			return discoverCsRoot();
		
		// Example: "file:/opt/app/server/" becomes "/opt/app/server/", which names a folder called
		// server, so the root is its parent "/opt/app".
		if (loc.startsWith("file:/")) { // Might be on Windows or GNU/Linux.
			loc = loc.substring(6);
		}
		root = File.separator + loc.replace('/', File.separatorChar);
		File f = new File(root);
		if (f.isDirectory()) {
			if ("server".equals(f.getName()) && f.getParentFile() != null)
				f = f.getParentFile();
			root = f.getAbsolutePath();
			// The found root is cached in cs.root so later calls return at the first check.
			System.setProperty("cs.root", root);
			return root;
		}
		return discoverCsRoot();
	}

	public static void registerWorkspaceAndRecoveryClearHook(final Runnable run) {
		// With unique workspaces, the instance and configuration folders are resolved now, which
		// removes their markers and registers them for exit deletion; the hook later runs the
		// callback and then cleans marked folders.
		if ("on".equals(System.getProperty("cs.uniqueworkspace", "off"))) {
			final File instanceAreaDir = instanceAreaDir();
			final File configAreaDir = configurationAreaDir();
			Thread thread = new Thread() {
				public void run() {
					// Each step swallows its own errors so a failing callback does not stop the
					// cleanup; in the branch below, a callback exception ends the hook.
					try {
						run.run();
					} catch (Throwable t) {}
					try {
						cleanupMarkedDirs(instanceAreaDir);
					} catch (Throwable t) {}
					cleanupMarkedDirs(configAreaDir);
				}
			};
			Runtime.getRuntime().addShutdownHook(thread);
		} else {
			Thread thread = new Thread() {
				public void run() {
					run.run();
				}
			};
			Runtime.getRuntime().addShutdownHook(thread);
		}
	}
	
	public static void clearInstanceAndConfigurationFiles() {
		// Same cleanup as the shutdown hook but on demand, and only when cs.uniqueworkspace is on;
		// all errors are ignored.
		if ("on".equals(System.getProperty("cs.uniqueworkspace", "off"))) {
			try {
				cleanupMarkedDirs(instanceAreaDir());
			} catch (Throwable t) {}
			try {
				cleanupMarkedDirs(configurationAreaDir());
			} catch (Throwable t) {}
		}
	}
	
	
	private static File instanceAreaDir() {
		File rtn = null;
		// The OSGi instance area URL is turned into a path the same way getCsRoot does it, e.g.
		// "file:/home/u/ws" becomes "/home/u/ws".
		String loc = systemProperties.getProperty("osgi.instance.area");
		if (loc != null) {
			if (loc.startsWith("file:/")) { // Might be on Windows or GNU/Linux.
				loc = loc.substring(6);
			}
			String root = File.separator + loc.replace('/', File.separatorChar);
			rtn = new File(root);
			// Removing the marker shows the area is in use, so cleanup run by another process
			// leaves it alone.
			removeMarkerFile(rtn);
			rtn.deleteOnExit();
		}
		return rtn;
	}
	
	
	private static File configurationAreaDir() {
		File rtn = null;
		String loc = systemProperties.getProperty("osgi.configuration.area");
		if (loc != null) {
			if (loc.startsWith("file:/")) { // Might be on Windows or GNU/Linux.
				loc = loc.substring(6);
			}
			String root = File.separator + loc.replace('/', File.separatorChar);
			rtn = new File(root);
			removeMarkerFile(rtn);
			rtn.deleteOnExit();
		}
		return rtn;
	}
	
	
	private static void cleanupMarkedDirs(File currentDir) {
		if (currentDir != null) {
			// Marking this folder first means it is deleted along with every marked sibling; a
			// sibling that survives deletion is marked again so a later run retries it.
			createMarkerFile(currentDir);
			File file = currentDir.getParentFile();
			File[] list = file.listFiles();
			if (list != null) {
				for (File dir : list) {
					if (dir.isDirectory()) {
						File[] markers = dir.listFiles(new FileFilter() {
							@Override
							public boolean accept(File f) {
								if (markerFileName.equals(f.getName())) {
									return true;
								}
								return false;
							}
						});
						if (markers != null && markers.length > 0) {
							deleteDirectory(dir, true);
							if (dir.exists()) {
								createMarkerFile(dir);
							}
						}
					}
				}
			}
		}
	}
	
	
	private static void createMarkerFile(File dir) {
		// All errors are swallowed: a missing marker only means the folder is not cleaned up
		// later.
		try {
			if (dir.exists()) {
				File f = new File(dir, markerFileName);
				try {
					f.createNewFile();
				} catch (IOException e) {}
			}
		} catch (SecurityException e) {}
	}
	
	
	private static void removeMarkerFile(File dir) {
		try {
			if (dir.exists()) {
				File f = new File(dir, markerFileName);
				f.delete();
			}
		} catch (SecurityException e) {}
	}
	
	
	public static void setClientRoot(String croot) {
		// Uses the client separator, so setClientPlatform should be called first for a client on
		// another OS.
		clientRoot = standardizeClientPath(croot); 
	}
	
	
	public static String getClientRoot() {
		if (clientRoot == null) {
			// Until setClientRoot is called, the client root is the local install root, cached on
			// first use.
			clientRoot = getCsRoot();
		}
		return clientRoot;
	}
	
	public static String getClientTApplicationsRoot() {
		// Default is <client test data root>/test/tapplications; either value is normalized with
		// the client separator.
		return standardizeClientPath(systemProperties.getProperty("cs.tapplicationsroot",
		        getClientTestDataRoot() + getClientFileSeparator() + "test" + getClientFileSeparator() + "tapplications"));
	}
	
	public static String getLibraryRootFromProp(final String contentType) {
		// Returns normalized path.
		return standardizeClientPath(systemProperties.getProperty("cs.client." + contentType + "root"));	
	}

	public static String getLibraryRoot(String contentType) {
		// Precedence: cs.client.<type>root, then cs.tapplicationsroot for applications, then
		// cs.<type>root, then the test data root when enabled, then <client root>/<type>; e.g.
		// "parts" with nothing set gives <client root>/parts.
		String croot = getLibraryRootFromProp(contentType);
		if (croot != null && croot.length() > 0) {
			return croot;
		}
		if ("applications".equals(contentType))
			croot = systemProperties.getProperty("cs.tapplicationsroot");
		if (croot == null) {
		  croot = systemProperties.getProperty("cs.".concat(contentType).concat("root"));
		}
		// The test data fallback applies only when cs.tusetestdatalibraryroots is anything but
		// "false" and cs.testdata.root is set.
		if (croot == null && !systemProperties.getProperty("cs.tusetestdatalibraryroots", "false").equalsIgnoreCase("false") && getTestDataRootProp() != null) {
			croot = getClientTestDataRoot() + getClientFileSeparator() + contentType;
		}
		// A blank value counts as unset, so the client root default is used instead of an empty
		// path.
		if (croot != null && croot.trim().isEmpty()) { // Treat empty string as no value.
			croot = null;						
		}
		if (croot != null) {
			return standardizeClientPath(croot);
		}
		return standardizeClientPath(getClientRoot() + getClientFileSeparator() + contentType);
	}

	/**
	 * Remove the client library root definition from the system properties.
	 * @param contentType "models", "parts" etc
	 */
	public static void clearLibraryRoot(String contentType) {
		String key = "cs.client." + contentType + "root";
		if (systemProperties.getProperty(key) != null) {
			System.clearProperty(key);
		}
	}

	public static String getHelpSettingsRoot() {
		String helpSettingsRoot;
		// Platform.current throws on an unrecognized OS; every platform but Windows ends with the
		// settings folder.
		switch (Platform.current()) {
		case WINDOWS:
			helpSettingsRoot = System.getProperty("cs.helpsettingsroot");
			if (helpSettingsRoot != null) {
				// Both Windows choices end in the version folder name, e.g.
				// <helpsettingsroot>\v63.
				return standardizePath(String.join(File.separator, helpSettingsRoot, CURRENT_VERSION_DIRECTORY_NAME));
			}		
			helpSettingsRoot = System.getenv("LOCALAPPDATA");
			if (helpSettingsRoot != null) {
				return standardizePath(String.join(File.separator, helpSettingsRoot, "ZENTARIA", "Help", CURRENT_VERSION_DIRECTORY_NAME));
			}
			break;
		default:
			break;
		}
		return getSettingsDirName();
	}
	
	public static String getDocRoot() {
		return getLibraryRoot("doc");
	}

	public static String getApplicationsRoot() {
		return getLibraryRoot("applications");
	}

	public static String getPartsRoot() {
		return getLibraryRoot("parts");
	}
	
	public static String getAddinsRoot() {
	    return getLibraryRoot("addins");
	}

	public static String getTestApplicationsRoot(String appType) {
		String clientFileSep = getClientFileSeparator();
		String app = appType.toLowerCase(Locale.ENGLISH);
		// Example: appType "Foo" gives foo/foo/test/tapplications, joined with the client
		// separator.
		String relApps = app + clientFileSep + app + clientFileSep + "test" + clientFileSep + "tapplications";
		if (isWindows()) {
			String[] uncHosts = new String[] { "share1.example", "share1.corp.example",
					"203.0.113.18", "share2.example", "share2.corp.example", "203.0.113.57",
					"share3.example", "share3.corp.example"};
			String userName = systemProperties.getProperty("user.name");
			// Windows probes a fixed list of network shares under the current user's name and
			// returns the first existing folder, or "" when none exists.
			for (String uncHost : uncHosts) {
				String dir = "\\\\" + uncHost + "\\" + userName + "\\hub\\versions\\" + relApps;
				if ((new File(dir)).isDirectory()) {
				    return dir;
				}
			}
			return "";
		} else if (isMacOSX) {
			String dir = standardizePath("/versions/" + relApps);
			if ((new File(dir)).isDirectory()) {
				return dir;
			}
			String altDir = standardizePath("/version_archive/" + relApps);
			if ((new File(altDir)).isDirectory()) {
				return altDir;
			}
		} else {
			String dir = standardizePath("/versions/" + relApps);
			if ((new File(dir)).isDirectory()) {
				return dir;
			}
		}
		return "";
	}
	
	public static boolean reindexLibraries() {
		String reindex = systemProperties.getProperty("cs.library.reindex", "false");
		if (reindex.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	public static String getLibraryUpdateVersion(String defValue) {
		return systemProperties.getProperty("cs.libraryupdate.version", defValue);
	}

	public static String getCustomLibraryUpdateServerURL() {
	  // cs.libraryupdate.updateurl wins; cs.modelupdateurl is the fallback, and null when both are
	  // unset.
	  return systemProperties.getProperty("cs.libraryupdate.updateurl",
	      systemProperties.getProperty("cs.modelupdateurl"));
	}

	public static String getCustomLibraryUpdateDownloadURL() {
		return systemProperties.getProperty("cs.libraryupdate.downloadurl");
	}
	
	public static String getLibraryUpdateTimeoutInSeconds() {
		// Returned as text, not parsed; "15" is the default.
		return systemProperties.getProperty("cs.modelupdatetimeout", "15");
	}
	
	public static boolean isLibraryUpdateLocalDownload() {
		return systemProperties.getProperty("cs.libraryupdate.localdownload", "false").equalsIgnoreCase("true");
	}

	public static String getSolrHost() {
		// For online docs the search host is always the doc host; cs.solrhost only applies to
		// local docs.
		return isOnlineDoc() ? getDocHost() : systemProperties.getProperty("cs.solrhost", getDocHost());
	}

	public static boolean isOnlineDoc() {	 
		return systemProperties.getProperty("cs.docsource", "local").equalsIgnoreCase("online");
	}

	public static boolean isDocProxy() {
		// Without cs.docproxy, proxying is on exactly when the doc host is the public online host.
		return systemProperties
				.getProperty("cs.docproxy", String.valueOf(isOnlineDocHost()))
				.equalsIgnoreCase("true");
	}

	private static boolean isOnlineDocHost() {
		return ZENTARIA_ONLINE_DOC_HOST.equals(getDocHost());
	}

	public static String getDocHost() {
		if (isOnlineDoc()) {
			// Online mode uses cs.dochostonline or the public host; local mode uses cs.dochost or
			// "localhost".
			return systemProperties.getProperty("cs.dochostonline",
					ZENTARIA_ONLINE_DOC_HOST);
		}
		return systemProperties.getProperty("cs.dochost", "localhost");
	}
	
	public static boolean isValidHostname(String hostname) {
        // Limits: at most 253 characters in total and 63 per label; a null name is not handled.
        if (hostname.length() == 0 || hostname.length() > 253) {
            return false;
        }
        
        // The -1 limit keeps empty labels, so "a..b" and "a.b." fail instead of being silently
        // accepted.
        for (String label : hostname.split("\\.", -1)) {
            if (!SystemUtil.hostnamePattern.matcher(label).matches() || label.length() > 63) {
                return false;
        	}
        }
    	return true;
    }
	
	public static String getDocScheme() {		
		// Without cs.docscheme, https is used only for the public online host.
		return systemProperties.getProperty("cs.docscheme", isOnlineDocHost() ? "https" : "http");
	}

	public static String getDocPort() {
	    // For https the default port is "", meaning none; for http it is 8090, or 8390 for the doc
	    // application; anything that is not all digits becomes "".
	    String port = "https".equals(getDocScheme()) ?
	            systemProperties.getProperty("cs.docportsecure", "") : 
	                systemProperties.getProperty("cs.docport", String.valueOf(getDefaultUnsecureDocPort()));
	    return digitsPattern.matcher(port).matches() ? port : ""; 
	}

	 public static int getDefaultUnsecureDocPort() {
	        return SystemUtil.isDocApplication() ? defaultDocAppPort : defaultUnsecureDocPort;
	    }

	public static boolean enableHelpSearch() {
		String propertyValue = systemProperties.getProperty("cs.docsearch", "on");
		return !propertyValue.equalsIgnoreCase("off");
	}

	public static String getSolrPort() {
		String port = systemProperties.getProperty("cs.solrport");
		// Unset or non-numeric values fall back to 8693; an empty string passes the digit check
		// and is returned as is.
		return (port != null && digitsPattern.matcher(port).matches()) ? port : String.valueOf(getDefaultSolrPort());
	}
	
	public static int getDefaultSolrPort() {
		return defaultSolrPort;
	}

	/**
	 * Return the doc topic to open initially. The property is
	 * cleared after it has been read.
	 * @return a help window ID
	 */
	public static String getInitialDocTopic() {
		String topic = systemProperties.getProperty("cs.doctopic");
		if (topic != null) {
			// Clearing the live property makes the topic one-shot; if the captured property view
			// is a snapshot, this method's own read may still see it.
			System.clearProperty("cs.doctopic");
		}
		return topic;
	}

	public static void setModelResourcesPlugInPath(String path) {
		modelResourcesPlugInPath = path;
	}

	public static String getModelResourcesPlugInPath() {
		return modelResourcesPlugInPath;
	}

	private static String discoverCsRoot() {
		File f = null;
		try {
			// First try: the jar or folder this class was loaded from; only a jar file is
			// accepted, not a class folder.
			URL url =
				com.zentaria.systemutils.SystemUtil.class.getProtectionDomain().getCodeSource().getLocation();
			 f = new File(url.toURI());
		} catch (Throwable t) {}
		
		if (f == null || !f.isFile()) 
		{
			String sep = File.separator;
			String cp = systemProperties.getProperty("java.class.path");
			String ps = File.pathSeparator;
			// Maps jar file name to its folder, e.g. "/opt/app/plugins/x.jar" to "x.jar" ->
			// "/opt/app/plugins"; a later classpath entry with the same jar name overwrites an
			// earlier one.
			HashMap<String,String> paths = new HashMap<String,String>(200);
			StringTokenizer tok = new StringTokenizer(cp, ps);
			while (tok.hasMoreTokens()) {
				String path = tok.nextToken();
				if (path != null && path.indexOf(".jar") > -1 && path.indexOf(sep) > -1) {
					int index = path.lastIndexOf(sep);
					paths.put(path.substring(index+1, path.length()), path.substring(0, index));
				}
			}
			
			String sysutilsPath = paths.get("com.zentaria.systemutils_1.0.0.jar");
			if (sysutilsPath != null) 
				f = new File(sysutilsPath + File.separator + "com.zentaria.systemutils_1.0.0.jar");
			
			if (f == null || !f.isFile()) 
			{
				// Fallback: look for the utilities jar next to any classpath jar whose name
				// mentions org.eclipse or the product's package; HashMap order decides which
				// folder is tried first.
				for (Map.Entry<String, String> e : paths.entrySet()) {
					if (e.getKey().contains("org.eclipse") || e.getKey().contains("com.zentaria")) {
						String first = e.getValue();
						f = new File(first + File.separator + "com.zentaria.systemutils_1.0.0.jar");
						if (f.isFile()) {
							break;
						}
					}
				}
			}
		}

		if (f != null && f.isFile()) {
			// the jar file is in plugins/ directory 
			File parentDir = f.getParentFile(); // plugins/ directory
			if (parentDir != null) {
				File parent = parentDir.getParentFile();
				if (parent != null) {
					if ("server".equals(parent.getName()) && parent.getParentFile() != null)
						parent = parent.getParentFile();
					String csRoot = parent.getAbsolutePath();
					System.setProperty("cs.root", csRoot);
					return csRoot;
				}
			}
		}
		// Reached when no source gave a jar file; getCsRoot passes the error to its caller.
		throw new RuntimeException("Not possible to determine the installation path 'cs.root'.");
	}
	
	/**
	 * Return the location of the test data root, to be used as base path in tests.
	 */
	public static String getTestDataRoot() {
		// Defaults to the install root when cs.testdata.root is unset.
		return systemProperties.getProperty("cs.testdata.root", getCsRoot());
	}
	
	/**
     * Return the location of the test data root from a client perspective,
     * falling back to the client root.
     */
    public static String getClientTestDataRoot() {
        // Like getTestDataRoot but falls back to the client root, which may be set by the client.
        return systemProperties.getProperty("cs.testdata.root", getClientRoot());
    }
	
	/**
	 * Return the set value of the test data root, to be used as base path in tests.
	 * May return null.
	 */
	public static String getTestDataRootProp() {
		return systemProperties.getProperty("cs.testdata.root");
	}
	
	/**
	 * Return the location of the java root, to be used as base path 
	 * in tests where we need to have access to the java installation.
	 */
	public static String getJavaRoot() {
		// Candidate is a sibling folder named java next to the install root, e.g. /opt/app gives
		// /opt/java; cs.javaroot overrides it.
		String cand = new File(getCsRoot()).getParent() + File.separator + "java";
		return getTJavaRoot(cand);
	}
	
	/**
	 * Return the set value of the java root, to be used as base path in tests.
	 * May return null.
	 */
	public static String getTJavaRoot() {
		return getTJavaRoot(null);
	}
	
  public static String getTJavaRoot(final String def) {
		String javaRoot = systemProperties.getProperty("cs.javaroot");
		if (javaRoot == null) {
			return def;
		}
		return javaRoot;
	}

	// Gets java specification version, for example "1.6".
	private static String javaSpecVersion() {
	  return systemProperties.getProperty("java.specification.version");
	}

    private static String javaVersion() {
      return systemProperties.getProperty("java.version");
    }

    // Checks the runtime Java version is earlier
    // than the given version. If the given
    // version string cannot be parsed an
    // IllegalArgumentException is thrown.
    public static boolean isJavaVersionEarlierThan(String version) {
        // Both versions go through parseJavaVersion, so a version string it rejects raises
        // IllegalArgumentException here.
        final long runtimeVersion = parseJavaVersion(javaVersion());
        final long cmpVersion = parseJavaVersion(version);
        return runtimeVersion < cmpVersion ? true : false;
    }

    // Checks the runtime Java version is equal to
    // the given version. If the given
    // version string cannot be parsed an
    // IllegalArgumentException is thrown.
    public static boolean isJavaVersionSame(String version) {
        final long runtimeVersion = parseJavaVersion(javaVersion());
        final long cmpVersion = parseJavaVersion(version);
        return runtimeVersion == cmpVersion ? true : false;
    }

    // Checks the runtime Java version is later than
    // the given version. If the given
    // version string cannot be parsed an
    // IllegalArgumentException is thrown.
    public static boolean isJavaVersionLaterThan(String version) {
        final long runtimeVersion = parseJavaVersion(javaVersion());
        final long cmpVersion = parseJavaVersion(version);
        return runtimeVersion > cmpVersion ? true : false;
    }

    /**
     * @param version A Java version string of the form 1.M.N_P.
     * @return A comparable Java version number, -1 if a number cannot be parsed.
     */
    private static long parseJavaVersion(String version) {
        long ret = 0;
        // Needs exactly three dot-separated parts whose middle part is a single digit, e.g.
        // "1.8.0_292"; the first part is checked for nothing and not read.
        String[] elem = version.split("\\.");
        if (elem.length != 3 || !elem[1].matches("\\d") ||
            !elem[1].matches("\\d+") || !elem[2].matches("\\d+[_\\d+]*")) {
            throw new IllegalArgumentException(
                "The version string must be of the form 1.M" +
                ".N_P where M, N, and P are nonnegative integers.");
        }
        try {
            String[] patchAndUpdate = elem[2].split("_");
            // Example: "1.8.0_292" gives 8*100000000 + 100000*(0+1) + 292 = 800100292; without
            // "_P" the update adds 0.
            ret = 100000000*Integer.parseInt(elem[1])
                + 100000*(Integer.parseInt(patchAndUpdate[0]) + 1)
                  + (patchAndUpdate.length > 1 ? Integer.parseInt(patchAndUpdate[1]) : 0);
        }
        catch (NumberFormatException exptn) {
          // A part that does not fit in an int, such as a very long digit run, gives -1 instead of
          // throwing.
          ret = -1;
        }
        return ret;
    }

    public static String getApiPluginsDir() {
        String pluginsPath = getCsRoot() + File.separator + "apiplugins";
        // Prefers <root>/apiplugins and falls back to <root>/plugins when it is missing, without
        // checking the fallback exists.
        if (!(new File(pluginsPath).exists())) {
            pluginsPath = getCsRoot() + File.separator + "plugins";
            }
        return pluginsPath;
    }

	public static String getPluginsDir(){
	  // Order: web plugins for the widget proxy mode, server plugins for service or application
	  // server, then whichever of client or server plugins exists, and client plugins as the final
	  // default.
	  if(isRWT()) {
	    return getCsRoot() + File.separator + "web" + File.separator + "plugins";
	  }
		String pluginsPathServer = getCsRoot() + File.separator + "server" + File.separator + "plugins";
		String pluginsPathClient = getCsRoot() + File.separator + "plugins";
		if (isService() || isApplicationServer()) {
			return pluginsPathServer;
		} else if(new File(pluginsPathClient).exists()){
			return pluginsPathClient;
		}
		else if (new File(pluginsPathServer).exists()){
			return pluginsPathServer;
		}
		return pluginsPathClient;
	}

  public static String getDefaultLocalDatabasesDirRoot() {
    String folder;
    // Platform.current throws on an unrecognized OS; on Windows the base comes from the native
    // local app data lookup.
    switch (Platform.current()) {
      case MACOSX:
        folder = String.join(File.separator, getUserHome(), "Library", "Application Support", "ZENTARIA", "ModelManager", "Databases");
        break;
      case WINDOWS:
        folder = String.join(File.separator, getLocalAppData(), "ZENTARIA", "ModelManager", "Databases");
        break;
      default:
        folder = String.join(File.separator, getUserHome(), ".comsolmodelmanagerdata", "databases");
        break;
    }
    return folder;
  }

  public static String getDefaultManagedServerDatabasesDirRoot() {
    String folder;
    switch (Platform.current()) {
      case MACOSX:
        folder = String.join(File.separator, getUserHome(), "Library", "Application Support", "ZENTARIA", "ModelManager", "ManagedDatabases");
        break;
      case WINDOWS:
        folder = String.join(File.separator, getLocalAppData(), "ZENTARIA", "ModelManager", "ManagedDatabases");
        break;
      default:
        folder = String.join(File.separator, getUserHome(), ".comsolmodelmanagerdata", "manageddatabases");
        break;
    }
    return folder;
  }

	/**
	 * Returns the path to the users home directory. Note: this is NOT
	 * necessarily the same as the location of the user settings.
	 * @see #getSettingsDirName()
	 * @see #getNonCustomSettingsDirectoryFileName()
	 * @see #getInstallDefaultPrefsFile()
	 */
	public static String getUserHome() {
		// Windows only: first the native profile folder lookup, then USERPROFILE, each accepted
		// only if it is an existing folder; Throwable is caught so a missing native library just
		// moves on.
		if (userHomeDir == null && isWindows()) { // Windows.
			try {
				String userHome = getProfilesDir();
				if (userHome != null && userHome.length() > 0) {
					File candidateUserHomeDir = new File(userHome);
					if (candidateUserHomeDir.isDirectory())
						userHomeDir = candidateUserHomeDir.getAbsolutePath();
				}
			} catch (Throwable t) {
				// OK.
			}
			if (userHomeDir == null) {
				try {
					String userProfilesEnv = System.getenv("USERPROFILE");
					if (userProfilesEnv != null && userProfilesEnv.length() > 0) {
						File candidateUserHomeDir = new File(userProfilesEnv);
						if (candidateUserHomeDir.isDirectory())
							userHomeDir = candidateUserHomeDir.getAbsolutePath();
					}
				} catch (Throwable t) {
					// OK.					
				}
			}
		}
		if (userHomeDir == null) { // Linux or Mac.
		  // Reached on other systems or when both Windows lookups failed; the result is cached for
		  // every later call.
		  userHomeDir = systemProperties.getProperty("user.home");
		}
		return userHomeDir;
	}

	private static String settingsBaseDir() {
		String fileSep = systemProperties.getProperty("file.separator");
		String result;
		// macOS uses ~/Library/Preferences/<vendor folder>; other systems use a hidden folder
		// directly in the home directory.
		if (isMacOSX)
			result = new StringBuilder(getUserHome())
			  .append(fileSep)
			  .append("Library")
			  .append(fileSep)
			  .append("Preferences")
			  .append(fileSep)
			  .append("ZENTARIA")
			  .toString();
		else
			result = new StringBuilder(getUserHome())
			  .append(fileSep)
			  .append(".zentaria")
			  .toString();
		return result;
	}
	
	/**
	 * Return the directory where user settings are saved.
	 */
	public static String getSettingsDirName() {
		// Computed once; later changes to cs.prefsdir, fl.prefsdir or the process mode are not
		// seen.
		if (settingsDirName != null)
			return settingsDirName;
		// cs.prefsdir wins over fl.prefsdir; either marks the settings folder as custom.
		String customDirName = systemProperties.getProperty("cs.prefsdir", systemProperties.getProperty("fl.prefsdir"));
		if (customDirName != null)
			customSettingsDirUsed = true;
		final SettingsDirectoryType dirType = settingsDirectoryType();
		settingsDirName = getSettingsDirName(dirType, customDirName);
		return settingsDirName;
	}
	
	/**
	 * Returns the expected directory where user settings are saved for the given parameters. 
	 * If customDirName is not given, the settings directory is decided by the type.
	 * 
	 * @param dirType
	 * @param customDirName may be null for non-custom settings dir
	 * @return the standardized settings directory path
	 */
	public static String getSettingsDirName(final SettingsDirectoryType dirType, final String customDirName) {
		String dirName;
		// A custom folder is used as given apart from normalization; otherwise e.g. DEFAULT on
		// Linux gives <home>/.<vendor>/v63.
		if (customDirName != null) {
			dirName = customDirName;
		} else {
			String settingsDirFileName = getNonCustomSettingsDirectoryFileName(dirType);
			File base = new File(settingsBaseDir());
			dirName = new File(base, settingsDirFileName).getAbsolutePath();
		}
		return standardizePath(dirName);
	}

	/**
	 * Returns the name of the last element in the directory name where user settings are saved.
	 */
	public static String getSettingsDirectoryFileName() {
		// Recomputed on every call rather than taken from the cached settings folder, so it
		// reflects the current properties.
		String customDirName = systemProperties.getProperty("cs.prefsdir", systemProperties.getProperty("fl.prefsdir"));
		String directoryName;
		if (customDirName != null) {
			directoryName = new File(customDirName).getName();
		} else {
			directoryName = getNonCustomSettingsDirectoryFileName();
		}
		return directoryName;
	}
	
	public static String getNonCustomSettingsDirectoryFileName() {
		return getNonCustomSettingsDirectoryFileName(settingsDirectoryType());
	}
	
	private static SettingsDirectoryType settingsDirectoryType() {
		// Precedence: service or application server, then installer, then runtime mode, then
		// DEFAULT.
		if (isService() || isApplicationServer())
			return SettingsDirectoryType.SERVER;
		else if (systemProperties.getProperty("cs.install") != null)
			return SettingsDirectoryType.INSTALLER;
		else if (isRuntimeMode())
			return SettingsDirectoryType.RUNTIME;
		else
			return SettingsDirectoryType.DEFAULT;
	}

	public static String getNonCustomSettingsDirectoryFileName(final SettingsDirectoryType dirType) {
		return getNonCustomSettingsDirectoryFileName(dirType, CURRENT_VERSION_DIRECTORY_NAME);
	}

	public static String getNonCustomSettingsDirectoryFileName(
			final SettingsDirectoryType dirType, final String base) {
		// Example: SERVER with base "v63" gives "v63server"; DEFAULT gives the base unchanged.
		switch (dirType) {
			case DEFAULT:
				return base;
			case SERVER:
				return base + "server";
			case INSTALLER:
				return base + "installer";
			case RUNTIME:
				return base + "runtime";
			case MODELMANAGERSERVER:
				return base + "modelmanagerserver";
		}
		throw new IllegalStateException("Unknown settings directory type: " + dirType);
	}
	
	public static boolean hasCustomSettingsDir() {
		return customSettingsDirUsed;
	}
	
	public static File getColorTablesDir() {
	    return AccessController.doPrivileged(new PrivilegedAction<File>() {
            public File ensureDir() {
                // mkdir creates only this last level, so if the settings folder itself is missing
                // nothing is created and the File is still returned.
                File dir = new File(getSettingsDirName(), "colortables");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                return dir;
            }

            @Override
            public File run() {
              return ensureDir();
            }
        });
	}
	
	public static File getColorsDir() {
	    return AccessController.doPrivileged(new PrivilegedAction<File>() {
            public File ensureDir() {
                // Same as getColorTablesDir but for the colors subfolder.
                File dir = new File(getSettingsDirName(), "colors");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                return dir;
            }
            
            @Override
            public File run() {
              return ensureDir();
            }
        });
	}

	public static boolean isApplicationClient() {
		return false;
	}

    public static String getInstallDefaultPrefsFileName() {
        return "zentaria.prefs";
    }

	public static File getInstallDefaultPrefsFile() {
		return new File(getCsRoot(), getInstallDefaultPrefsFileName());
	}
	
    public static String getInstallSecurityPrefsFileName() {
        return "security.prefs";
    }

    public static String getInstallLoginPropertiesPath() {
        String sep = File.separator;
        return getInstallSecurityPrefsRoot() + sep + "bin" + sep
                + "tomcat" + sep + "conf" + sep + "login.properties";
    }
	
	public static String getInstallSecurityPrefsRoot() {
		String key = "ZENTARIA63";
		String root = getCsRoot();
		// The registry is only consulted on Windows installs that are not thin clients, tests or
		// runtime mode; everywhere else the install root is returned.
		if (!isWindows || isThinClient() || isRunningTest() || isRuntimeMode()) {
			return root;
		}

    // Registry lookup on Windows only.
		String regKey = key;
		// Server processes look under a separate key name with a "Server" suffix; a missing or
		// empty registry value falls back to the install root.
		if (isService() || isApplicationServer())
			regKey += "Server";
		String keyValue = getRegKey("HKLM", "SOFTWARE\\Comsol\\" + regKey,
				"COMSOLROOT", true);
		if (keyValue != null && keyValue.length() > 0)
			return keyValue;
		return root;
	}
	
	public static boolean allowSecurityChanges() {
		return systemProperties.getProperty("cs.allowsecuritychanges", "off").equals("on");
	}

	public static String getHostName() {
		if (hostName == null) {
			hostName = "unknown";
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException exception) {
				// Use default.
			}
		}
		return hostName;
	}

	public static String getCanonicalHostName() {
	  if (canonicalHostName == null) {
	    // The plain host name is the default, and any lookup exception keeps it.
	    canonicalHostName = getHostName(); // Use as default.
	    try {
	        canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
	    } catch (Exception exception) {
	      // Use default.
	    }
	  }
	  return canonicalHostName;
	}
	
	public static String getHostAddress() {
		if (hostAddress == null) {
			hostAddress = "unknown";
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException exception) {
				// Use default.
			}
		}
		return hostAddress;
	}
	
	public static String getHostAdressExternal() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCanonicalHostName());
		
		// Sorted as strings, so the order is lexicographic, not numeric; entries equal to
		// "unknown" or containing the loopback address are skipped.
		String[] hostAdresses = getIPv4Addresses();
		Arrays.sort(hostAdresses);
		
		for (int i = 0; i < hostAdresses.length; i++) {
			if (!"unknown".equals(hostAdresses[i]) && !hostAdresses[i].contains("127.0.0.1")) {
				sb.append(",").append(hostAdresses[i]);
			}
		}
		// Result looks like "host.example.org,<address>,<address>", with the canonical name always
		// first.
		return sb.toString();
	}
	
	public static String[] getIPv4Addresses() {
		List<String> ipList = new ArrayList<String>();
        try {
	    for (final Enumeration<NetworkInterface> nic = NetworkInterface.getNetworkInterfaces(); nic.hasMoreElements();) {
	        for (final Enumeration<InetAddress> inet = nic.nextElement().getInetAddresses(); inet.hasMoreElements();) {
	        	InetAddress address = inet.nextElement();
	        	// Don't use loopback etc but only external ip v4 addresses.
	        	if (address instanceof Inet4Address	
	        				&& !address.isLoopbackAddress() 
	       					&& !address.isLinkLocalAddress() 
	        				&& !address.isMulticastAddress()) {
	        		ipList.add(address.getHostAddress());
	        	}
			}
		}
	} catch (SocketException se) {
		// Any socket error turns the whole result into the single entry "unknown".
		return new String[] { "unknown" };
	}
		
		return ipList.toArray(new String[ipList.size()]);
	}
	
	public static String[] getSysProps() {
		List<String> sysPropsList = new LinkedList<String>();
		// Reads the live system properties rather than the view captured at class load, formatting
		// each as "key = value".
		Properties props = System.getProperties();
		for (Iterator iKey = props.keySet().iterator(); iKey.hasNext();) {
			String key = (String) iKey.next();
			String value = props.getProperty(key);
			sysPropsList.add(key + " = " + value);
		}
		return sysPropsList.toArray(new String[sysPropsList.size()]);
	}

	public static int getArch() {
		// Detection runs while archCode is -1; on an unrecognized OS it stays -1, so each call
		// repeats the check and throws.
		if (archCode == -1) {
			if (isWindows) {
				if (isARM64) {
					archCode = WINARM64;
				} else {
					archCode = WIN64;
				}
			} else if (isMacOSX) {
				if (isARM64) {	
					archCode = MACARM64;
				} else {	
					archCode = MACI64;
				}
			} else if (isLinux) {
				if (isARM64) {
					archCode = GLNXARM64;
				} else {
					archCode = GLNXA64;
				}
			}
		}
		if (archCode == -1) {
			throw new RuntimeException("Unknown os arch type.");
		}
		return archCode;
	}

	public static String getArchName() {
		return getArchName(getArch());
	}
	
	/**
	 * Upper-case names; callers lower-case them for folder names, e.g. "GLNXA64" becomes glnxa64.
	 */
	public static String getArchName(int verArch) {
		switch (verArch) {
			case MACARM64:
				return "MACARM64";
			case GLNXARM64:
				return "GLNXARM64";
			case GLNXA64:
				return "GLNXA64";
			case WIN64:
				return "WIN64";
			case WINARM64:
				return "WINARM64";
			case MACI64:
				return "MACI64";
			default:
				throw new RuntimeException("Unknown os arch type.");
		}
	}
	public static boolean isCadSupported() {
		// True for every known architecture; the default branch is only reached for codes outside
		// the six constants.
		switch (getArch()) {
			case MACARM64:
			case GLNXA64:
			case GLNXARM64:
			case WIN64:
			case WINARM64:
			case MACI64:
				return true;
			default:
				throw new RuntimeException("Unknown os arch type.");
		}
	}
	
	public static boolean isCadImportSupported() {
	    // Same as isCadSupported except that ARM64 Linux returns false.
	    switch (getArch()) {
	    case MACARM64:
	    case GLNXA64:
	    case WIN64:
	    case WINARM64:
	    case MACI64:
	      return isCadSupported();
	    case GLNXARM64:
	      return false;
	    default:
	      throw new RuntimeException("Unknown os arch type.");
	    }
	}
	
	public static boolean isConstrDimSupported() {
		switch (getArch()) {
			case MACARM64:
			case GLNXA64:
			case GLNXARM64:
			case WIN64:
			case WINARM64:
			case MACI64:
				return true;
			default:
				throw new RuntimeException("Unknown os arch type.");
		}
	}
	
	public static boolean isDNNSupported() {
		switch (getArch()) {
			case MACARM64:
			case GLNXA64:
			case GLNXARM64:
			case WIN64:
			case WINARM64:
			case MACI64:
				return true;
			default:
				throw new RuntimeException("Unknown os arch type.");
		}
	}


	
	public static String getTestGeomRep() {
		// Cached on first call, so the property is read once; "cadps" makes isTestCadPs true.
		if (testGeomRep == null)
			testGeomRep = systemProperties.getProperty("cs.testgeomrep", "zentaria"); //options cadps, zentaria
		return testGeomRep;
	}
	
	public static boolean isTestCadPs() {
        return "cadps"
          .equals(getTestGeomRep());
	}
	
	public static boolean isTestConstrDim() {
		if (testConstrDimCache == null) {
			// Cached on first call; only the exact value "on" enables it.
			testConstrDimCache = "on".equals(systemProperties.getProperty("cs.testconstrdim"));
		}
		return testConstrDimCache;
	}
	
	public static boolean isTestDesignBool() {
		if (testDesignBoolCache == null) {
			testDesignBoolCache = "on".equals(systemProperties.getProperty("cs.testdesignbool"));
		}
		return testDesignBoolCache;
	}
	
	public static boolean isMethodExecJavaDebug() {
		// Any value other than "off" enables debugging; "on" alone means no extra arguments, other
		// values are passed on as arguments.
		return !"off".equals(systemProperties.getProperty("cs.methodexecjavadebug", "off"));
	}

	public static String methodExecJavaDebugArgs() {
		String res = systemProperties.getProperty("cs.methodexecjavadebug", "");
		return res.equals("on") ? "" : res;
	}

	public static boolean isRuntimeMode() {
		// Runtime mode never applies to the library-less applications, whatever cs.runtimemode
		// says.
		if (isLibLessApplication()) {
			return false;
		}
		return "on".equals(systemProperties.getProperty("cs.runtimemode"));
	}

	public static boolean isRunTestInRunApplication() {
		return getRunXml() != null;
	}

	public static String getRunXml() {
		return systemProperties.getProperty("cs.runxml");
	}

	public static String getRunnableApplicationStartPath() {
		if (isRuntimeMode()) {
			return systemProperties.getProperty("cs.runtimeexec");
		}
		return null;
	}

	public static boolean isLegacyCompiler() {
		if (isRunningTest()) {
			// In tests the live property is read so a test can switch it after startup; otherwise
			// the view captured at class load is used.
			return System.getProperty("cs.legacycompiler", "off").equals("on");
		}
		return systemProperties.getProperty("cs.legacycompiler", "off").equals("on");
	}

	public static String baseFolderForRuntime() {
		// Only development builds may redirect the runtime base with cs.runtimebasepath.
		if (isDevelop()) {
			return systemProperties.getProperty("cs.runtimebasepath", getCsRoot());
		}
		return getCsRoot();
	}

	public static boolean batchLogToOut() {
		return "on".equals(systemProperties.getProperty("cs.batchlogout"));
	}

	public static int getNumberOfProcessors() {
		try {
			// Native failures, including a missing native library, give 1 so callers always get a
			// usable count.
			return getNumberOfProcessorsNative();
		} catch (Throwable e) {
			return 1;
		}
	}

	public static int getNumberOfGroups() {
		try {
			return getNumberOfGroupsNative();
		} catch (Throwable e) {
			return 1;
		}
	}

	// Number of processes on this host, as given by the scheduler environment.
	public static int getNrProcessesOnHost() {
		// Sources are checked in order and later ones override earlier ones: CCP_NODES, NHOSTS
		// with NSLOTS, SLURM_NTASKS_PER_NODE, PBS_NUM_PPN, then the cs.nnhost system property.
		int nrProcesses = 1;
		String ccpNodes = getEnvironmentVariable("CCP_NODES");
		if (ccpNodes != null) {
			String[] parts = ccpNodes.split(" ");
			// CCP_NODES is read as space-separated tokens where a token equal to this host name is
			// followed by its count, e.g. "... myhost 4 ..." gives 4.
			for (int i = 0; i < parts.length - 1; i++) {
				if (parts[i].equals(getHostName())) {
					int count;
					try {
						count = Integer.parseInt(parts[i + 1]);
					} catch (NumberFormatException e) {
						count = 1;
					}
					nrProcesses = Math.max(1, count);
				}
			}
		}
		String nHosts = getEnvironmentVariable("NHOSTS");
		if (nHosts != null) {
			String nSlots = getEnvironmentVariable("NSLOTS");
			if (nSlots != null) {
				if (isCluster()) {
					if (!"off".equals(getEnvironmentVariable("I_MPI_JOB_RESPECT_PROCESS_PLACEMENT"))) {
						int slotsPerHost;
						try {
							// On a cluster the slots are spread evenly, e.g. NSLOTS 16 over NHOSTS
							// 2 gives 8 processes, unless process placement is switched off.
							slotsPerHost = Integer.parseInt(nSlots) / Integer.parseInt(nHosts);
						} catch (NumberFormatException e) {
							slotsPerHost = 1;
						}
						nrProcesses = Math.max(1, slotsPerHost);
					}
				} else {
					getNumberOfProcessors();
					int slotsPerHost;
					try {
						slotsPerHost = Integer.parseInt(nSlots) / Integer.parseInt(nHosts);
					} catch (NumberFormatException e) {
						slotsPerHost = getNumberOfProcessors();
					}
					int max = Math.max(1, slotsPerHost);
					// Outside a cluster, e.g. 16 processors and 8 slots per host give 1 + 15/8 = 2
					// processes.
					nrProcesses = 1 + Math.max(0, (getNumberOfProcessors() - 1) / max);
				}
			}
		}
		String slurmTasks = getEnvironmentVariable("SLURM_NTASKS_PER_NODE");
		if (slurmTasks != null) {
			int count;
			try {
				count = Integer.parseInt(slurmTasks);
			} catch (NumberFormatException e) {
				count = 1;
			}
			// Bad numbers fall back to 1, and every result is kept at least 1.
			nrProcesses = Math.max(1, count);
		}
		String pbsPpn = getEnvironmentVariable("PBS_NUM_PPN");
		if (pbsPpn != null) {
			int count;
			try {
				count = Integer.parseInt(pbsPpn);
			} catch (NumberFormatException e) {
				count = 1;
			}
			nrProcesses = Math.max(1, count);
		}
		if (System.getProperty("cs.nnhost") != null) {
			String nnHost = System.getProperty("cs.nnhost");
			int count;
			try {
				count = Integer.parseInt(nnHost);
			} catch (NumberFormatException e) {
				count = 1;
			}
			nrProcesses = Math.max(1, count);
		}
		return nrProcesses;
	}

	public static boolean isHyperThread() {
		try {
			// Native failures give false and 1 NUMA node, the safe single-node defaults.
			return isHyperThreadNative();
		} catch (Throwable e) {
			return false;
		}
	}

	public static int getNumberOfNUMANodes() {
		try {
			return getNumberOfNUMANodesNative();
		} catch (Throwable e) {
			return 1;
		}
	}

	public static boolean isReadableFile(File file) {
		return file != null && file.exists() && file.isFile() && file.canRead();
	}

	public static boolean isWriteableFile(File file) {
		return file != null && file.exists() && file.isFile() && file.canWrite();
	}

	public static boolean isReadOnly(File file) {
		boolean writable = false;
		try {
			// A null or missing file, or a SecurityException, counts as read-only.
			writable = file != null && file.exists() && file.canWrite();
		} catch (SecurityException e) {}
		return !writable;
	}

	public static void copyFile(File source, File target) throws IOException {
		if (isReadableFile(source) && target != null) {
			// File.equals compares path text, so two spellings of the same file are not caught
			// here.
			if (source.equals(target)) {
				return;
			}
			// Missing parent folders of the target are created, and an existing target is
			// replaced.
			target.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		// Thrown when the source is missing, not a readable file, or the target is null.
		throw new IOException("Failed_to_copy_file_X#" + (source != null ? source.getAbsolutePath() : null));
	}

	public static boolean notifyFileAssocChanged() {
		return notifyFileAssocChangedNative();
	}

	public static long getFreeDisk(String path) {
		try {
			// File.getUsableSpace gives 0 for a path that does not exist; -1 only comes from an
			// exception.
			return new File(path).getUsableSpace();
		} catch (Throwable e) {
			return -1;
		}
	}

	public static void prependPathEnvironment(String path) {
		// Windows only; the new PATH is kept in windowsPathEnv too, so a null environment read
		// later still builds on it.
		if (isWindows) {
			String currentPath = getEnvironmentVariable("PATH");
			if (currentPath == null) {
				currentPath = windowsPathEnv;
			}
			// Example: path "C:\lib\" and PATH "X" give "C:\lib\;X".
			windowsPathEnv = path + File.pathSeparator + currentPath;
			setEnvironmentVariable("PATH", windowsPathEnv);
		}
	}

	public static String getRegKey(String root, String key, String name) {
		// The variants without a wow64 argument pass false.
		return getRegKeyNative(root, key, name, false);
	}

	public static String getRegKey(String root, String key, String name, boolean wow64) {
		return getRegKeyNative(root, key, name, wow64);
	}

	public static int getRegKeyDWORD(String root, String key, String name) {
		return getRegKeyNativeDWORD(root, key, name, false);
	}

	public static String[] listRegSubKeys(String root, String key, boolean wow64) {
		String[] subKeys = listRegSubKeysNative(root, key, wow64);
		// A null result from the native call is returned as is; otherwise sub-keys come back
		// sorted.
		if (subKeys != null) {
			Arrays.sort(subKeys);
		}
		return subKeys;
	}

	public static boolean setRegKey(String root, String key, String name, String value, boolean wow64) {
		return setRegKeyNative(root, key, name, value, wow64);
	}

	public static boolean setRegKeyDWORD(String root, String key, String name, int value, boolean wow64) {
		return setRegKeyDWORDNative(root, key, name, value, wow64);
	}

	public static boolean delRegKey(String root, String key, boolean wow64) {
		return delRegKeyNative(root, key, wow64);
	}

	public static boolean delRegValue(String root, String key, String name, boolean wow64) {
		return delRegValueNative(root, key, name, wow64);
	}

	public static String getLocalAppData() {
		// These getters pass fixed folder ids to the native folder lookup; the ids are used as
		// they stand.
		return getWindowsFolderNative(28);
	}

	public static String getAllUsersDesktop() {
		return getWindowsFolderNative(25);
	}

	public static String getAllUsersStartMenuPrograms() {
		return getWindowsFolderNative(23);
	}

	public static String getMyDocuments() {
		return getWindowsFolderNative(5);
	}

	public static String getProfilesDir() {
		return getWindowsFolderNative(40);
	}

	public static boolean createShortcut(String target, String arguments, String linkPath, String workingDir,
			int showCommand, String iconPath, boolean runAsAdmin, boolean allUsers, boolean overwrite) {
		return createShortcutNative(target, arguments, linkPath, workingDir, showCommand, iconPath, runAsAdmin,
				allUsers, overwrite);
	}

	public static String getProgramUsingFile(String path) {
		return getProgramUsingFileNative(path);
	}

	public static String getLocalizedGroupName(String group) {
		return getLocalizedGroupNameNative(group);
	}

	public static boolean registerMatlabComServer(String matlabRoot) {
		return registerMatlabComServerNative(matlabRoot);
	}

	public static int setErrorMode() {
		return setErrorModeNative(32769);
	}

	public static boolean allowComputerSleep(boolean allow) {
		return allowComputerSleepNative(allow);
	}

	public static void setNodeNumber(int number) {
		// With a node number above 0 and a temp folder already in use, a random node-prefixed
		// subfolder becomes the temp folder; if creating it fails, the old folder stays.
		nodeNumber = number;
		if (nodeNumber > 0 && tempDir != null) {
			try {
				tempDir = createRandomTempDir(tempDir);
			} catch (IOException e) {}
		}
	}

	public static int getNodeNumber() {
		return nodeNumber;
	}

	public static boolean allowExternalProcess() {
		return "on".equals(systemProperties.getProperty("cs.allowexternalprocess", "on"));
	}

	private static native int getNumberOfProcessorsNative();
	private static native int getNumberOfGroupsNative();
	private static native boolean isHyperThreadNative();
	private static native int getNumberOfNUMANodesNative();
	private static native boolean notifyFileAssocChangedNative();
	private static native String getRegKeyNative(String root, String key, String name, boolean wow64);
	private static native int getRegKeyNativeDWORD(String root, String key, String name, boolean wow64);
	private static native String[] listRegSubKeysNative(String root, String key, boolean wow64);
	private static native boolean setRegKeyNative(String root, String key, String name, String value, boolean wow64);
	private static native boolean setRegKeyDWORDNative(String root, String key, String name, int value, boolean wow64);
	private static native boolean delRegKeyNative(String root, String key, boolean wow64);
	private static native boolean delRegValueNative(String root, String key, String name, boolean wow64);
	private static native String getWindowsFolderNative(int folderId);
	private static native int setErrorModeNative(int mode);
	private static native boolean createShortcutNative(String target, String arguments, String linkPath,
			String workingDir, int showCommand, String iconPath, boolean runAsAdmin, boolean allUsers,
			boolean overwrite);
	private static native String getProgramUsingFileNative(String path);
	private static native String getLocalizedGroupNameNative(String group);
	private static native boolean registerMatlabComServerNative(String matlabRoot);
	private static native boolean allowComputerSleepNative(boolean allow);

	public static String getOutputRootDir(String type) {
		StringBuilder builder = new StringBuilder();
		String rootProp = "cs.toutputroot";
		String sep = getClientFileSeparator();
		// A per-type root is used only when the client root has a parent folder; otherwise it is
		// ignored and cs.toutputroot plus the type is tried.
		String root = systemProperties.getProperty(rootProp + "." + type);
		boolean underInstallParent = false;
		Path installParent = Paths.get(getClientRoot()).getParent();
		if (root != null && installParent != null) {
			String standardized = standardizeClientPath(root);
			underInstallParent = standardized.startsWith(installParent.toString());
			builder.append(standardized);
		} else {
			root = systemProperties.getProperty(rootProp);
			if (root != null) {
				builder.append(standardizeClientPath(root)).append(sep).append(type);
			}
		}
		// With neither property, output goes under the user's home, e.g. <home>/<output
		// folder>/figs.
		if (root == null) {
			builder.append(standardizeClientPath(getUserHome())).append(sep).append("comsoloutput")
					.append(sep).append(type);
		}
		String locale = systemProperties.getProperty("cs.locale", "en_US");
		// Non-English locales are appended unless already in the path, e.g. cs.toutputroot=/out,
		// type figs and de_DE give /out/figs/de_DE; library types under the install parent go to
		// <parent>/locales/<locale>/<type> instead.
		if (!"en_US".equals(locale) && !builder.toString().contains(sep + locale) && installParent != null) {
			if (underInstallParent && ("models".equals(type) || "applications".equals(type)
					|| "parts".equals(type) || "addins".equals(type))) {
				return standardizePath(installParent.toString() + sep + "locales" + sep + locale + sep + type);
			}
			builder.append(sep).append(locale);
		}
		return builder.toString();
	}

	public static String getCompareRootDir(String type) {
		StringBuilder builder = new StringBuilder();
		String rootProp = "cs.tcompareroot";
		String sep = getClientFileSeparator();
		String root = systemProperties.getProperty(rootProp + "." + type);
		// Unlike getOutputRootDir, paths are not normalized, and null is returned unless the built
		// folder exists.
		if (root != null) {
			builder.append(root);
		} else {
			root = systemProperties.getProperty(rootProp);
			if (root != null) {
				builder.append(root).append(sep).append(type);
			}
		}
		if (root != null) {
			String locale = systemProperties.getProperty("cs.locale", "en_US");
			if (!"en_US".equals(locale) && !builder.toString().contains(sep + locale)) {
				builder.append(sep).append(locale);
			}
			String dir = builder.toString();
			if (new File(dir).isDirectory()) {
				return dir;
			}
		}
		return null;
	}

	public static String getDebugOutputRootDir(String name) {
		// The debug output root with the given name added, e.g. <output root>/debug/<name>.
		StringBuilder builder = new StringBuilder(getOutputRootDir("debug"));
		builder.append(getClientFileSeparator()).append(name);
		return builder.toString();
	}

	public static boolean isSWTRendering() {
		// setSWTRendering must run before this getter; reading the flag earlier throws.
		if (!swtRenderingInitialized) {
			throw new RuntimeException("Trying to access rendering flag before initialization");
		}
		return swtRendering;
	}

	public static void setSWTRendering() {
		// A second initialization is allowed only in the widget proxy mode or the library-less
		// applications.
		if (swtRenderingInitialized && !isRWT() && !isLibLessApplication()) {
			throw new RuntimeException("SWT/Swing rendering flag already initialized");
		}
		// True when cs.2drend is "swt" in any case, and on macOS regardless of the property.
		swtRendering = swtGuiName.equalsIgnoreCase(systemProperties.getProperty("cs.2drend")) || isMacOSX;
		swtRenderingInitialized = true;
	}

	// On non-Windows systems, strips a Windows drive path down to its last element.
	public static String getFilename(String name) {
		// Example: on Linux "C:\dir\a.txt" becomes "a.txt"; on Windows the name is returned
		// untouched, not even trimmed.
		if (!isWindows) {
			name = name.trim();
			boolean isWindowsPath = name.length() > 2 && Character.isLetter(name.charAt(0))
					&& name.charAt(1) == ':' && name.charAt(2) == '\\';
			if (isWindowsPath) {
				String[] parts = name.split("\\\\");
				name = parts[parts.length - 1];
			}
		}
		return name;
	}

	public static String getFilename(File file) {
		return getFilename(file.getName());
	}

	public static boolean isValid_ISO_8859_1(String text) {
		Charset charset = Charset.availableCharsets().get("ISO-8859-1");
		// Characters that ISO-8859-1 cannot hold change during the round trip, so "é" passes and
		// "€" fails.
		return text.compareTo(charset.decode(charset.encode(text)).toString()) == 0;
	}

	public static String getClientSettingsDir() {
		if (clientSettingsDir == null) {
			// Defaults to this process's settings folder until setClientSettingsDir is called.
			clientSettingsDir = getSettingsDirName();
		}
		return clientSettingsDir;
	}

	public static void setClientSettingsDir(String dir) {
		// Normalized with the client separator, so setClientPlatform should be called first.
		clientSettingsDir = standardizeClientPath(dir);
	}

	public static void setCurrentSessionToken(String token) {
		currentSessionToken = token;
	}

	public static String getCurrentSessionToken() {
		return currentSessionToken;
	}

	public static void setCommandWaiting(boolean waiting) {
		commandWaiting = waiting;
	}

	public static boolean isCommandWaiting() {
		return commandWaiting;
	}

	public static String getSolutionInfoString(String modelName, String solverTag, String times) {
		int lastIndex = times.lastIndexOf("#");
		// Replaces everything from the last '#' with ';', e.g. "a#1#b#2#" becomes "a#1#b#2;"; a
		// '#' at position 0 is left alone.
		if (lastIndex > 0) {
			times = times.substring(0, lastIndex) + ";";
		}
		StringBuilder builder = new StringBuilder("modelinfo_").append(modelName).append('/').append(solverTag)
				.append(" = ");
		builder.append("TIMES: ").append(times);
		String memory = memoryInfoString();
		if (!"".equals(memory)) {
			builder.append(' ').append(memory);
		}
		builder.append(' ').append(getComputerInfoString());
		return builder.toString();
	}

	public static void updateMaxMemory(long memory) {
		// Keeps the peak, so a smaller value never lowers it.
		maxMemory = Math.max(maxMemory, memory);
	}

	private static String memoryInfoString() {
		long memory = maxMemory;
		// Memory is reported only in single-test runs and only after some value above 0 was
		// recorded.
		if (memory > 0 && isRunningSingleTest()) {
			return " MEMORY: " + String.valueOf(memory) + ";";
		}
		return "";
	}

	public static boolean isRunningSingleTest() {
		// Needs test mode plus cs.tsinglltest-style flag cs.tsingletest set to anything other than
		// "false".
		return isRunningTest() && !systemProperties.getProperty("cs.tsingletest", "false").equals("false");
	}

	public static long getMaxMemory() {
		return maxMemory;
	}

	public static String getComputerInfoString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" MACHINE: ");
		String numberOfSockets = getNumberOfSockets();
		// Builds e.g. " MACHINE: numasets,1#np,4#ram,16384#cpu,<name>#", then turns the last '#'
		// into ';'.
		builder.append("numasets,").append(numberOfSockets).append('#');
		String numberOfUsedCores = getNumberOfUsedCores();
		builder.append("np,").append(numberOfUsedCores).append('#');
		String ram = String.valueOf(getPhysicalMemory());
		builder.append("ram,").append(ram).append('#');
		// Also refreshes the cached cpuInfo field through getCpuInfo.
		cpuInfo = getCpuInfo();
		if (!cpuInfo.equals("")) {
			builder.append("cpu,").append(cpuInfo).append('#');
		}
		int lastIndex = builder.lastIndexOf("#");
		if (lastIndex > 0) {
			builder = new StringBuilder(builder.substring(0, lastIndex)).append(';');
		}
		return builder.toString();
	}

	public static String getMulticoreInfo() {
		if (multicoreInfo != null) {
			return multicoreInfo;
		}
		try {
			// Example: sockets "2" and cores "8" give " Using_X_sockets#2@ with_X_cores_on_Y#8"; a
			// non-numeric socket count leaves the cache null, so the next call retries.
			String numberOfSockets = getNumberOfSockets();
			multicoreInfo = " Using_X_socket" + (Integer.parseInt(numberOfSockets) > 1 ? "s#" : "#")
					+ numberOfSockets;
			try {
				String numberOfUsedCores = getNumberOfUsedCores();
				// A non-numeric core count keeps just the socket part, and that partial string is
				// cached.
				multicoreInfo = multicoreInfo + "@ with_X_core"
						+ (Integer.parseInt(numberOfUsedCores) > 1 ? "s_on_Y#" : "_on_Y#") + numberOfUsedCores;
			} catch (NumberFormatException e) {}
		} catch (NumberFormatException e) {}
		return multicoreInfo;
	}

	public static String getMemoryInfo() {
		if (memoryInfo != null) {
			return memoryInfo;
		}
		long physicalMemory = getPhysicalMemory();
		// A value of 0 or less leaves memoryInfo null, so later calls try again.
		if (physicalMemory > 0) {
			DecimalFormat format = new DecimalFormat("#.00");
			// Divides by 1000 and prints two decimals, e.g. 32000 gives "32.00".
			memoryInfo = "Available_memory_X_GB#" + format.format(physicalMemory / 1000.0F);
		}
		return memoryInfo;
	}

	public static String getCpuInfoString() {
		if (cpuInfoSummary == null) {
			// "@" becomes "at" and a space goes before GHz or MHz after a decimal number, e.g.
			// "3.60GHz" becomes "3.60 GHz"; "3GHz" is left alone because a decimal point is
			// required.
			String info = getCpuInfo().replace("@", "at").replaceAll("(\\d+(\\.\\d+))((?i)ghz|mhz)", "$1 $3");
			int numberOfNUMANodes = getNumberOfNUMANodes();
			if (numberOfNUMANodes > 1) {
				// Several NUMA nodes prefix the count, e.g. "2 x Some CPU at 3.60 GHz".
				info = Integer.toString(numberOfNUMANodes) + " x " + info;
			}
			cpuInfoSummary = "Running_on_X#" + info;
		}
		return cpuInfoSummary;
	}

	private static native String getCpuInfoNative();

	public static String getCpuInfo() {
		if (!cpuInfo.isEmpty()) {
			return cpuInfo;
		}
		// Repeated spaces collapse to one; an empty native answer is not cached, so the next call
		// asks again.
		cpuInfo = getCpuInfoNative().trim();
		cpuInfo = cpuInfo.replaceAll(" {2,}", " ");
		return cpuInfo;
	}

	private static native boolean isAVXsupportedNative();

	public static boolean isAVXsupported() {
		if (avxSupported == null) {
			// The native check runs at most once per flag; its answer is kept for the rest of the
			// process.
			avxSupported = isAVXsupportedNative();
		}
		if (avxSupported == null) {
			return false;
		}
		return avxSupported;
	}

	private static native boolean isAVX2supportedNative();

	public static boolean isAVX2supported() {
		if (avx2Supported == null) {
			avx2Supported = isAVX2supportedNative();
		}
		if (avx2Supported == null) {
			return false;
		}
		return avx2Supported;
	}

	private static native boolean isAVX512supportedNative();

	public static boolean isAVX512supported() {
		if (avx512Supported == null) {
			avx512Supported = isAVX512supportedNative();
		}
		if (avx512Supported == null) {
			return false;
		}
		return avx512Supported;
	}

	public static String getBrowser(String browser) {
		// An explicitly given browser always wins; otherwise only a Linux client gets the bundled
		// browser script, and other platforms get "".
		if (!browser.isEmpty()) {
			return browser;
		}
		if (isLinuxClient()) {
			return getCsRoot() + "/bin/browser";
		}
		return "";
	}

	public static boolean isRunningTest() {
		// Tests can not run outside the test environment.
		if (Boolean.FALSE.equals(testPluginsExist))
			return false; // Can not run tests outside test environment.
		// A null testPluginsExist, before initDevelop has run, does not block; only a confirmed
		// FALSE does.
		if (runningTest) 
			return true; // Running test in test mode.
		String tRun = systemProperties.getProperty("cs.testrun", "");
		// Accepted values are exactly "1", "on" and "true", case-sensitive.
		return tRun.equals("1") || tRun.equals("on") || tRun.equals("true");
	}
	
	public static void setRunningTest(boolean running) {
		runningTest = running;
		// Resetting the peak keeps memory figures from one test out of the next.
		maxMemory = 0;
	}
	
	public static AutoCloseable turnOffUnreleasedFunctionalityInTests() {
		// Use with try-with-resources: close restores the value seen at entry, so nested uses
		// unwind correctly in reverse order.
		final boolean restoreUnreleasedExplicitlyDisabledFlag = unreleasedExplicitlyDisabled;
		unreleasedExplicitlyDisabled = true;
		return new AutoCloseable() 
		{
			@Override
			public void close() {
				unreleasedExplicitlyDisabled = restoreUnreleasedExplicitlyDisabledFlag;
			}
		};
	}

    public static boolean isUnreleasedFunctionalityAllowed() {
		  // Order matters: missing test plugins always block, development builds always allow, an
		  // explicit disable blocks, and outside tests only clusters allow.
		  if(Boolean.FALSE.equals(testPluginsExist)) {
        return false; // Can not run tests outside test environment.
      }
      if (isDevelop()) { 
			  return true;
			}
      if (unreleasedExplicitlyDisabled) {
			  return false;
			}
			if (!isRunningTest()) {
			  return isCluster();
			}
			// In test runs, enabling any listed save type disables unreleased features; that
			// answer is cached after the first evaluation.
			if (unreleasedDisabledOnSave == null) {
		        unreleasedDisabledOnSave = false;
                for (String saveType: unreleasedSaveTypes) {
		            if (isUnreleasedSaveTypeEnabled(saveType)) {
		                unreleasedDisabledOnSave = true;
						    	break;
					    }
				    }
			}
			return !unreleasedDisabledOnSave;
	}
	
	public static String getValuesControllingUnreleasedFunctionalityAllowed() {
	  StringBuilder builder = new StringBuilder();
	  // Diagnostic dump of every input to isUnreleasedFunctionalityAllowed, one "name = value" per
	  // line.
	  builder.append("testPluginsExists = " + testPluginsExist + "\n");
	  builder.append("develop = " + isDevelop() + "\n");
	  builder.append("explicitlyDisabled = " + unreleasedExplicitlyDisabled + "\n");
	  builder.append("isRunningTests = " + isRunningTest() + "\n");
	  builder.append("isCluster = " + isCluster() + "\n");
	  builder.append("disabledOnSaveTypes = " + unreleasedDisabledOnSave + "\n");
	  for (String saveType: unreleasedSaveTypes) {
	    builder.append("tsave" + saveType + " = " + isUnreleasedSaveTypeEnabled(saveType) + "\n");
	  }
      return builder.toString();
	}
	
	public static boolean isRunningCompletionTest() {
		return isRunningTest() && systemProperties.getProperty("cs.tcompletionrun") != null;
	}
	
	public static boolean isRunningClientServiceTest() {
		return systemProperties.getProperty("cs.clientservicetest") != null;
	}
	
	public static boolean isJavaClientTest() {
	  return systemProperties.getProperty("cs.clientframework") != null;
	}
		
	public static boolean isJavaClientApiTest() {
		return "on".equals(systemProperties.getProperty("cs.apitestcase"));
	}
	
	public static boolean progressInApiTests() {
		return isJavaClientApiTest() && "on".equals(systemProperties.getProperty("cs.apitestlogprogress"));
	}
		
	public static boolean isAPIClient() {
        return systemProperties.getProperty("cs.apiclient", "off").equals("on");
	}


  public static boolean isGraphicsServer() {
    // Needs a non-thin client, node 0 or no cluster, cs.graphics set to anything, and not macOS.
    return !SystemUtil.isThinClient()
        && (getNodeNumber() == 0 || !SystemUtil.isCluster())
        && SystemUtil.systemProperties.getProperty("cs.graphics") != null
        && !SystemUtil.isMacOSX;
  }
	
	public static boolean isStandaloneThickApplication() {
		if (isThinClient()) {
			return false;
		}
		// Boolean.getBoolean reads the live system property and is true only for "true" in any
		// case.
		return (Boolean.getBoolean("cs.libclient"));
	}
	
	public static boolean isThickClientWithGraphics() {
		return systemProperties.getProperty("cs.modelgui", "false").equals("true");
	}
	
	public static boolean isJavaApplication() {
	  CsPlugin plugin = CsPlugin.getInstance();
	  // With no plugin instance or no context, the process is treated as a plain Java application
	  // rather than a hosted one.
	  return plugin == null || plugin.getContext() == null;
	}
	
	public static boolean isThinClient() {
		return isJavaApplication() && !Boolean.getBoolean("cs.libclient");
	}
	
	public static String getMBeansServerAgentId() {
		return systemProperties.getProperty("MBeansServerAgentId");
	}

	public static boolean hasSecurityManager() {
		// Only when cs.javasecurity is "off" and no security manager is installed does this return
		// false.
		if ("off".equals(systemProperties.getProperty("cs.javasecurity", "on"))) {
			if (System.getSecurityManager() == null) {
				return false;
			}
		}
		return true;
	}

	public static String getNumberOfUsedCores() {
		// Both values are returned as text; callers such as getMulticoreInfo parse them.
		return systemProperties.getProperty("cs.np", "1");
	}
	
	public static String getNumberOfSockets() {
	  return systemProperties.getProperty("cs.numasets", "1");
	}

	public static String getBlasLibrary() {
		return systemProperties.getProperty("cs.blas", "auto");
	}

	public static boolean populateTestRunnerSuitesInSeparateThread() {
		String tRun = systemProperties.getProperty("cs.testrun", "");
		// Populating suites in a separate thread needs a development build that is not .NET,
		// client-only, GUI-ready or a test run.
		boolean testRun = tRun.equals("1") || tRun.equals("on") || tRun.equals("true");
		return isDevelop() && !isDotNet() && !"on".equals(System.getProperty("cs.clientonly")) && !"on".equals(System.getProperty("cs.isguiready")) && !testRun;
	}
	
	public static void setEnvironmentVariable(String aVariable, String aValue) {
		setEnvironmentVariableNative(aVariable, aValue);
	}
	
	public static String getEnvironmentVariable(String aVariable) {
		return getEnvironmentVariableNative(aVariable);
	}

	private static native void setEnvironmentVariableNative(String aVariable, String aValue);
	private static native String getEnvironmentVariableNative(String aVariable);
	
	public static boolean isCluster() {
		// Only the exact value "on" counts.
		return systemProperties.getProperty("cs.cluster", "off").equals("on");
	}
	
	public static boolean isDevelop() {
		// Development functionality is never active outside the test environment.
		if (Boolean.FALSE.equals(testPluginsExist))
			return false; // Can not run tests outside test environment.
		// Development mode needs test plugins, or initDevelop not having run yet, plus
		// cs.develop=on.
		return (systemProperties.getProperty("cs.develop", "off").equals("on"));
  }

  public static boolean isDevelopGpu() {
    return (isDevelop() && systemProperties.getProperty("cs.devgpu", "off").equals("on"));
  }

	public static String getHardwareAcceleration() {
		return systemProperties.getProperty("cs.hwacc", "off");
	}
	
	public static boolean isHardwareAccelerationOff() {
		return "off".equals(getHardwareAcceleration());
	}
	
	public static boolean showDebugTags() {
		return systemProperties.getProperty("cs.showdebugtags", "off").equals("on");
	}

public static boolean showDerivedExtraDim() {
    return "on".equals(systemProperties.getProperty("cs.showderivedxdim"));
  }

  public static boolean showHiddenExpressions() {
    return isDevelop() && "on".equals(systemProperties.getProperty("cs.devshowhidden"));
  }
	
	private static Boolean testPluginsExist = null;

  public static void initDevelop() {
    // Fills testPluginsExist; until it runs that field is null and the gates that read it do not
    // block, so calling it can only restrict development and test modes.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        boolean testPluginsFound = false;
        String fs = File.separator;
        // Thin client with the test utility plugin installed.
        if (systemProperties.getProperty("cs.thinclient","false").equals("true")) {
          File checkF = new File(systemProperties.getProperty("cs.root")
              + fs + "plugins"
              + fs + "com.zentaria.testutil_1.0.0.jar");
          if (checkF.exists()) {
            testPluginsFound = true;
          }
        }
        // Test utility bundle available:
        if (!testPluginsFound) {
          if (org.eclipse.core.runtime.Platform.getBundle("com.zentaria.testutil") != null) {
            testPluginsFound = true;
          }
        }
        // Test install plugin in the test data root:
        if (!testPluginsFound && systemProperties.getProperty("cs.testdata.root") != null) {
          String root = systemProperties.getProperty("cs.testdata.root");
          File checkF = new File(root
              + fs + "plugins"
              + fs + "com.zentaria.testinstall_1.0.0.jar");
          if (checkF.exists()) {
            testPluginsFound = true;
          }
        }
        testPluginsExist = testPluginsFound;
        return null;
      }});
  }

	public static boolean isMarketing() {
		return systemProperties.getProperty("cs.marketing", "off").equals("on");
	}
	
	public static boolean isEclipse() {
		// False unless the console log flag is "true" or cs.devplugins is set; then cs.eclipse
		// decides, defaulting to on.
		if (!(systemProperties.getProperty("eclipse.consoleLog", "false").equals("true"))
				&& systemProperties.getProperty("cs.devplugins") == null) {
			return false;
		}
		return systemProperties.getProperty("cs.eclipse", "on").equals("on");
	}
	
	public static boolean isRWT() {
	    // Any widget proxy other than the default "swt" counts.
	    return !systemProperties.getProperty("cs.widgetproxy", "swt").equals("swt");
	}

    public static void debugRWT() {
        // Intentionally empty.
    }

  public static boolean isLibLessApplication() {
    // True for the doc application, any of the three library update applications, or the
    // standalone compiler.
    return isDocApplication() || isLibraryUpdateApplication() || isStandaloneCompiler();
  }

	public static boolean isDocApplication() {
		return systemProperties.getProperty("cs.docapplication") != null;
	}
	
    public static boolean isLibraryUpdateApplication() {
        return isApplicationLibraryUpdateApplication() || isAddinLibraryUpdateApplication() || isPartLibraryUpdateApplication();
    }
    
    public static boolean isApplicationLibraryUpdateApplication() {
        return systemProperties.getProperty("cs.applicationlibraryupdateapplication") != null;
    }
    
    public static boolean isAddinLibraryUpdateApplication() {
        return systemProperties.getProperty("cs.addinlibraryupdateapplication") != null;
    }
    
    public static boolean isPartLibraryUpdateApplication() {
        return systemProperties.getProperty("cs.partlibraryupdateapplication") != null;
    }

	public static boolean isStandaloneCompiler() {
		return "on".equals(systemProperties.getProperty("cs.standalonecompiler"));
	}

	public static boolean isDotNet() {
	  return systemProperties.getProperty("cs.dotnet", "off").equals("on");
	}
	
	public static boolean isApplicationServer() {
		return systemProperties.getProperty("cs.appserver") != null;
	}

	public static boolean isTestInWebBrowser() {
		return systemProperties.getProperty("cs.testwebbrowser") != null;
	}

	public static boolean isService() {
		return systemProperties.getProperty("cs.service") != null;
	}
	
	public static boolean isZentariaServer() {
		return systemProperties.getProperty("cs.comsolserver") != null;
	}

	public static boolean isSilent() {
		return "on".equals(systemProperties.getProperty("cs.silent", "off"));
	}
	
	public static boolean isSingleProcess() {
		return systemProperties.getProperty("cs.singleprocess", "on").equals("on");
	}
	
	public static boolean emulateRemoteClient() {
		return systemProperties.getProperty("cs.emulateremoteclient","false").equalsIgnoreCase("true");
	}
	
	public static boolean isBenchTrueMemory() {
		if (!benchTrueMemoryInitialized) {
			// The regex "off" needs an exact match, so anything else, e.g. "Off", enables it;
			// cached after the first call.
			benchTrueMemory = !systemProperties.getProperty("cs.benchtruememory", "off").matches("off");
			benchTrueMemoryInitialized = true;
		}
		return benchTrueMemory;
	}
	
	/**
	 * Return true if the client is running Linux.
	 */
	public static boolean isLinuxClient() {
		// A client platform of DEFAULT counts as set but matches none of the three checks, so all
		// of them return false and getClientPlatform returns null.
		return (clientPlatform != null && clientPlatform == Platform.LINUX) || (clientPlatform == null && isLinux);
	}

	/**
	 * Return true if the client is running Mac OS X.
	 */
	public static boolean isMacOSXClient() {
		return (clientPlatform != null && clientPlatform == Platform.MACOSX) || (clientPlatform == null && isMacOSX);
	}

	/**
	 * Return true if the client is running Windows.
	 */
	public static boolean isWindowsClient() {
		return (clientPlatform != null && clientPlatform == Platform.WINDOWS) || (clientPlatform == null && isWindows);
	}
	
	/**
	 * Return true if the client is using the ARM64 architecture.
	 */
	public static boolean isARM64Client() {
		// Same rule for the architecture: null falls back to this process, DEFAULT matches neither
		// X64 nor ARM64.
		return (clientArchitecture != null && clientArchitecture == Architecture.ARM64) || (clientArchitecture == null && isARM64);
	}		
	
	/**
	 * Return true if the client is using the X64 architecture.
	 */
	public static boolean isX64Client() {
		return (clientArchitecture != null && clientArchitecture == Architecture.X64) || (clientArchitecture == null && isX64);
	}	
	
	
    /**
	 * Return true if the server has a client.
	 */
	public static boolean hasClient() {
		// True after setClientPlatform with any non-null value, DEFAULT included.
		return clientPlatform != null;
	}

	/**
	 * Return the platform of the client, or null if unknown.
	 */
	public static Platform getClientPlatform() {
		if (isLinuxClient()) {
			return Platform.LINUX;
		} else if (isMacOSXClient()) {
			return Platform.MACOSX;
		} else if (isWindowsClient()) {
			return Platform.WINDOWS;
		}
		return null;
	}
	
	public static enum Platform {
		DEFAULT, LINUX, MACOSX, WINDOWS;
		
		/**
		 * Throws when none of the three OS flags is set, so callers on other systems must not rely
		 * on it.
		 */
		public static Platform current() {
			if (isLinux) {
				return LINUX;
			} else if (isMacOSX) {
				return Platform.MACOSX;
			} else if (isWindows) {
				return Platform.WINDOWS;
			} else {
				throw new IllegalStateException("Unknown platform");
			}
		}
	}
	
	public static enum DesktopType {
	    None,
	    SWT,
	    SolidWorks,
	    Inventor
	}
	
	public static enum Architecture {
		DEFAULT, X64, ARM64;
		
		public static Architecture current() {
			// Throws when neither flag is set, which includes ARM64 with cs.userosetta set, since
			// that clears isARM64 without setting isX64.
			if (isX64) {
				return X64;
			} else if (isARM64) {
				return ARM64;
			} else {
				throw new IllegalStateException(
						"Unknown architecture: " + systemProperties.getProperty("os.arch", ""));
			}
		}		
	}
	
    //Use in getSettingsDirectoryFileName and in the installer
    public enum SettingsDirectoryType {
        /**
         * Each value selects a suffix for the settings folder name in
         * getNonCustomSettingsDirectoryFileName.
         */
        DEFAULT, SERVER, INSTALLER, RUNTIME, MODELMANAGERSERVER 
      };
	
	public static void setClientPlatform(Platform newClientPlatform) {
		clientPlatform = newClientPlatform;
	}

	public static void setClientArchitecture(Architecture newClientArchitecture) {
		clientArchitecture = newClientArchitecture;
	}	
	
	
	public static void setClientHasDesktop(boolean hasDesktop) {
		clientHasDesktop = hasDesktop;
	}
	
	/**
	 * Returns true if the client has a desktop and false otherwise.
	 */
	public static boolean clientHasDesktop() {
		return clientHasDesktop;
	}
		
	/**
	 * Sets the client type for the client connected to the server.
	 */
	public static void setClientType(String type) {
		clientType = type;
	}
	
	/**
	 * Return the client type for the client connected to the server.
	 */
	public static String getClientType() {
		return clientType;
	}

	/**
	 * Sets the host name/address of the client.
	 */
	public static void setClientHost(String host) {
		clientHost = host;
	}
	
	/**
	 * Return the host name/address of the client.
	 */
	public static String getClientHost() {
		return clientHost;
	}

	/**
	 * Convert a client side path to a path that can be used by the server.
	 */
	public static String convertClientPathToServer(String clientPath) {
		// Only a Windows client on a non-Windows server changes anything: "C:\data\m" becomes
		// "C:/data/m".
		if (getClientPlatform() == Platform.current()) {
			return clientPath;
		} else if (getClientPlatform() == Platform.WINDOWS) {
			return clientPath.replace('\\', '/');
		} else {
			return clientPath;
		}
	}
	public static boolean isWindows() {
		return isWindows;
	}

	/**
	 * Returns true if Rosetta emulation is in effect.
	 */
	public static boolean useRosetta() {
		// Any non-empty value turns it on, "off" included.
		return !systemProperties.getProperty("cs.userosetta", "").isEmpty();
	}
			
	/**
	 * Returns the file separator.
	 */
	public static String getClientFileSeparator() {
		// The first entry is the preferred separator: backslash for a Windows client.
		return getAllClientFileSeparators()[0];
	}
	

	/**
	 * Returns all file separators.
	 */
	
	public static String[] getAllClientFileSeparators() {
		// Without a client the local separator is used; a Windows client accepts both slashes,
		// backslash first.
		if (clientPlatform == null) {
			return new String[] {File.separator};
		} else if (getClientPlatform() == Platform.WINDOWS) {
			return new String[] {"\\", "/"};
		} else {
			return new String[] {"/"};
		}
	}
	
	/**
	 * Returns the path separator.
	 */
	
	public static String getClientPathSeparator() {
		return getAllClientPathSeparators()[0];
	}

	public static String[] getAllClientPathSeparators() {
		if (clientPlatform == null) {
			return new String[] {File.pathSeparator};
		} else if (getClientPlatform() == Platform.WINDOWS) {
			// For a Windows client ";" is preferred and ":" also listed; note resolveExternalFile
			// splits only on the preferred one.
			return new String[] {";", ":"};
		} else {
			return new String[] {":"};
		}
	}
	
	/**
	 * Returns the line separator.
	 */
	public static String getClientLineSeparator() {
		if (clientPlatform == null) {
			// With no client, the local line separator; otherwise chosen by the client's platform.
			return System.getProperty("line.separator");
		} else if (getClientPlatform() == Platform.WINDOWS) {
			return "\r\n";
		} else {
			return "\n";
		}
	}
	
	private static String internalStubWithDefault(String strTag, String defaultValue) {
	  throw new UnsupportedOperationException("Internal error.");
  }
	
	public static enum CUDAstatus {
	  Working, 
	  NoToolkit, 
	  NoDevice, 
	  AllDevicesProhibited, 
	  InsufficientDriver, 
	  IncompatibleRuntime,
	  MinorVersionMismatch,
	  InsufficientComputeCapability,
	  MissingDependencies,
	  InternalError};
	  
	/**
	 * CUDA version this build expects; the dependency lists below are newline-separated library
	 * file names.
	 */
	public static final int CUDAversionMajor = 12;
	public static final int CUDAversionMinor = 4;
	
	public static final String CUDAdependenciesWindows = "cudart64_12.dll\n"
				+ "cublas64_12.dll\n"
				+ "cublasLt64_12.dll\n"
				+ "cusparse64_12.dll\n"
				+ "cufft64_11.dll\n"
				+ "cusolver64_11.dll\n"
				+ "nvJitLink_120_0.dll";
	public static final String CUDAdependenciesLinux = "libcudart.so.12\n" + 
			"libcublas.so.12\n" + 
			"libcublasLt.so.12\n" + 
			"libcusparse.so.12\n" + 
			"libcufft.so.11\n" + 
			"libcusolver.so.11\n" + 
			"libcurand.so.10\n" + 
			"libnvJitLink.so.12\n" + 
			"libnvToolsExt.so.1";

    public static boolean supportsCUDA() {
		// Only x64 Windows and Linux on either architecture; macOS is never supported.
		if (isX64Windows || isX64Linux || isARM64Linux) {
			return true;
		} else {
			return false;
		}
    }
	
	public static class CudaInstallationInfo {
	  public CUDAstatus status;
	  /**
	   * Filled by verifyCUDAinstallation with name to path pairs taken from the native message.
	   */
	  public Map<String, String> pathByName = new HashMap<String, String>();
	}

  public static boolean forceLoadSwtBrowser() {
		String v = systemProperties.getProperty("cs.forceloadbrowser", "off");
		// Accepts "true" or "on" exactly; other values, including "ON", leave it off.
		if ("true".equals(v) || "on".equals(v))
			return true;
	    return false;
	}

  public static boolean forceExternalBrowser() {
    String v = systemProperties.getProperty("cs.forceexternalbrowser", "false");
    if ("true".equals(v) || "on".equals(v))
        return true;
    return false;
  }
	    
    public static boolean isGTK3() {
        if (gtk3Cache == null) {
            // Cached on first call; true when the SWT GTK version property starts with "3.".
            gtk3Cache =
                    systemProperties.getProperty("org.eclipse.swt.internal.gtk.version", "")
                            .startsWith("3.");
        }
        return gtk3Cache;
    }

    public static boolean isUbuntu1204() {
        if (ubuntu1204Cache == null) {
            // Cached on first call, since each check starts external processes.
            ubuntu1204Cache = isLinuxVersion("Ubuntu 12.04");
        }
        return ubuntu1204Cache;
    }

	public static boolean isLinuxVersion(String version) {
		if (!isLinux) {
			return false;
		}
		String raw = getRawLinuxVersion();
		// Case-insensitive substring test against the first release text found.
		if (raw != null && raw.toLowerCase(Locale.ENGLISH).contains(version.toLowerCase(Locale.ENGLISH))) {
			return true;
		} 
		return false;
	}
	
	public static String getRawLinuxVersion() {
		if (!isLinux) {
			return null;
		}
		
		// Probes in order and stops at the first that gives a line: name plus release from
		// lsb_release, then three release files, then the Debian version file; every failure is
		// ignored.
		String version = null;
		String[] nameCommand = { "/bin/bash", "-c", "lsb_release -is"};
		String[] versionCommand  = { "/bin/bash", "-c", "lsb_release -rs" };
		try {
			Process p = Runtime.getRuntime().exec(nameCommand);
			// Waiting before reading is fine here because each command prints only a line or two.
			p.waitFor();
			BufferedReader stdInput = new BufferedReader(new 
					InputStreamReader(p.getInputStream()));
			version = stdInput.readLine();
		} catch (Exception e) {}
		if (version != null) {
			try {
				Process p = Runtime.getRuntime().exec(versionCommand);
				p.waitFor();
				BufferedReader stdInput = new BufferedReader(new 
						InputStreamReader(p.getInputStream()));
				// If the release query fails, the line still holds just the distribution name.
				version += " " + stdInput.readLine();
			} catch (Exception e) {}
		}
		if (version != null) {
			return version;
		}
		String[] systemReleaseCommand = { "/bin/bash", "-c", "cat /etc/system-release" };
		try {
			Process p = Runtime.getRuntime().exec(systemReleaseCommand);
			p.waitFor();
			BufferedReader stdInput = new BufferedReader(new 
					InputStreamReader(p.getInputStream()));
			version = stdInput.readLine();
		} catch (Exception e) {}
		if (version != null) {
			return version;
		}
		String[] suseReleaseCommand = { "/bin/bash", "-c", "cat /etc/SuSE-release" };
		try {
			Process p = Runtime.getRuntime().exec(suseReleaseCommand);
			p.waitFor();
			BufferedReader stdInput = new BufferedReader(new 
					InputStreamReader(p.getInputStream()));
			version = stdInput.readLine();
		} catch (Exception e) {}
		if (version != null) {
			return version;
		}
		String[] osReleaseCommand = { "/bin/bash", "-c", "grep 'PRETTY_NAME' /etc/os-release | cut -f2 -d'='" };
		try {
			Process p = Runtime.getRuntime().exec(osReleaseCommand);
			p.waitFor();
			BufferedReader stdInput = new BufferedReader(new 
					InputStreamReader(p.getInputStream()));
			version = stdInput.readLine();
		} catch (Exception e) {}
		if (version != null) {
			return version;
		}
		String[] debianVersionCommand = { "/bin/bash", "-c", "cat /etc/debian_version" };
		try {
			Process p = Runtime.getRuntime().exec(debianVersionCommand);
			p.waitFor();
			BufferedReader stdInput = new BufferedReader(new 
					InputStreamReader(p.getInputStream()));
			// Only this last probe is prefixed with a distribution label, e.g. "12.5" becomes
			// "Debian 12.5".
			version = stdInput.readLine();
			if (version != null) {
				version = "Debian " + version;
			}
		} catch (Exception e) {}
		return version;
	}
	
	public static void resetApplicationPreviewCounter() {
		// The dialog counter restarts at 1, so the next dialog number handed out is 2, while the
		// next preview number is 1.
		previewNumber = 0;
		dialogPreviewNumber = 1;
	}

	public static String getNewPreviewNumber() {
		return String.valueOf(++previewNumber);
	}

	public static String getNewDialogPreviewNumber() {
		return String.valueOf(++dialogPreviewNumber);
	}

	public static String getCurrentDialogPreviewNumber() {
		return String.valueOf(dialogPreviewNumber);
	}

	// Apps extra docs directory.
	public static String getAppDocsPath() {
		String path = systemProperties.getProperty("cs.appdocspath");
		// Computed once and written to the live system properties, so later calls and other code
		// read the same folder; the default base is the process temp folder.
		if (path == null) {
			String docsRoot = systemProperties.getProperty("cs.appdocsroot");
			if (docsRoot == null) {
				try {
					docsRoot = SystemUtil.getTempDir();
				} catch (IOException e) {
					throw new RuntimeException("Failed to create temporary directory.", e);
				}
			}
		    File docsDir = new File(docsRoot, "docs");
		    // The docs folder is created eagerly; a failure to create it is not reported.
		    docsDir.mkdirs();
		    path = docsDir.getAbsolutePath();
		    System.setProperty("cs.appdocsroot", docsRoot);
		    System.setProperty("cs.appdocspath", path);
		}
		return path;
	}
	
	public static String getAppDocsURLPath() {
		return "docs";
	}

	public static void addArchiveEntry(ZipOutputStream zOS, String folder,
			String filename, File file, boolean deleteOriginal)
			throws IOException {

		byte[] buffer = new byte[4096]; // write buffer
		// An empty folder puts the entry at the archive root; otherwise the name is folder + "/" +
		// filename, always with a forward slash as zip requires.
		ZipEntry entry = new ZipEntry(folder.length() > 0 ? folder + "/"
				+ filename : filename);
		zOS.putNextEntry(entry);
		int len = 0;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));
		// The finally block closes the entry and the input even if copying fails, so the stream
		// can take more entries.
		try {
			while ((len = bis.read(buffer)) > 0) {
				zOS.write(buffer, 0, len);
			}
		} finally {
			zOS.closeEntry();
			bis.close();
		}
		// The original is deleted only after the copy finished without an exception.
		if (deleteOriginal) {
			file.delete();
		}
	}

  public static boolean isLinuxAdmin() {
      // On Linux and macOS alike, administrator means the user name is exactly "root".
      if (!isLinux) {
          return false;
      }
      String user = System.getProperty("user.name", "");
      if (user.equals("root"))
          return true;
      return false;
  }

  public static boolean isMacAdmin() {
    if (!isMacOSX) {
        return false;
    }
    String user = System.getProperty("user.name", "");
    if (user.equals("root"))
        return true;
    return false;
}

	  public static String getServerTimeLog() {
	    return systemProperties.getProperty("cs.servertimelog");
	  }
	  
	  public static String getClientTimeLog() {
	    return systemProperties.getProperty("cs.clienttimelog");
	  }
	  
	  public static String getTreeLabelMode() {
	    return systemProperties.getProperty("cs.treelabelmode");
	  }
	  
	  public static String getAPITestRun() {
	    return systemProperties.getProperty("cs.apitestrun");
	  }
	  
      public static String getMigrationMode() {
        return systemProperties.getProperty("cs.migrateprefs", "auto");
      }

      public static boolean isMultiOn() {
        return "on".equals(systemProperties.getProperty("cs.multi"));
      }

      public static boolean isMultiOff() {
        return "off".equals(systemProperties.getProperty("cs.multi"));
      }

      public static boolean isClientExitWhileBusyOn() {
        return "on".equals(systemProperties.getProperty("cs.client.exitwhilebusy"));
      }

      public static boolean isClientExitWhileBusyOff() {
        return "off".equals(systemProperties.getProperty("cs.client.exitwhilebusy"));
      }
      
	  public static String getRunClass() {
	      return systemProperties.getProperty("cs.runclass");
	  }
	  
	  public static String getTestMigrationPrintDone() {
	      return systemProperties.getProperty("cs.tmigrationprintdone");
	  }
	  
	  // Specifies whether or not user names are
	  // to be normalized, i.e. not have domain prefixes
	  // included.
	  public static boolean shouldNormalizeUserName() {
	    // On by default; only cs.normalizeusername=off turns normalization off.
	    return "on".equals(systemProperties.getProperty("cs.normalizeusername","on"));
	  }

      public static boolean isRibbonButtonDebug() {
        if (!isDevelop())
          return false;
        String mode = systemProperties.getProperty("cs.ribbonbuttonmode", "none");
        // Needs development mode and a mode other than the default "none".
        if ("none".equals(mode))
          return false;
        return true;
      }

      /** Auto record ribbon menu commands in tests. */
      public static boolean tAutoRecordRibbon() {
          String v = systemProperties.getProperty("cs.tautorecordribbon", "true");
          // On unless the property is set to something other than "true" in any case.
          return v.equalsIgnoreCase("true");
      }

      /** Whether all widgets used in list boxes are recorded. */
      public static boolean recordAllListBoxWidgets() {
          String v = systemProperties.getProperty("cs.listboxrecordall", "off");
          return v.equals("on");
      }

      /** Get the dialog modality property. May be null. */
      public static String tGetXDialogModality() {
          return systemProperties.getProperty("x.dialogmodality");
      }

      /** Get the dialog modality property, or the given default if it is not set. */
      public static String tGetXDialogModality(String def) {
          String res = systemProperties.getProperty("x.dialogmodality");
          // The no-argument form returns null when unset; this one returns the given default
          // instead.
          if (res == null) return def;
          return res;
      }

      /** Whether xml normalization is used. */
      public static boolean tNormalizeXmlX() {
          String v = systemProperties.getProperty("cs.tnormalizexmlx", "true");
          // Only the exact value "false" turns normalization off.
          return !v.equals("false");
      }

	  // Normalizes a user name by lower-casing it and stripping
	  // any domain prefix before the last backslash, unless
	  // cs.normalizeusername is set to "off".
	  public static String normalizeUserName(String name) {
	    String normalized;
	    if (SystemUtil.shouldNormalizeUserName()) {
	    	// Lower-cases and keeps the text after the last backslash, e.g. "DOMAIN\User" becomes
	    	// "user"; a name without a backslash is just lower-cased.
	    	String[] s = name.toLowerCase(Locale.ENGLISH).split("\\\\");
	        normalized = s[s.length-1];
	    } else {
	      normalized = name;
	    }
	    return normalized;
	  }
	  
	  public static void consolePrintln(String s) {
	    Console console = System.console();
	    // With no console, e.g. when output is redirected, the text goes to System.out unchanged.
	    if (console != null) {
	      if (isWindows() && s != null) {
	        // Replace trademark symbols with plain text on the Windows console.
	        s = s.replace("\u2122", "(TM)");
            s = s.replace("\u00ae", "(R)");
	      }
	      console.writer().println(s);
	      console.flush();
	    } else {
	      System.out.println(s);
	    }
	  }
	 
	  public static String[] getCommandLineFilename() {
	    String name = System.getProperty("cs.open");
	    // Precedence is cs.open, cs.edit, cs.run; the property name is returned with the value for
	    // error messages.
	    String param = "cs.open"; // For error message.
	    if (name == null) {
	      name = System.getProperty("cs.edit");
	      param = "cs.edit";
	    }
	    if (name == null) {
	      name = System.getProperty("cs.run");
	      param = "cs.run";
	    }
	    if (name == null) {
	      return null;
	    }
	    return new String[] {name, param};
	  }

	  public static String unQuote(String text) {
	    if (text == null) {
	      return null;
	    }
	    // Strips at most one quote at each end, independently: "\"a b\"" becomes "a b", and a lone
	    // quote becomes empty.
	    if (text.startsWith("\"")) {
	      text = text.substring(1);
	    }
	    if (text.endsWith("\"")) {
	      text = text.substring(0,text.length()-1);
	    }
	    return text;
	  }

	  public static String escapePath(String path) {
	      if (path == null) {
	          return null;
	      }
	      String pathUnQuoted = unQuote(path);
	      // Quotes are added back only when the path contains a space, so "C:\a b" becomes "\"C:\a
	      // b\"".
	      if (pathUnQuoted.indexOf(' ') == -1) {
	          return  pathUnQuoted;  
	      }
	      else
	      {
	          return '"' + pathUnQuoted + '"'; 
	      }
	   } 
	  
	  public static String generateRandomPassword(final int pwLength) {
			StringBuilder password = new StringBuilder();
			for (int i=0; i < pwLength; i++) {
				// Each character is one random base-36 digit, 0-9 or a-z; a length of 0 or less
				// gives "".
				password.append(Integer.toString(secureRandom.nextInt(36), 36));
			}
			return password.toString();
	 }

	  public static boolean isDocGenEnabled() {
	    String docXmlProp = System.getProperty("cs.tsavedocxml", "false");
	    String mifProp = System.getProperty("cs.tsavemif", "false");
	    // Enabled when either property is anything other than "false" in any case; live properties
	    // are read.
	    return !docXmlProp.equalsIgnoreCase("false") || !mifProp.equalsIgnoreCase("false");
	  }
	  
      public static boolean hasCustomLicenseError() {
        return systemProperties.getProperty("cs.customlicenseerror") != null;
      }
      
      public static String getCustomLicenseError() {
          // Callers must check hasCustomLicenseError first; otherwise this throws.
          if (!hasCustomLicenseError()) {
              throw new IllegalStateException("Internal error. Custom license error not available.");
          }
          return systemProperties.getProperty("cs.customlicenseerror");
      }
	  
     public static boolean isApiClientConnected() {
    	 return apiClientConnected;
     }
     
     public static void apiClientConnected(boolean connected) {
    	 apiClientConnected = connected;
     }
     
     public static boolean reportDefaultValues() {
    	 return systemProperties.getProperty("cs.reportdefaults", "false").equalsIgnoreCase("true");
     }
    
    public static boolean generateDocImages() {
      return isUnreleasedSaveTypeEnabled("figs");
    }

    public static boolean saveXmlX() {
      return isUnreleasedSaveTypeEnabled("xmlx");
    }

    public static boolean saveXmlXRaw() {
      return isUnreleasedSaveTypeEnabled("xmlxraw");
    }

    private static boolean isUnreleasedSaveTypeEnabled(String saveType) {
      // Needs cs.tsave<type> set to something other than "false" while cs.tsave, the master
      // switch, is not "false".
      return !systemProperties.getProperty("cs.tsave" + saveType, "false").equalsIgnoreCase("false")
        && !systemProperties.getProperty("cs.tsave", "true").equalsIgnoreCase("false");
    }

    public static boolean isTSaveParts() {
      String v = systemProperties.getProperty("cs.tsaveparts", "false");
      // An empty value counts as on, so passing the bare property without a value enables it.
      if (v.isEmpty() 
          || v.equalsIgnoreCase("on")
          || v.equalsIgnoreCase("true")) {
        return true;
      }
      return false;
    }
    
    public static boolean offscreenDocImages() {
      // Both offscreen options default to on; only "false" in any case disables them.
      return !systemProperties.getProperty("cs.toffscreen", "true").equalsIgnoreCase("false");
    }
    
    public static boolean offscreenGeomDocImages() {
      return !systemProperties.getProperty("cs.tgeomoffscreen", "true").equalsIgnoreCase("false");
    }
    
    public static boolean tCheckModelInfoApplicationDatabaseId() {
      return systemProperties.getProperty("cs.tcheckappdbid", "false").equalsIgnoreCase("true");
    }

    public static boolean tCheckModelInfoIsCurrentVersion() {
      return systemProperties.getProperty("cs.tcheckiscurrentversion", "false").equalsIgnoreCase("true");
    }

    // Sets the default model user during tests.
    public static String getModelUser(String defaultUser) {
        // Falls back to the caller's default when cs.modeluser is unset.
        return systemProperties.getProperty("cs.modeluser", defaultUser);
    }

	/**
	 * Outputs the file system path with separators formatted for the
	 * given separator: runs of separators are collapsed to one, a
	 * trailing separator is removed, URIs are returned unchanged. For a
	 * backslash separator, forward slashes are converted and leading
	 * separators (UNC prefixes) are kept.
	 */
	public static String standardizePath(final String filePath){
	  // Uses this process's separator; standardizeClientPath below uses the client's.
	  return standardizePath(filePath, File.separator);
	}

  public static String standardizeClientPath(final String filePath) {
    return standardizePath(filePath, getClientFileSeparator());
  }
  
	public static String standardizePath(final String filePath, final String fileSeparator) {
		
          // Null passes through as null, and a blank path becomes "".
          if (filePath == null) {
              return null;
          }
		  String path = filePath.trim();
		  
		  if(path.contains(":///")) { // It is a URI, return it as is.
			  return path;
		  }

		  if(path.length() == 0) return "";

		  // is this a windows separator of "\\"?
		  final boolean winSep = fileSeparator.charAt(0)=='\\';

		  // regular expression matching runs of the separator
		  final String fileSeparatorAsPartOfRegex = winSep?"[\\\\]+":"[/]+";

		  // replacement string for the separator (escaped for replaceAll)
		  final String separatorReplacement = winSep?"\\\\":"/";

		  // for windows separators, first convert any "/" to "\"
		  if(winSep) path = path.replaceAll("[/]+", separatorReplacement);

		  // count leading windows separators (kept as they are)
		  int leadingSepCount=0;
		  // Leading separators are counted only for backslash paths, which keeps a UNC prefix like
		  // "\\server" from being collapsed.
		  final char sepChar=fileSeparator.charAt(0);

		  while(path.length()>leadingSepCount && winSep && path.charAt(leadingSepCount)==sepChar) ++leadingSepCount;

		  final String leadingSeps = path.substring(0, leadingSepCount);

		  String bodyPath;

		  // collapse separator runs in the rest of the path; a path of
		  // only separators gets one more separator appended
		  if(leadingSepCount!=path.length())
			  bodyPath = path.substring(leadingSepCount).replaceAll(fileSeparatorAsPartOfRegex,separatorReplacement);
		  else
			  bodyPath = String.valueOf(sepChar);

		  // Examples: "/a//b/" with "/" gives "/a/b"; "\\\\srv//share\\" with "\" gives
		  // "\\srv\share"; a path of only "/" ends as "".
		  path = leadingSeps + bodyPath;

		  // strip the trailing separator
		  if(path.endsWith(fileSeparator)) path = path.substring(0, path.length()-fileSeparator.length());

		  return path;
	  }

    // Checks if file is located in a network location (Windows only).
    public static boolean isNetworkDrive(File file) {
        // Only drive-rooted Windows paths are checked; a file with a relative path has no root and
        // gives false.
        if (!isWindows) {
          return false;
        }
        Path root = file.toPath().getRoot();
        if (root != null) {
          return isNetworkDriveNative(root.toString());
        }
        return false;
    }
    private static native boolean isNetworkDriveNative(String driveLetterPath);
    
    public static boolean envmapPreprocess() {
      // Needs development mode and cs.envmappreprocess=on.
      if (SystemUtil.isDevelop()) {
        if (SystemUtil.systemProperties.getProperty("cs.envmappreprocess", "off").equals("on")) {
          return true;
        }
      }
      return false;
    }

	public static boolean useCCombo() {
		String s = System.getProperty("cs.swtcustomcombo");
	    // Enabled when the property is unset or exactly "true"; it only takes effect on Linux
	    // outside the widget proxy mode.
	    boolean enabled = (s == null) ? true : "true".equals(s) ? true : false;
	    if (isRWT() || !isLinux || !enabled) {
	    	return false;
	    }
	    return true;
	}
	
	public static boolean previewAssetManagement() {
            // These experimental switches all need development mode plus their own property set to
            // exactly "on".
            if (isDevelop() && systemProperties.getProperty("cs.previewassetmanagement", "off").equals("on")) {
                    return true;
            }
		return false;
	}
	
	public static boolean disableConditionalDebugLogging() {
		// True unless the property is exactly "off", so an unset property also disables the
		// logging.
		return !"off".equals(systemProperties.getProperty("cs.disableconditionaldebuglogging"));
	}

	public static String getRuntimeLocale() {
	  return systemProperties.getProperty("cs.runtimelocale", "");
	}
	
	public static boolean isExperimentalRendering() {
		if (isDevelop() && systemProperties.getProperty("cs.3dexpren", "off").equals("on")) {
			return true;
		}
		return false;
	}
	
    public static boolean isExperimentalSketchFiltering() {
        if (isDevelop()
                && systemProperties.getProperty("cs.3dsketchfiltering", "off").equals("on")) {
            return true;
        }
        return false;
    }
	
	public static boolean isInteractive3D() {
		if (isDevelop() && systemProperties.getProperty("cs.interactive3d", "off").equals("on")) {
			return true;
		}
		return false;
	}
	
	public static boolean isGizmoInteractivity() {
		if (isDevelop() && systemProperties.getProperty("cs.gizmointeractivity", "off").equals("on")) {
			return true;
		}
		return false;
	}
	
	public static boolean useTestClipboard() {
		// The test clipboard is used when running tests unless
		// cs.disabletestclipboard is on.
		return isRunningTest() && !"on".equals(systemProperties.getProperty("cs.disabletestclipboard", "off"));
  }

	public static boolean autoResolveDetailsInMesh() {
		return true;
	}
	
	public static boolean useGeometryCleanup() {
		return true;
	}
	
	  private static native int verifyCUDAinstallationNative(String[] message);

  public static CudaInstallationInfo verifyCUDAinstallation() {
    String[] message = new String[1];
    CudaInstallationInfo info = new CudaInstallationInfo();
    // The native result is used as an index into CUDAstatus, so its value must stay within the
    // enum's range.
    int result = verifyCUDAinstallationNative(message);
    info.status = SystemUtil.CUDAstatus.values()[result];
    if (message[0] == null || "".equals(message[0])) {
      return info;
    }
    // The message has the form "name:path//name:path"; splitting each entry on its first colon
    // only keeps drive letters, e.g. "cudart:C:\x" gives key cudart and value C:\x.
    for (String txt: message[0].split("//")) {
      String key = txt.split(":")[0];
      String value = txt.split(":", 2)[1];
      info.pathByName.put(key, value);
    }
    return info;
  }

  public static String getCUDAdefaultPath() {
    if (isWindows) {
      // Try environment variables first
      String cudaPath = getEnvironmentVariable("CUDA_PATH_V12_4");
      if (cudaPath != null) {
        return cudaPath;
      }
      cudaPath = getEnvironmentVariable("CUDA_PATH");
      if (cudaPath != null && cudaPath.contains("v12")) {
        return cudaPath;
      }
      
      // Check PATH for CUDA directories
      for (String path : getEnvironmentVariable("PATH").split(File.pathSeparator)) {
        if (path.contains("NVIDIA GPU Computing Toolkit\\CUDA\\v12.4")) {
          return path;
        }
      }

      String defaultPath = "C:\\Program Files\\NVIDIA GPU Computing Toolkit\\CUDA\\v12.4";
      File defaultDir = new File(defaultPath);
      if (defaultDir.exists() && defaultDir.isDirectory()) {
        return defaultPath;
      }
    } else if (isLinux) {
      // Linux first reads the version-specific loader config, returning the first non-comment line
      // that names an existing folder.
      File cudaConf = new File("/etc/ld.so.conf.d/cuda-12-4.conf");
      if (cudaConf.exists()) {
        Scanner scanner = null;
        try {
          scanner = new Scanner(cudaConf);
          while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.startsWith("#")) {
              File cudaDir = new File(line);
              if (cudaDir.exists() && cudaDir.isDirectory()) {
                return line;
              }
            }
          }
        } catch (Throwable t) {
          // OK.
        } finally {
          if (scanner != null) {
            scanner.close();
          }
        }
      }

      File ldConfDir = new File("/etc/ld.so.conf.d");
      if (ldConfDir.exists() && ldConfDir.isDirectory()) {
        // Otherwise any cuda-12 config file is tried; listFiles gives no defined order, so which
        // one is used first is not fixed.
        File[] configFiles = ldConfDir.listFiles((dir, name) -> name.startsWith("cuda-12") && name.endsWith(".conf"));
        if (configFiles.length > 0) {
          Scanner scanner = null;
          try {
            scanner = new Scanner(configFiles[0]);
            while (scanner.hasNextLine()) {
              String line = scanner.nextLine();
              if (!line.startsWith("#")) {
                File cudaDir = new File(line);
                if (cudaDir.exists() && cudaDir.isDirectory()) {
                  return line;
                }
              }
            }
          } catch (Throwable t) {
            // OK.
          } finally {
            if (scanner != null) {
              scanner.close();
            }
          }
        }
      }

      // Last fallbacks are the versioned install folder, then the generic one; "" means nothing
      // was found.
      String defaultLinuxPath = "/usr/local/cuda-12.4";
      File defaultLinuxDir = new File(defaultLinuxPath);
      if (defaultLinuxDir.exists() && defaultLinuxDir.isDirectory()) {
        return defaultLinuxPath;
      }

      String fallbackPath = "/usr/local/cuda";
      File fallbackDir = new File(fallbackPath);
      if (fallbackDir.exists() && fallbackDir.isDirectory()) {
        return fallbackPath;
      }
    }

    return "";
  }

  public static boolean mapCleanupSelections() {
    // Only the exact value "on" enables it.
    return "on".equals(systemProperties.getProperty("cs.mapcleanupselection"));
  }

}
