/*
 * Keeps the latest arena state per owner, as received from server payloads, and draws each arena
 * every frame as a translucent shell of mesh cells with floor rings, contact ripples and a boss
 * summoning seal. accept() records or dissolves entries, and render() ages them out, culls distant
 * ones and calls dome() for each remaining arena. dome() lays every cell out through CellPose and
 * adds floor, contact and boss effects through the shared quad helpers. The static camera field,
 * set in render() before any drawing, turns world positions into camera-relative vertices. Entries
 * are cleared whenever the client level changes or the player logs out.
 */
package com.lanbetro.tensuraalltheadventure.client.render;

import com.lanbetro.tensuraalltheadventure.network.PromotionArenaPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side rendering of promotion arena domes: a cell-patterned shell that forms, shatters on dissolve, and carries floor rings, contact ripples and a boss summoning seal. */
@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT)
public final class PromotionDomeVisuals {
    /**
     * Number of straight segments used to approximate every flat ring.
     */
    private static final int SEGMENTS=64;
    /**
     * Ticks over which a dissolving dome's fade falls from 1 to 0; dome() uses the same span to
     * drive the shatter animation.
     */
    private static final double SHATTER_TICKS=24.0;
    private static final int VIOLET=0xFF9857F5;
    private static final int CYAN=0xFF76E7F5;
    private static final int WHITE=0xFFF3E6FF;
    /**
     * Palette that prism() cycles through, blending each entry into the next.
     */
    private static final int[] PRISM={0xFF995CFA,0xFF7D9CFF,0xFF76E7F5,0xFFCA87F5,0xFFEB9DDC,0xFFD7BBEF};
    private static final RenderType TYPE=RenderType.debugStructureQuads();
    /**
     * Arena visuals keyed by owner UUID; accept() keeps at most 16 entries.
     */
    private static final Map<UUID,Visual> ARENAS=new HashMap<>();
    /**
     * Level the stored entries belong to; any mismatch empties ARENAS so domes never carry over
     * into another level.
     */
    private static ClientLevel sourceLevel;
    /**
     * Camera position for the current frame, subtracted from every vertex by vertex() and
     * CellPose.
     */
    private static Vec3 camera=Vec3.ZERO;
    /**
     * received is the game time of the last active payload; dissolvedAt stays -1 until a dissolve
     * begins.
     */
    private static final class Visual{PromotionArenaPayload state;long received;long dissolvedAt=-1L;Visual(PromotionArenaPayload s,long r){state=s;received=r;}}
    /**
     * An inactive payload only starts a dissolve when it matches the stored run (same startedAt)
     * and no dissolve is already running, so stale or repeated shutdowns are ignored. A new owner
     * arriving at 16 entries evicts the entry with the oldest received time. An active payload
     * always replaces the entry, which resets dissolvedAt to -1.
     */
    public static void accept(PromotionArenaPayload p){ClientLevel level=Minecraft.getInstance().level;if(level==null)return;if(sourceLevel!=level){ARENAS.clear();sourceLevel=level;}if(!p.dimensionId().equals(level.dimension().location().toString()))return;long now=level.getGameTime();Visual old=ARENAS.get(p.ownerUuid());if(!p.active()){if(old!=null&&old.state.startedAt()==p.startedAt()&&old.dissolvedAt<0){old.state=p;old.dissolvedAt=now;}return;}if(ARENAS.size()>=16&&old==null)ARENAS.entrySet().stream().min(Comparator.comparingLong(e->e.getValue().received)).map(Map.Entry::getKey).ifPresent(ARENAS::remove);ARENAS.put(p.ownerUuid(),new Visual(p,now));}
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){ARENAS.clear();sourceLevel=null;}

    /**
     * A level change clears the entries and skips drawing for that frame. An arena not refreshed
     * for more than 80 ticks starts dissolving by itself. Fade example: 12 ticks after
     * dissolvedAt, fade = 1 - 12/24 = 0.5, and at 24 ticks the entry is removed. Arenas whose
     * centre is farther than radius+192 blocks from the camera stay stored but are not drawn.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.level!=sourceLevel){ARENAS.clear();sourceLevel=mc.level;return;}if(ARENAS.isEmpty())return;double now=mc.level.getGameTime()+event.getPartialTick().getGameTimeDeltaPartialTick(false);PoseStack pose=event.getPoseStack();pose.pushPose();camera=event.getCamera().getPosition();MultiBufferSource.BufferSource buffers=mc.renderBuffers().bufferSource();VertexConsumer out=buffers.getBuffer(TYPE);Matrix4f matrix=pose.last().pose();var it=ARENAS.values().iterator();while(it.hasNext()){Visual v=it.next();if(now-v.received>80&&v.dissolvedAt<0)v.dissolvedAt=(long)now;double fade=v.dissolvedAt<0?1:Math.clamp(1-(now-v.dissolvedAt)/SHATTER_TICKS,0,1);if(fade<=0){it.remove();continue;}if(camera.distanceToSqr(v.state.center())>Math.pow(v.state.radius()+192,2))continue;dome(out,matrix,v.state,now,fade);}buffers.endBatch(TYPE);pose.popPose();}

    /**
     * Because fracture*SHATTER_TICKS equals the time since the dissolve began, age stays at its
     * value from the moment of the dissolve, so formation stops advancing. Cells appear from the
     * equator toward the poles. For example, at formation 0.5 a cell is fully formed while
     * |normal.y| ≤ 0.52. Edges are drawn only on owned sides so shared edges are not doubled.
     * During fracture every cell draws all its sides, because the cells fly apart.
     */
    private static void dome(VertexConsumer out,Matrix4f m,PromotionArenaPayload a,double now,double fade){if(fade<=0)return;double fracture=1-fade;double age=Math.max(0,now-fracture*SHATTER_TICKS-a.startedAt());double preparation=a.sealedAt()-a.startedAt();double formation=preparation<=0?1:Math.clamp(age/preparation,0,1);double fx=Math.min(1.5,a.effects());double contactAge=now-a.contactAt();double contactStrength=(a.contactAt()>0&&contactAge>=0&&contactAge<18)?fx*(1-contactAge/18):0;Vec3 contactNormal=a.contact().subtract(a.center()).normalize();int n=0;for(PromotionSphereMesh.Cell c:PromotionSphereMesh.CELLS){Vec3 normal=c.normal();double facePhase=smooth(Math.clamp((formation*1.12-Math.abs(normal.y)+0.08)/0.12,0,1));double cfade=fade*(.3+.7*facePhase);double coherence=normal.x*0.26+normal.z*0.30+Math.abs(normal.y)*0.12+(fx>0?now*0.0018:0);int prism=fx>0?prism(coherence):VIOLET;int face=blend(VIOLET,prism,.38);double contactGlow=contactStrength*Math.exp(-Math.max(0,1-normal.dot(contactNormal))*190);double fractureFlash=fracture>0&&fracture<.20?Math.sin(fracture/.20*Math.PI)*.65:0;int edge=blend(prism,WHITE,Math.min(.9,.65+contactGlow*.20+fractureFlash));CellPose pose=new CellPose(out,m,a.center(),a.radius(),normal,fracture,n++);int faceA=(int)Math.min(160,255*a.opacity()*cfade*(1.65+.25*facePhase+contactGlow*.45+fractureFlash));if(faceA>0){int center=alpha(blend(face,WHITE,Math.min(.55,.10+contactGlow*.35+fractureFlash)),faceA);int ring=alpha(face,(int)(faceA*.72));for(int i=0;i<c.corners().length;i++){pose.vertex(normal,null,0,0,center);pose.vertex(c.corners()[i],null,0,0,ring);pose.vertex(c.midpoints()[i],null,0,0,ring);pose.vertex(c.corners()[(i+1)%c.corners().length],null,0,0,ring);}}int glowA=alpha(prism,(int)Math.min(150,(66+contactGlow*90+fractureFlash*100)*cfade));int lineA=alpha(edge,(int)Math.min(250,(205+contactGlow*40+fractureFlash*40)*cfade));int seamA=alpha(blend(prism,WHITE,.32),(int)Math.min(190,(110+contactGlow*95)*fx*cfade));for(int i=0;i<c.corners().length;i++){int nxt=(i+1)%c.corners().length;if(fracture>0||c.ownsEdges()[i]){Vec3 a1=c.corners()[i],mid=c.midpoints()[i],b=c.corners()[nxt];ribbon(pose,a1,mid,c.edgeNormals()[i],a.radius()*.012,.024,glowA);ribbon(pose,mid,b,c.edgeNormals()[i],a.radius()*.012,.024,glowA);ribbon(pose,a1,mid,c.edgeNormals()[i],a.radius()*.004,.036,lineA);ribbon(pose,mid,b,c.edgeNormals()[i],a.radius()*.004,.036,lineA);}if((seamA>>>24)>0)ribbon(pose,c.inset()[i],c.inset()[nxt],c.insetNormals()[i],a.radius()*.002,.028,seamA);}}double sealFade=fade*fade*(0.45+formation*0.55);Vec3 base=a.center().add(0,0.10,0);ring(out,m,base,a.radius(),0.13,alpha(VIOLET,(int)(145*sealFade)));ring(out,m,base.add(0,0.025,0),a.radius()-0.75,0.055,alpha(WHITE,(int)(100*sealFade)));if(fx<=0)return;double pulse=fx*sealFade;for(int i=0;i<24;i++){double angle=Math.PI*i/12+now*.002;Vec3 radial=new Vec3(Math.cos(angle),0,Math.sin(angle)),tangent=new Vec3(-radial.z,0,radial.x),center=base.add(radial.scale(a.radius()-.4)).add(0,.04,0);Vec3 p0=center.add(radial.scale(.65)),p1=center.subtract(radial.scale(.65)),p2=center.subtract(tangent.scale(.5)),p3=center.add(tangent.scale(.5));int color=alpha(WHITE,(int)Math.min(225,150*pulse));line(out,m,p0,p2,.065,color);line(out,m,p2,p1,.065,color);line(out,m,p1,p3,.065,color);line(out,m,p3,p0,.065,color);line(out,m,p0,p1,.035,alpha(VIOLET,(int)Math.min(210,125*pulse)));}
        // Ripples are left out once the shell has started to shatter.
        if(contactStrength>0&&fracture<=0)contact(out,m,a,contactAge,pulse);
        bossSeal(out,m,a,now,pulse);
    }

    /**
     * Moves each cell during the shatter. The cell flies outward along its normal by
     * fracture²·(radius·0.085+1.5), drops by 3·fracture², drifts sideways by an amount based on
     * its index, and shrinks to 0.38 of its size at fracture 1. For example, with radius 20 and
     * fracture 0.5, it moves 0.8 outward and 0.75 down. vertex() scales the cell and rotates it
     * about its own normal around the anchor point normal·radius, using Rodrigues' rotation
     * formula. The sign and speed of the spin alternate by index.
     */
    private static final class CellPose{final VertexConsumer out;final Matrix4f matrix;final Vec3 normal;final double x,y,z,radius,fracture,scale,sin,cos;CellPose(VertexConsumer out,Matrix4f matrix,Vec3 center,double radius,Vec3 normal,double fracture,int index){this.out=out;this.matrix=matrix;this.radius=radius;this.normal=normal;this.fracture=fracture;double airborne=fracture*fracture*(radius*.085+1.5);double lateral=fracture*Math.sin(index*2.399963)*.65;x=center.x-camera.x+normal.x*airborne+normal.z*lateral;y=center.y-camera.y+normal.y*airborne-fracture*fracture*3.0;z=center.z-camera.z+normal.z*airborne-normal.x*lateral;scale=1-smooth(fracture)*.62;double rotation=fracture*(0.35+(index%7)*0.10)*(index%2==0?1:-1);sin=Math.sin(rotation);cos=Math.cos(rotation);}void vertex(Vec3 u,Vec3 side,double width,double lift,int color){double px=u.x*(radius+lift),py=u.y*(radius+lift),pz=u.z*(radius+lift);if(side!=null){px+=side.x*width;py+=side.y*width;pz+=side.z*width;}if(fracture>0){px=(px-normal.x*radius)*scale;py=(py-normal.y*radius)*scale;pz=(pz-normal.z*radius)*scale;double dot=normal.x*px+normal.y*py+normal.z*pz;double rx=px*cos+(normal.y*pz-normal.z*py)*sin+normal.x*dot*(1-cos);double ry=py*cos+(normal.z*px-normal.x*pz)*sin+normal.y*dot*(1-cos);double rz=pz*cos+(normal.x*py-normal.y*px)*sin+normal.z*dot*(1-cos);px=normal.x*radius+rx;py=normal.y*radius+ry;pz=normal.z*radius+rz;}out.addVertex(matrix,(float)(x+px),(float)(y+py),(float)(z+pz)).setColor(color);}}
    /**
     * Draws a strip of the given width, centred on the segment a–b, offset both ways along side.
     * Nothing is drawn when the alpha is zero.
     */
    private static void ribbon(CellPose p,Vec3 a,Vec3 b,Vec3 side,double width,double lift,int color){if((color>>>24)==0)return;p.vertex(a,side,width/2,lift,color);p.vertex(b,side,width/2,lift,color);p.vertex(b,side,-width/2,lift,color);p.vertex(a,side,-width/2,lift,color);}
    /**
     * Builds a tangent basis u, v around the contact direction. The seed axis switches near the
     * poles so the cross product never vanishes. Draws three hexagonal rings whose radius grows by
     * 0.19 per tick, fading out over 18 ticks. The method returns when the contact point coincides
     * with the centre.
     */
    private static void contact(VertexConsumer out,Matrix4f m,PromotionArenaPayload a,double age,double fx){Vec3 n=a.contact().subtract(a.center()).normalize();if(n.lengthSqr()<.01)return;Vec3 seed=Math.abs(n.y)>.9?new Vec3(1,0,0):new Vec3(0,1,0),u=n.cross(seed).normalize(),v=n.cross(u).normalize();for(int ring=0;ring<3;ring++){double r=0.4+age*0.19+ring*0.36;int color=alpha(ring==1?VIOLET:WHITE,(int)Math.min(245,230*fx*(1-age/18)));for(int i=0;i<6;i++){double a0=Math.PI*i/3,a1=Math.PI*(i+1)/3;quad(out,m,onShell(a,n,u,v,r,a0),onShell(a,n,u,v,r,a1),onShell(a,n,u,v,Math.max(0,r-.10),a1),onShell(a,n,u,v,Math.max(0,r-.10),a0),color);}}}
    /**
     * Offsets from the contact point in the tangent plane, then projects back onto the sphere
     * 0.045 inside the shell.
     */
    private static Vec3 onShell(PromotionArenaPayload a,Vec3 n,Vec3 u,Vec3 v,double r,double angle){return a.center().add(n.scale(a.radius()).add(u.scale(Math.cos(angle)*r)).add(v.scale(Math.sin(angle)*r)).normalize().scale(a.radius()-.045));}
    /**
     * Plays for 70 ticks after the boss is summoned, with a sine envelope that peaks at 35 ticks.
     * Ten cyan diamonds orbit the boss and climb from 0.4 to 3.9 blocks, then wrap back down.
     */
    private static void bossSeal(VertexConsumer out,Matrix4f m,PromotionArenaPayload a,double now,double fx){double age=now-a.bossSummonedAt();if(a.bossSummonedAt()<=0||age<0||age>=70)return;double s=Math.sin(Math.PI*Math.min(1,age/70))*fx;if(s<=0)return;Vec3 c=a.bossPosition().add(0,.1,0);ring(out,m,c,4.2,.20,alpha(VIOLET,(int)Math.min(235,230*s)));ring(out,m,c.add(0,.02,0),3.3,.08,alpha(WHITE,(int)Math.min(240,230*s)));for(int i=0;i<10;i++){double angle=Math.PI*i/5+age*.025,y=0.4+(age*.07)%3.5;Vec3 r=new Vec3(Math.cos(angle),0,Math.sin(angle)),q=c.add(r.scale(3.8)).add(0,y,0),t=new Vec3(-r.z,0,r.x).scale(.18);quad(out,m,q.add(0,.7,0),q.add(t),q.add(0,-.7,0),q.subtract(t),alpha(CYAN,(int)Math.min(240,220*s)));}}
    /**
     * prism() maps the fractional part of value onto the palette. For example, 1.25 gives x = 1.5,
     * which blends PRISM[1] and PRISM[2] halfway, and the last entry wraps to the first. blend()
     * drops both inputs' alpha and returns an opaque colour. smooth() is the smoothstep curve
     * 3v²-2v³.
     */
    private static int prism(double value){double x=(value-Math.floor(value))*PRISM.length;int i=(int)x;return blend(PRISM[i],PRISM[(i+1)%PRISM.length],x-i);}private static int blend(int a,int b,double t){t=Math.clamp(t,0,1);int r=(int)(((a>>16)&255)*(1-t)+((b>>16)&255)*t),g=(int)(((a>>8)&255)*(1-t)+((b>>8)&255)*t),blue=(int)((a&255)*(1-t)+(b&255)*t);return 0xFF000000|r<<16|g<<8|blue;}private static double smooth(double v){return v*v*(3-2*v);}
    /**
     * Flat annulus in the XZ plane. The inner radius is clamped at 0, and the ring is skipped for
     * zero radius or zero alpha.
     */
    private static void ring(VertexConsumer out,Matrix4f m,Vec3 center,double radius,double width,int color){if(radius<=0||(color>>>24)==0)return;Vec3 x=new Vec3(1,0,0),z=new Vec3(0,0,1);for(int i=0;i<SEGMENTS;i++){double a0=Math.PI*2*i/SEGMENTS,a1=Math.PI*2*(i+1)/SEGMENTS;Vec3 p0=x.scale(Math.cos(a0)).add(z.scale(Math.sin(a0))),p1=x.scale(Math.cos(a1)).add(z.scale(Math.sin(a1)));quad(out,m,center.add(p0.scale(radius)),center.add(p1.scale(radius)),center.add(p1.scale(Math.max(0,radius-width))),center.add(p0.scale(Math.max(0,radius-width))),color);}}
    /**
     * The width offset is perpendicular to the segment within the horizontal plane. alpha()
     * replaces the top byte, clamped to 0–255.
     */
    private static void line(VertexConsumer out,Matrix4f m,Vec3 a,Vec3 b,double width,int color){if((color>>>24)==0)return;Vec3 forward=b.subtract(a).normalize(),side=new Vec3(-forward.z,0,forward.x).scale(width/2);quad(out,m,a.add(side),b.add(side),b.subtract(side),a.subtract(side),color);}private static int alpha(int rgb,int a){return rgb&0x00FFFFFF|Math.clamp(a,0,255)<<24;}
    private static void quad(VertexConsumer out,Matrix4f m,Vec3 a,Vec3 b,Vec3 c,Vec3 d,int color){vertex(out,m,a,color);vertex(out,m,b,color);vertex(out,m,c,color);vertex(out,m,d,color);}
    /**
     * Subtracts the camera position so the pose matrix receives camera-relative coordinates.
     */
    private static void vertex(VertexConsumer out,Matrix4f m,Vec3 p,int color){out.addVertex(m,(float)(p.x-camera.x),(float)(p.y-camera.y),(float)(p.z-camera.z)).setColor(color);}
    /**
     * Holds only static members and is never instantiated.
     */
    private PromotionDomeVisuals(){}
}
