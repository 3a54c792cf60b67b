// Plain stand-in for Forge's NetworkRegistry: named channels with the protocol versions both sides accept.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version;
        private Predicate<String> clientAccepts;
        private Predicate<String> serverAccepts;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepts) {
            this.clientAccepts = accepts;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepts) {
            this.serverAccepts = accepts;
            return this;
        }

        public SimpleChannel simpleChannel() {
            // One process plays both sides, so each side's check is made against the other's version here.
            String protocol = version.get();
            if (!clientAccepts.test(protocol) || !serverAccepts.test(protocol)) {
                // Forge builds the channel anyway and refuses the connection at the login
                // handshake instead; this stub throws here.
                throw new IllegalStateException("Channel " + name + " refuses its own protocol " + protocol);
            }
            SimpleChannel channel = new SimpleChannel(name);
            if (CHANNELS.putIfAbsent(name, channel) != null) {
                throw new IllegalArgumentException("Network channel " + name + " already registered.");
            }
            return channel;
        }
    }
}
