// Plain stand-in for Minecraft's ResourceManager: finds resources as assets/<namespace>/<path> on the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public Optional<Resource> m_213713_(ResourceLocation location) {
        // Looks only on the classpath, unlike Minecraft, which searches the loaded resource packs.
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        return m_213713_(location);
    }
}
