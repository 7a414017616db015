// Stand-in for Forge's LoadingModList (Forge is not served here).
package net.minecraftforge.fml.loading;

import java.net.URL;
import java.util.List;
import java.util.Map;

// The installed mods: every modId of a [[mods]] entry in a META-INF/mods.toml on the classpath.
public class LoadingModList {
    private final Map<String, URL> mods;

    LoadingModList(Map<String, URL> mods) {
        this.mods = mods;
    }

    /** The mods.toml declaring the mod, or null when it is not installed. */
    public URL getModFileById(String modId) {
        return mods.get(modId);
    }

    /** The ids of the installed mods (sent in the login query). */
    public List<String> getModIds() {
        return List.copyOf(mods.keySet());
    }
}
