// Stand-in for Minecraft 1.21.1's MultiBufferSource: hands out a vertex buffer per RenderType; here they discard vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }
        };

        protected BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return DISCARD;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
