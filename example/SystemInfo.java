import com.zentaria.systemutils.Json;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.systemutils.internal.CsPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Prints what SystemUtil finds out about this machine. Run after mvn -B verify:
 * java -cp "target/zentaria/plugins/*" example/SystemInfo.java
 */
public class SystemInfo {
    public static void main(String[] args) throws Exception {
        // Outside a framework: the plug-in loads its native library from the cs.root
        // that SystemUtil finds from its jar in plugins/.
        new CsPlugin().start(null);

        System.out.println("cs.root:     " + SystemUtil.getCsRoot());
        System.out.println("library:     " + SystemUtil.getLibPath("cssystemutil"));
        System.out.println("platform:    " + SystemUtil.Platform.current() + " "
                + SystemUtil.Architecture.current() + " (" + SystemUtil.getArchName() + ")");
        System.out.println("cpu:         " + SystemUtil.getCpuInfo() + ", AVX2 " + SystemUtil.isAVX2supported());
        System.out.println("processors:  " + SystemUtil.getNumberOfProcessors() + " cores, hyper-threading "
                + SystemUtil.isHyperThread() + ", " + SystemUtil.getNumberOfNUMANodes() + " NUMA node(s)");
        System.out.println("memory:      " + SystemUtil.getPhysicalMemory() + " MB physical, "
                + SystemUtil.getInternalClientMemory() + " MB resident");
        System.out.println("temp:        " + SystemUtil.getTempDir());
        System.out.println("settings:    " + SystemUtil.getSettingsDirName());
        System.out.println("host:        " + SystemUtil.getHostName());

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cores", SystemUtil.getNumberOfProcessors());
        data.put("cpu", SystemUtil.getCpuInfo());
        String json = Json.toJson(data);
        System.out.println("json:        " + json + " -> " + Json.parseJson(json));
    }
}
