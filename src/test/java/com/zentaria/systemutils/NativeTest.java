/*
 * Checks the native-backed helpers of SystemUtil against what Linux itself reports through /proc
 * and /sys, after starting the plug-in once so the native library is loaded from cs.root the way
 * the product loads it. Processor facts are compared with folder counts and /proc/cpuinfo fields,
 * and memory with the JVM's operating system bean. Scheduler and license lookups are driven by
 * environment variables set through SystemUtil, and Windows-only calls are expected to give empty
 * answers. Variables and properties set here are not reset, so later tests see them.
 */
package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.systemutils.internal.CsPlugin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Design jobs 12-16: the native library, loaded the way the product loads it. */
class NativeTest {

    /**
     * Runs once before all tests; the calls below rely on the library that start loads, and start
     * throws if it cannot load it.
     */
    @BeforeAll
    static void startPlugin() throws Exception {
        new CsPlugin().start(null);
    }

    /**
     * Returns the trimmed text after the first colon of the first /proc/cpuinfo line that starts
     * with key, or null if no line matches; for example "model name : X" gives "X".
     */
    static String cpuinfo(String key) throws Exception {
        return Files.readAllLines(Path.of("/proc/cpuinfo")).stream().filter(l -> l.startsWith(key))
                .map(l -> l.substring(l.indexOf(':') + 1).trim()).findFirst().orElse(null);
    }

    /**
     * Counts entries named prefix followed by digits only, so cpu0 and cpu12 count while cpufreq
     * and cpuidle do not.
     */
    static long countNumbered(String dir, String prefix) {
        return Arrays.stream(new File(dir).list()).filter(n -> n.matches(prefix + "\\d+")).count();
    }

    /**
     * Goes through SystemUtil because the map behind System.getenv cannot be changed;
     * SystemUtil.getEnvironmentVariable then returns the new value.
     */
    static void env(String name, String value) {
        SystemUtil.setEnvironmentVariable(name, value);
    }

    @Test
    void machineInformation() throws Exception {
        long logical = countNumbered("/sys/devices/system/cpu", "cpu");
        int cores = SystemUtil.getNumberOfProcessors();
        // The result counts cores, so it lies between 1 and the logical CPU count; fewer cores
        // than logical CPUs means hyper-threading.
        assertTrue(cores >= 1 && cores <= logical);
        assertEquals(cores < logical, SystemUtil.isHyperThread());
        assertEquals(1, SystemUtil.getNumberOfGroups());
        // A machine with no node folders counts as one NUMA node.
        assertEquals(Math.max(1, countNumbered("/sys/devices/system/node", "node")), SystemUtil.getNumberOfNUMANodes());
        String model = cpuinfo("model name");
        // Without a model name line, the expected text is built from os.arch and the CPU
        // implementer and part fields.
        assertEquals(model != null ? model : System.getProperty("os.arch") + " CPU implementer "
                + cpuinfo("CPU implementer") + " part " + cpuinfo("CPU part"), SystemUtil.getCpuInfo());
        // Blanks are added on both sides, so " avx " cannot match inside "avx2".
        String flags = " " + cpuinfo("flags") + " ";
        assertEquals(flags.contains(" avx "), SystemUtil.isAVXsupported());
        assertEquals(flags.contains(" avx2 "), SystemUtil.isAVX2supported());
        assertEquals(flags.contains(" avx512f "), SystemUtil.isAVX512supported());
        assertEquals("Running_on_X#" + SystemUtil.getCpuInfo(), SystemUtil.getCpuInfoString());
        System.setProperty("cs.numasets", "2");
        System.setProperty("cs.np", "4");
        // With cs.numasets=2 and cs.np=4, 2 becomes the socket argument after '#' and 4 the core
        // argument after '@#'.
        assertEquals(" Using_X_sockets#2@ with_X_cores_on_Y#4", SystemUtil.getMulticoreInfo());
        // The model and solution tags come first, then the times with their trailing '#' dropped
        // (1#2# gives 1#2), then the machine facts starting with the two properties just set.
        assertTrue(SystemUtil.getSolutionInfoString("m", "sol1", "1#2#").startsWith(
                "modelinfo_m/sol1 = TIMES: 1#2;  MACHINE: numasets,2#np,4#ram,"));
        assertTrue(SystemUtil.usedMemory() > 0 && SystemUtil.usedMemory() <= SystemUtil.totalMemory());
    }

    @Test
    void processMemoryAgreesWithTheJvm() {
        // Indexes 0 to 3 hold resident, peak resident, virtual and peak virtual memory; index 4
        // holds physical memory in MB, as the comparison with the JVM shows.
        long[] info = SystemUtil.getProcessInfo();
        long resident = info[0], peakResident = info[1], virtual = info[2], peakVirtual = info[3];
        long physical = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize() / (1024 * 1024);
        assertTrue(resident > 0 && peakResident >= resident && virtual >= resident && peakVirtual >= virtual
                && resident <= info[4]);
        // A 1 MB difference from the JVM's figure is allowed for rounding.
        assertEquals(physical, SystemUtil.getPhysicalMemory(), 1);
        assertEquals(info[4], SystemUtil.getPhysicalMemory());
        // The MB figure is divided by 1000, not 1024, and printed with two decimals; for example
        // 16000 gives 16.00.
        assertEquals("Available_memory_X_GB#" + new DecimalFormat("#.00").format(info[4] / 1000.0F),
                SystemUtil.getMemoryInfo());
        assertTrue(SystemUtil.getComputerInfoString().contains("#ram," + info[4] + "#cpu,"));
    }

    @Test
    void processesPerHostFromSchedulerVariables() {
        // With no scheduler variables set, the count is 1.
        assertEquals(1, SystemUtil.getNrProcessesOnHost());
        // CCP_NODES holds a node count followed by host and count pairs; the pair for this host
        // gives 6.
        env("CCP_NODES", "2 " + SystemUtil.getHostName() + " 6 other 2");
        assertEquals(6, SystemUtil.getNrProcessesOnHost());
        // With cs.cluster on, NSLOTS divided by NHOSTS (8 / 2) gives 4, and a set
        // SLURM_NTASKS_PER_NODE then takes precedence with 3.
        env("NHOSTS", "2");
        env("NSLOTS", "8");
        System.setProperty("cs.cluster", "on");
        assertEquals(4, SystemUtil.getNrProcessesOnHost());
        env("SLURM_NTASKS_PER_NODE", "3");
        assertEquals(3, SystemUtil.getNrProcessesOnHost());
        // A non-numeric PBS_NUM_PPN brings the result down to 1 despite the other variables, and
        // cs.nnhost overrides all of them.
        env("PBS_NUM_PPN", "five");
        assertEquals(1, SystemUtil.getNrProcessesOnHost());
        System.setProperty("cs.nnhost", "5");
        assertEquals(5, SystemUtil.getNrProcessesOnHost());
    }

    @Test
    void environmentVariables() {
        // Setting a variable to null removes it.
        assertNull(SystemUtil.getEnvironmentVariable("CS_TEST_UNSET"));
        env("CS_TEST_VAR", "a=b c");
        assertEquals("a=b c", SystemUtil.getEnvironmentVariable("CS_TEST_VAR"));
        env("CS_TEST_VAR", null);
        assertNull(SystemUtil.getEnvironmentVariable("CS_TEST_VAR"));
        String path = SystemUtil.getEnvironmentVariable("PATH");
        // prependPathEnvironment leaves PATH unchanged here, as the check shows.
        SystemUtil.prependPathEnvironment("/opt/x");
        assertEquals(path, SystemUtil.getEnvironmentVariable("PATH"));
        SystemUtil.setGraphicsMagickEnvVars();
        // The expected folder sits under ext below cs.root, named with the lower-cased
        // architecture and ending in a slash.
        assertEquals(SystemUtil.getCsRoot() + "/ext/graphicsmagick/" + SystemUtil.getArchName().toLowerCase() + "/",
                SystemUtil.getEnvironmentVariable("MAGICK_CONFIGURE_PATH"));
    }

    @Test
    void licenseFileOrder(@TempDir Path tmp) throws Exception {
        // A set license variable wins and is returned unchanged; fl.license_file is cleared before
        // each next case.
        env("LMCOMSOL_LICENSE_FILE", "1718@server");
        assertEquals("1718@server", SystemUtil.setLicenseFile());
        System.clearProperty("fl.license_file");
        env("LMCOMSOL_LICENSE_FILE", null);
        File license = Files.createFile(tmp.resolve("license.dat")).toFile();
        // A cs.c property that names a file comes next; it is made absolute and copied into the
        // license variable.
        System.setProperty("cs.c", license.getPath());
        assertEquals(license.getAbsolutePath(), SystemUtil.setLicenseFile());
        assertEquals(license.getAbsolutePath(), SystemUtil.getEnvironmentVariable("LMCOMSOL_LICENSE_FILE"));
        System.clearProperty("fl.license_file");
        System.clearProperty("cs.c");
        env("LMCOMSOL_LICENSE_FILE", null);
        // With neither source set, the answer is license/license.dat under cs.root, and it is also
        // copied into the variable.
        String installed = SystemUtil.getCsRoot() + "/license/license.dat";
        assertEquals(installed, SystemUtil.setLicenseFile());
        assertEquals(installed, SystemUtil.getEnvironmentVariable("LMCOMSOL_LICENSE_FILE"));
    }

    @Test
    void windowsIntegrationAnswersNothingHere() {
        // Registry, shortcut, error mode, sleep, file association and network drive calls give
        // their empty answers here: null, -1 or false.
        assertNull(SystemUtil.getRegKey("HKLM", "SOFTWARE\\Zentaria", "", true));
        assertEquals(-1, SystemUtil.getRegKeyDWORD("HKCU", "Software", "x"));
        assertNull(SystemUtil.listRegSubKeys("HKLM", "SOFTWARE", false));
        assertFalse(SystemUtil.setRegKey("HKCU", "Software\\Zentaria", "x", "y", false));
        assertFalse(SystemUtil.delRegKey("HKCU", "Software\\Zentaria", false));
        assertNull(SystemUtil.getLocalAppData());
        assertNull(SystemUtil.getProfilesDir());
        assertFalse(SystemUtil.createShortcut("a", "", "b.lnk", "", 1, "", false, false, true));
        assertEquals(-1, SystemUtil.setErrorMode());
        assertFalse(SystemUtil.allowComputerSleep(false));
        assertFalse(SystemUtil.notifyFileAssocChanged());
        assertFalse(SystemUtil.registerMatlabComServer("/opt/matlab"));
        assertFalse(SystemUtil.isNetworkDrive(new File("/")));
        // Group names come back unchanged.
        assertEquals("Users", SystemUtil.getLocalizedGroupName("Users"));
    }

    @Test
    void programUsingFile(@TempDir Path tmp) throws Exception {
        File file = Files.createFile(tmp.resolve("open.txt")).toFile();
        // No process holds the file yet, so there is no program.
        assertNull(SystemUtil.getProgramUsingFile(file.getPath()));
        Process tail = new ProcessBuilder("tail", "-f", file.getPath()).start();
        try {
            String program = null;
            // Polls up to 50 times at 100 ms, about 5 s in all, because tail may not have opened
            // the file yet when start returns.
            for (int i = 0; i < 50 && program == null; i++) {
                TimeUnit.MILLISECONDS.sleep(100);
                program = SystemUtil.getProgramUsingFile(file.getPath());
            }
            assertEquals("tail", program);
        } finally {
            // tail -f does not exit on its own, so it is destroyed even when the assertion fails.
            tail.destroy();
        }
    }

    @Test
    void cudaIsNotInstalledHere() {
        // CUDA is reported as supported on this platform, while the installation check finds no
        // toolkit and no paths.
        assertTrue(SystemUtil.supportsCUDA());
        SystemUtil.CudaInstallationInfo info = SystemUtil.verifyCUDAinstallation();
        assertEquals(SystemUtil.CUDAstatus.NoToolkit, info.status);
        assertTrue(info.pathByName.isEmpty());
        // The default path is /usr/local/cuda when that folder exists, otherwise an empty string.
        assertEquals(new File("/usr/local/cuda").isDirectory() ? "/usr/local/cuda" : "", SystemUtil.getCUDAdefaultPath());
    }
}
