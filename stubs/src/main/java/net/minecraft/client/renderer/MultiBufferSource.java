// Stand-in for Minecraft 1.21.1's MultiBufferSource: hands out a vertex buffer per RenderType; here they count and discard vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private long vertices;
        private final VertexConsumer discard = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices++;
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
            return discard;
        }

        /** Host: how many vertices were handed to this source so far (they are not drawn). */
        public long vertexCount() {
            return vertices;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
