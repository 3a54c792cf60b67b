// Plain stand-in for Forge's ServerStoppingEvent: posted as the server begins to stop, before it saves the world and its players leave.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
