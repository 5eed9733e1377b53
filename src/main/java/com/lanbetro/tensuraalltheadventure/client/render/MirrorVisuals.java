/*
 * Draws flat coloured telegraph shapes around a boss entity in the trial dimension, driven by the
 * latest MirrorVisualPayload. accept stores that payload with the level and game time at which it
 * arrived, and logout drops it. render runs on every frame, checks that the payload is fresh and
 * still matches a live entity, then picks shapes from the payload's stage and attack. The static
 * fields are shared by these three entry points. cameraOrigin must be set in render before any
 * helper runs, because vertex subtracts it from every point. The helpers build on each other:
 * vertex, then quad and quadGradient, then line, ring, ellipse and the composite shapes.
 */
package com.lanbetro.tensuraalltheadventure.client.render;

import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;
import com.lanbetro.tensuraalltheadventure.network.MirrorVisualPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT)
public final class MirrorVisuals {
    private static MirrorVisualPayload snapshot;
    private static ClientLevel sourceLevel;
    private static long received;
    private static Vec3 cameraOrigin = Vec3.ZERO;

    /**
     * With no level, or outside the trial dimension, the payload is dropped and the previous
     * snapshot stays. The game-time stamp is what render's 20-tick age check compares against.
     */
    public static void accept(MirrorVisualPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && ReincarnationTrialManager.isTrialDimension(level)) {
            snapshot = payload;
            sourceLevel = level;
            received = level.getGameTime();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // received is not reset here; once snapshot is null, render returns before it reads
        // received.
        snapshot = null;
        sourceLevel = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // RenderLevelStageEvent fires once per stage, so this keeps drawing to a single pass per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // Reading the field once keeps one payload for the whole frame, even if accept replaces
        // the snapshot meanwhile.
        MirrorVisualPayload payload = snapshot;
        // Snapshots older than 20 ticks or from another level are ignored
        if (payload == null || mc.level == null || mc.level != sourceLevel
                || mc.level.getGameTime() - received > 20L || !ReincarnationTrialManager.isTrialDimension(mc.level)) {
            return;
        }
        Entity boss = mc.level.getEntity(payload.entityId());
        // The UUID check rejects a different entity that now holds the same numeric id.
        if (boss == null || !boss.isAlive() || !boss.getUUID().equals(payload.bossUuid())) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        double age = Math.max(0.0, now - payload.started());
        // Example: started 100, until 160, now 130.5 gives age 30.5 and progress 30.5/60, about
        // 0.51. The max(1L, …) keeps the divisor at least 1 when until is not after started.
        double progress = Math.clamp(age / Math.max(1L, payload.until() - payload.started()), 0.0, 1.0);
        Vec3 at = boss.getPosition(partial);
        Vec3 origin = payload.origin();
        Vec3 aim = payload.aim();

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Must be assigned before the first vertex call, because every vertex is written relative
        // to this camera position.
        cameraOrigin = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f mat = pose.last().pose();
        // Colours are ARGB ints with a full-alpha top byte. Phase 2 switches the accent colour
        // used by every shape below.
        int blue = payload.phase() == 2 ? 0xFFF488C2 : 0xFF72E7FF;
        int white = 0xFFF2FCFF;

        if (payload.stage() == 0) {
            // Grows over the first 24 ticks and shrinks over the last 16. Example: age 12 gives
            // 0.5, and until − now = 8 gives 0.5, so the scale is 0.25.
            double scale = Math.min(1.0, age / 24.0) * Math.min(1.0, Math.max(0.0, (payload.until() - now) / 16.0));
            Vec3 right = aim.subtract(at).multiply(1, 0, 1).normalize();
            right = new Vec3(-right.z, 0, right.x);
            // When aim is straight above or below the entity, the flattened direction is near
            // zero, so +X is used instead.
            if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
            Vec3 center = at.add(0, 2.9, 0);
            // Width 0 makes ellipse fan every segment to the centre, which gives a filled
            // translucent backdrop behind the two outlines.
            ellipse(out, mat, center, right, 1.65 * scale, 2.9 * scale, 0.0, 0x55312B68);
            ellipse(out, mat, center, right, 1.9 * scale, 3.05 * scale, 0.13, blue);
            ellipse(out, mat, center, right, 2.15 * scale, 3.3 * scale, 0.04, white);
            ring(out, mat, at.add(0, .05, 0), 3.9, 0.17, blue);
            ring(out, mat, at.add(0, .06, 0), 3.25, 0.06, white);
            spokes(out, mat, at.add(0, .08, 0), 3.3, 4.4, now * 0.022, blue);
            // Eight markers 45° apart orbit at radius 2.8 and turn 0.035 rad per tick. They bob at
            // twice the orbit frequency.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0 + now * 0.035;
                Vec3 orbit = at.add(Math.cos(angle) * 2.8, 1.7 + Math.sin(angle * 2.0) * 0.9, Math.sin(angle) * 2.8);
                Vec3 x = right.scale(0.18);
                Vec3 y = new Vec3(0, 0.55, 0);
                quad(out, mat, orbit.add(y), orbit.add(x), orbit.subtract(y), orbit.subtract(x), white);
            }
            // After tick 55 a ring expands 0.3 blocks per tick, up to 10 blocks, and fades as
            // progress nears 1. Example: age 75 gives radius 6.
            if (age > 55.0) {
                ring(out, mat, at.add(0, 0.09, 0), Math.min(10.0, (age - 55.0) * 0.3), 0.25, alpha(blue, (int) (220.0 * (1.0 - progress))));
            }
        } else if (payload.stage() == 2 || (payload.stage() == 3 && payload.attack() == 2)) {
            int warning = 0xFFFF7185;
            double pulse = 0.5 + 0.5 * Math.sin(age * 0.35);
            if (payload.attack() == 2) {
                disc(out, mat, aim.add(0, .045, 0), 5.0, alpha(warning, 25 + (int) (pulse * 15.0)));
                ring(out, mat, aim.add(0, .075, 0), 5.0, 0.13, warning);
                // The white ring shrinks from radius 5 down to 0.15 as progress runs from 0 to 1,
                // so it acts as a countdown.
                ring(out, mat, aim.add(0, .09, 0), Math.max(0.15, 5.0 * (1.0 - progress)), 0.08, white);
                spokes(out, mat, aim.add(0, .10, 0), 4.55, 5.0, now * 0.012, warning);
                line(out, mat, aim.add(-0.65, 0.11, 0), aim.add(0.65, 0.11, 0), 0.10, white);
                line(out, mat, aim.add(0, 0.11, -0.65), aim.add(0, 0.11, 0.65), 0.10, white);
            } else {
                Vec3 forward = aim.subtract(origin).normalize();
                // Attacks other than 2 get a lane from origin to aim. Its half-width is 2.1 for
                // attack 0 and 1.8 otherwise.
                Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(payload.attack() == 0 ? 2.1 : 1.8);
                Vec3 start = origin.add(0, .045, 0);
                Vec3 end = aim.add(0, .045, 0);
                quadGradient(out, mat, start.add(side), end.add(side), end.subtract(side), start.subtract(side), alpha(warning, 12), alpha(warning, 48));
                line(out, mat, start.add(side), end.add(side), 0.09, warning);
                line(out, mat, start.subtract(side), end.subtract(side), 0.09, warning);
                // shift cycles through 0–0.2, so chevrons spaced 0.2 apart along the lane scroll
                // toward aim. Four or five of them fit below t = 0.96.
                double shift = (age * 0.012) % 0.2;
                for (double t = 0.10 + shift; t < 0.96; t += 0.2) {
                    Vec3 sample = start.lerp(end, t).add(0, .025, 0);
                    line(out, mat, sample.subtract(forward.scale(0.8)).add(side.scale(0.45)), sample, 0.10, white);
                    line(out, mat, sample.subtract(forward.scale(0.8)).subtract(side.scale(0.45)), sample, 0.10, white);
                }
                ring(out, mat, origin.add(0, .07, 0), 0.7 + progress * 0.55, 0.06, white);
            }
        }

        // The crescent travels 1.5 blocks per tick from origin, capped at 24. Three fainter copies
        // trail behind it, and a thin white edge sits just ahead.
        if (payload.stage() == 3 && payload.attack() == 0) {
            Vec3 forward = aim.subtract(origin).normalize();
            Vec3 side = new Vec3(-forward.z, 0, forward.x);
            Vec3 wave = origin.add(forward.scale(Math.min(24.0, age * 1.5))).add(0, 0.35, 0);
            crescent(out, mat, wave.subtract(forward.scale(0.90)), side, 1.95, 1.40, 0.19, alpha(blue, 45));
            crescent(out, mat, wave.subtract(forward.scale(0.40)), side, 2.05, 1.55, 0.23, alpha(blue, 110));
            crescent(out, mat, wave, side, 2.10, 1.70, 0.26, blue);
            crescent(out, mat, wave.add(forward.scale(0.025)), side, 2.10, 1.70, 0.06, white);
        }

        if (payload.stage() == 3 && payload.attack() == 1) {
            Vec3 forward = aim.subtract(origin).normalize();
            Vec3 side = new Vec3(-forward.z, 0, forward.x);
            // Trails lengthen 0.7 blocks per tick, up to 4.5. Each higher band, at heights 0.45,
            // 0.9 and 1.35, is shorter, narrower and fainter.
            double trailLength = Math.min(4.5, age * 0.7);
            for (int i = 0; i < 3; i++) {
                double height = 0.45 + i * 0.45;
                Vec3 front = at.add(0, height, 0);
                Vec3 back = front.subtract(forward.scale(trailLength * (1.0 - i * 0.14)));
                taperedTrail(out, mat, front, back, side, 0.48 - i * 0.08, alpha(blue, 160 - i * 28));
            }
            Vec3 front = at.add(forward.scale(0.65)).add(0, 1.1, 0);
            line(out, mat, front, at.add(side.scale(1.1)).subtract(forward.scale(0.5)).add(0, 0.8, 0), 0.12, white);
            line(out, mat, front, at.subtract(side.scale(1.1)).subtract(forward.scale(0.5)).add(0, 0.8, 0), 0.12, white);
        }

        if (payload.stage() == 3 && payload.attack() == 2) {
            for (int i = 0; i < 4; i++) {
                // Four shards 90° apart circle the entity at radius 0.65, turning 0.16 rad per
                // tick.
                double angle = i * Math.PI / 2.0 + age * 0.16;
                Vec3 point = at.add(Math.cos(angle) * 0.65, 0.80, Math.sin(angle) * 0.65);
                shard(out, mat, point, new Vec3(Math.cos(angle), 0, Math.sin(angle)), 0.12, 0.50, alpha(blue, 170));
            }
        }

        // An 18-tick burst in which t runs from 0 to 1 and alpha fades from 230 to 0. Example: age
        // 9 gives t 0.5, ring radius min(5, 3.74) = 3.74 and fade 115.
        if (payload.stage() == 4 && payload.attack() == 2 && age < 18.0) {
            double t = age / 18.0;
            double radius = Math.min(5.0, 0.5 + age * 0.36);
            int fade = (int) (230.0 * (1.0 - t));
            ring(out, mat, at.add(0, .08, 0), radius, 0.24, alpha(blue, fade));
            ring(out, mat, at.add(0, .11, 0), Math.min(5.0, 0.3 + age * 0.28), 0.08, alpha(white, fade));
            for (int i = 0; i < 10; i++) {
                double angle = i * Math.PI / 5.0;
                Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                // Reach varies with i % 3, which staggers the ten shards placed 36° apart across
                // three distances.
                double reach = 1.5 + (i % 3) * 0.65 + t * 1.5;
                Vec3 shardCenter = at.add(direction.scale(reach)).add(0, Math.sin(Math.PI * t) * (1.0 + (i % 2) * 0.4), 0);
                shard(out, mat, shardCenter, new Vec3(-direction.z, 0, direction.x), 0.13 * (1.0 - t), 0.45 * (1.0 - t), alpha(blue, fade));
                line(out, mat, at.add(direction.scale(0.7)).add(0, .045, 0), at.add(direction.scale(Math.min(4.8, reach))).add(0, .045, 0), 0.05, alpha(white, fade / 2));
            }
        }

        // Every stage except 0 also gets a small ring under the entity.
        if (payload.stage() != 0) ring(out, mat, at.add(0, .03, 0), 0.85, 0.06, alpha(blue, 155));
        // Flushes the debug quads now, while this frame's pose is still pushed.
        buffers.endBatch(RenderType.debugQuads());
        pose.popPose();
    }

    /**
     * Splits a half-turn from −π/2 to π/2 into 48 segments in the plane of side and up, so angle 0
     * is the top. Thickness hangs downward and scales with cos^0.65, which makes it full at the
     * top and zero at both tips.
     */
    private static void crescent(VertexConsumer out, Matrix4f mat, Vec3 center, Vec3 side, double width, double height, double thickness, int color) {
        for (int i = 0; i < 48; i++) {
            double startAngle = -Math.PI / 2.0 + i * Math.PI / 48.0;
            double endAngle = -Math.PI / 2.0 + (i + 1) * Math.PI / 48.0;
            double ta = thickness * Math.pow(Math.max(0.0, Math.cos(startAngle)), 0.65);
            double tb = thickness * Math.pow(Math.max(0.0, Math.cos(endAngle)), 0.65);
            Vec3 pa = center.add(side.scale(Math.sin(startAngle) * width)).add(0, Math.cos(startAngle) * height, 0);
            Vec3 pb = center.add(side.scale(Math.sin(endAngle) * width)).add(0, Math.cos(endAngle) * height, 0);
            quad(out, mat, pa, pb, pb.add(0, -tb, 0), pa.add(0, -ta, 0), color);
        }
    }

    private static void taperedTrail(VertexConsumer out, Matrix4f mat, Vec3 front, Vec3 back, Vec3 side, double width, int color) {
        // Full width at front narrows to 0.04 at back. Alpha fades from the given colour to 0
        // along the trail.
        quadGradient(out, mat, front.add(side.scale(width)), back.add(side.scale(0.02)), back.subtract(side.scale(0.02)), front.subtract(side.scale(width)), color, alpha(color, 0));
    }

    private static void shard(VertexConsumer out, Matrix4f mat, Vec3 center, Vec3 side, double width, double height, int color) {
        // A kite: the tip rises height above centre, the lower point sits 0.4·height below, and
        // the side points are width across.
        quad(out, mat, center.add(0, height, 0), center.add(side.scale(width)), center.add(0, -height * 0.4, 0), center.subtract(side.scale(width)), color);
    }

    /**
     * The first and fourth corners take start and the others take end, so the colour blends across
     * from the first–fourth edge.
     */
    private static void quadGradient(VertexConsumer out, Matrix4f mat, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, int start, int end) {
        vertex(out, mat, first, start);
        vertex(out, mat, second, end);
        vertex(out, mat, third, end);
        vertex(out, mat, fourth, start);
    }

    private static int alpha(int color, int alphaValue) {
        // Replaces the top byte with the clamped alpha and keeps RGB. Example: alpha(0xFF72E7FF,
        // 45) gives 0x2D72E7FF. Negative or oversized inputs are clamped to 0–255.
        return (Math.clamp(alphaValue, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Ninety-six segments of π/48 close a full circle in the horizontal plane. The inner radius r
     * − width is clamped at 0, so width ≥ r fills the circle, which disc relies on.
     */
    private static void ring(VertexConsumer out, Matrix4f mat, Vec3 center, double r, double width, int color) {
        for (int i = 0; i < 96; i++) {
            double startAngle = i * Math.PI / 48.0;
            double endAngle = (i + 1) * Math.PI / 48.0;
            quad(out, mat,
                    center.add(Math.cos(startAngle) * r, 0, Math.sin(startAngle) * r),
                    center.add(Math.cos(endAngle) * r, 0, Math.sin(endAngle) * r),
                    center.add(Math.cos(endAngle) * Math.max(0, r - width), 0, Math.sin(endAngle) * Math.max(0, r - width)),
                    center.add(Math.cos(startAngle) * Math.max(0, r - width), 0, Math.sin(startAngle) * Math.max(0, r - width)),
                    color);
        }
    }

    private static void disc(VertexConsumer out, Matrix4f mat, Vec3 center, double r, int color) {
        ring(out, mat, center, r, r, color);
    }

    /**
     * Lies in the vertical plane spanned by right and up. An exact width of 0.0 collapses the
     * inner edge to the centre and fills the shape.
     */
    private static void ellipse(VertexConsumer out, Matrix4f mat, Vec3 center, Vec3 right, double rx, double ry,
            double width, int color) {
        for (int i = 0; i < 96; i++) {
            double startAngle = i * Math.PI / 48.0;
            double endAngle = (i + 1) * Math.PI / 48.0;
            Vec3 pa = center.add(right.scale(Math.cos(startAngle) * rx)).add(0, Math.sin(startAngle) * ry, 0);
            Vec3 pb = center.add(right.scale(Math.cos(endAngle) * rx)).add(0, Math.sin(endAngle) * ry, 0);
            Vec3 qa = width == 0.0 ? center
                    : center.add(right.scale(Math.cos(startAngle) * Math.max(0, rx - width)))
                    .add(0, Math.sin(startAngle) * Math.max(0, ry - width), 0);
            Vec3 qb = width == 0.0 ? center
                    : center.add(right.scale(Math.cos(endAngle) * Math.max(0, rx - width)))
                    .add(0, Math.sin(endAngle) * Math.max(0, ry - width), 0);
            quad(out, mat, pa, pb, qb, qa, color);
        }
    }

    /**
     * Twelve radial ribbons 30° apart run from inner to outer. rotation turns the whole set.
     */
    private static void spokes(VertexConsumer out, Matrix4f mat, Vec3 center, double inner, double outer, double rotation, int color) {
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0 + rotation;
            Vec3 d = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            line(out, mat, center.add(d.scale(inner)), center.add(d.scale(outer)), 0.14, color);
        }
    }

    private static void line(VertexConsumer out, Matrix4f mat, Vec3 from, Vec3 to, double width, int color) {
        Vec3 direction = to.subtract(from).normalize();
        // The offset is perpendicular within the horizontal plane, so the ribbon lies flat, half
        // the width on each side.
        Vec3 s = new Vec3(-direction.z, 0, direction.x).scale(width / 2.0);
        quad(out, mat, from.add(s), to.add(s), to.subtract(s), from.subtract(s), color);
    }

    /**
     * The debug-quads buffer takes vertices in groups of four, so corners go in a-b-c-d order
     * around the edge.
     */
    private static void quad(VertexConsumer out, Matrix4f mat, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        vertex(out, mat, a, color);
        vertex(out, mat, b, color);
        vertex(out, mat, c, color);
        vertex(out, mat, d, color);
    }

    // Positions are emitted relative to the camera
    private static void vertex(VertexConsumer out, Matrix4f mat, Vec3 point, int color) {
        out.addVertex(mat, (float) (point.x - cameraOrigin.x), (float) (point.y - cameraOrigin.y), (float) (point.z - cameraOrigin.z)).setColor(color);
    }

    private MirrorVisuals() {
    }
}
