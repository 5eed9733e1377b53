// Stand-in for Minecraft 1.21.1's Packet: handed to its listener on the receiving side (no wire format here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
