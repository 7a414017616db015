// Stand-in for the global property service of Forge's launcher (Forge is not served here).
package net.minecraftforge.fml.loading.mixin;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

// Properties keyed by their names (a record key compares by name).
@SuppressWarnings("unchecked")
public class StandInGlobalPropertyService implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}

    private final Map<IPropertyKey, Object> properties = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @Override public <T> T getProperty(IPropertyKey key) { return (T) properties.get(key); }
    @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) properties.getOrDefault(key, def); }
    @Override public void setProperty(IPropertyKey key, Object value) { properties.compute(key, (k, v) -> value); }

    @Override
    public String getPropertyString(IPropertyKey key, String def) {
        return Objects.toString(getProperty(key), def);
    }
}
