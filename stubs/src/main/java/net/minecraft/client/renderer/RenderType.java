// Stand-in for Minecraft 1.21.1's RenderType: a named draw state; the stand-in renderer draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    private static final RenderType DEBUG_STRUCTURE_QUADS = new RenderType("debug_structure_quads");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType debugStructureQuads() {
        return DEBUG_STRUCTURE_QUADS;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        // Makes a new instance on each call, whereas Minecraft caches one per texture.
        return new RenderType("entity_translucent[" + texture + "]");
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
