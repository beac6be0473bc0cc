// Stand-in for the process environment: under Robolectric android.system.Os.setenv does
// nothing and Os.getenv returns null. Both go through libcore's Linux, so this shadow of it keeps
// the variables, and what onCreate sets for the engine can be read back with Os.getenv.
package online.altevel.stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowEnvironment extends ShadowLinux {

    private static final Map<String, String> variables = new HashMap<>();

    @Implementation
    protected String getenv(String name) {
        return variables.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !variables.containsKey(name)) {
            variables.put(name, value);
        }
    }

    /** Forgets every variable, as a new process starts with none of the engine's. */
    public static void clear() {
        variables.clear();
    }
}
