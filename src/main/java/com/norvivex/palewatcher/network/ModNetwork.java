/*
 * Builds the mod's one network channel, registers the emergency broadcast packet on it during
 * common setup, and offers a helper that sends that packet to a single player. register has to run
 * before sendEmergencyBroadcast is used, so common setup queues it once at startup.
 */
package com.norvivex.palewatcher.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "palewatcher", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both sides accept only the exact string "1", so a peer reporting any other protocol value
     * fails the version check for this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("palewatcher", "main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(version -> PROTOCOL.equals(version))
            .serverAcceptedVersions(version -> PROTOCOL.equals(version))
            .simpleChannel();

    private ModNetwork() {
    }

    public static void register() {
        // Discriminator 0 identifies this message on the channel; any further message type needs
        // its own unused id.
        CHANNEL.messageBuilder(EmergencyBroadcastPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EmergencyBroadcastPacket::encode)
                .decoder(EmergencyBroadcastPacket::decode)
                .consumerMainThread(EmergencyBroadcastPacket::handle)
                .add();
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers registration to the main thread after setup rather than running it on
        // a parallel loading thread.
        event.enqueueWork(ModNetwork::register);
    }

    public static void sendEmergencyBroadcast(ServerPlayer player, int variant) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new EmergencyBroadcastPacket(variant));
    }
}
