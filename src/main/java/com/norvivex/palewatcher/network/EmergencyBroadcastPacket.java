/*
 * Carries one int variant from server to client. On a client, handle starts the matching emergency
 * broadcast; on either side it then marks the packet handled.
 */
package com.norvivex.palewatcher.network;

import com.norvivex.palewatcher.client.EmergencyBroadcastClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmergencyBroadcastPacket(int variant) {

    public static void encode(EmergencyBroadcastPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.variant);
    }

    public static EmergencyBroadcastPacket decode(FriendlyByteBuf buffer) {
        return new EmergencyBroadcastPacket(buffer.m_130242_());
    }

    public static void handle(EmergencyBroadcastPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The nested supplier keeps EmergencyBroadcastClient from loading unless this runs on the
        // client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmergencyBroadcastClient.start(packet.variant));
        contextSupplier.get().setPacketHandled(true);
    }
}
