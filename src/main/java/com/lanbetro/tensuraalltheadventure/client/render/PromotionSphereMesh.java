/*
 * Builds, once when the class loads, a sphere tiled into 642 cells (12 pentagons and 630 hexagons)
 * by subdividing an icosahedron three times and taking its dual. build() grows one shared vertex
 * list through midpoint(), which uses key() so each edge split happens once per pass. It then
 * groups the resulting 1280 triangles by vertex, orders each group by angle, and derives the
 * geometry for each cell. The same key() also decides which cell owns each shared side, through a
 * map kept across all cells.
 */
package com.lanbetro.tensuraalltheadventure.client.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

final class PromotionSphereMesh {
    /**
     * Each array has one entry per side; entry i of midpoints, edgeNormals, insetNormals and
     * ownsEdges describes the side from corners[i] to corners[i + 1], wrapping at the end, while
     * inset[i] pairs with corners[i].
     */
    record Cell(
            Vec3 normal,
            Vec3[] corners,
            Vec3[] midpoints,
            Vec3[] inset,
            Vec3[] edgeNormals,
            Vec3[] insetNormals,
            boolean[] ownsEdges
    ) {}

    /**
     * Cells follow vertex index order, so the first 12 are the pentagons around the original
     * icosahedron corners.
     */
    static final List<Cell> CELLS = build();

    /** Builds the dual of a three times subdivided icosahedron: one cell around each vertex. */
    private static List<Cell> build() {
        double phi = (1.0 + Math.sqrt(5.0)) / 2.0;
        List<Vec3> vertices = new ArrayList<>();
        for (double[] raw : new double[][]{
                {-1, phi, 0}, {1, phi, 0}, {-1, -phi, 0}, {1, -phi, 0},
                {0, -1, phi}, {0, 1, phi}, {0, -1, -phi}, {0, 1, -phi},
                {phi, 0, -1}, {phi, 0, 1}, {-phi, 0, -1}, {-phi, 0, 1}
        }) {
            // Normalizing puts the twelve corners on the unit sphere, where every later midpoint
            // and face center is also projected.
            vertices.add(new Vec3(raw[0], raw[1], raw[2]).normalize());
        }

        List<int[]> faces = new ArrayList<>(List.of(
                new int[]{0, 11, 5}, new int[]{0, 5, 1}, new int[]{0, 1, 7}, new int[]{0, 7, 10}, new int[]{0, 10, 11},
                new int[]{1, 5, 9}, new int[]{5, 11, 4}, new int[]{11, 10, 2}, new int[]{10, 7, 6}, new int[]{7, 1, 8},
                new int[]{3, 9, 4}, new int[]{3, 4, 2}, new int[]{3, 2, 6}, new int[]{3, 6, 8}, new int[]{3, 8, 9},
                new int[]{4, 9, 5}, new int[]{2, 4, 11}, new int[]{6, 2, 10}, new int[]{8, 6, 7}, new int[]{9, 8, 1}
        ));
        // Each pass splits every triangle into four, so faces go 20, 80, 320, 1280 and vertices go
        // 12, 42, 162, 642.
        for (int pass = 0; pass < 3; pass++) {
            // A fresh map per pass, because each pass splits a new set of edges; within a pass, an
            // edge shared by two triangles gets a single midpoint vertex.
            Map<Long, Integer> midpoints = new HashMap<>();
            List<int[]> refined = new ArrayList<>();
            for (int[] face : faces) {
                int ab = midpoint(vertices, midpoints, face[0], face[1]);
                int bc = midpoint(vertices, midpoints, face[1], face[2]);
                int ca = midpoint(vertices, midpoints, face[2], face[0]);
                // Every child triangle keeps its parent's vertex order, so winding stays
                // consistent across passes.
                refined.add(new int[]{face[0], ab, ca});
                refined.add(new int[]{face[1], bc, ab});
                refined.add(new int[]{face[2], ca, bc});
                refined.add(new int[]{ab, bc, ca});
            }
            faces = refined;
        }

        List<List<Integer>> adjacentFaces = new ArrayList<>();
        for (int i = 0; i < vertices.size(); i++) {
            adjacentFaces.add(new ArrayList<>());
        }
        List<Vec3> faceCenters = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            int[] face = faces.get(i);
            // The normalized sum of the three vertices is the triangle centroid pushed out to the
            // sphere; these points become the cell corners.
            faceCenters.add(vertices.get(face[0]).add(vertices.get(face[1])).add(vertices.get(face[2])).normalize());
            for (int vertex : face) {
                adjacentFaces.get(vertex).add(i);
            }
        }

        List<Cell> cells = new ArrayList<>();
        Map<Long, Boolean> uniqueEdges = new HashMap<>();
        for (int vertexIndex = 0; vertexIndex < vertices.size(); vertexIndex++) {
            Vec3 center = vertices.get(vertexIndex);
            // Crossing the center with a nearly parallel axis would give an almost zero vector, so
            // near the poles the x axis is used instead.
            Vec3 worldUp = Math.abs(center.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 tangentX = center.cross(worldUp).normalize();
            // tangentX, tangentY and center form a right-handed frame, so a rising atan2 angle
            // runs counterclockwise seen from outside the sphere.
            Vec3 tangentY = center.cross(tangentX).normalize();
            List<Integer> cellFaces = adjacentFaces.get(vertexIndex);
            // Order the surrounding faces by angle around the cell center.
            cellFaces.sort(Comparator.comparingDouble(face -> {
                Vec3 offset = faceCenters.get(face).subtract(center);
                return Math.atan2(offset.dot(tangentY), offset.dot(tangentX));
            }));

            // This is 5 for the twelve original vertices and 6 for every vertex added by
            // subdivision.
            int count = cellFaces.size();
            Vec3[] corners = new Vec3[count];
            Vec3[] midpoints = new Vec3[count];
            Vec3[] inset = new Vec3[count];
            Vec3[] edgeNormals = new Vec3[count];
            Vec3[] insetNormals = new Vec3[count];
            boolean[] ownsEdges = new boolean[count];
            // Sides are keyed by the pair of face indices at their ends, which both neighboring
            // cells share, so putIfAbsent returns null only for whichever of the two cells has the
            // lower vertex index.
            for (int edge = 0; edge < count; edge++) {
                Vec3 corner = faceCenters.get(cellFaces.get(edge));
                Vec3 next = faceCenters.get(cellFaces.get((edge + 1) % count));
                corners[edge] = corner;
                // The normalized sum of the two corners is the point on the sphere halfway along
                // the side.
                midpoints[edge] = corner.add(next).normalize();
                // Moves each corner 12% of the way toward the center, then reprojects, giving a
                // slightly smaller polygon with the same orientation.
                inset[edge] = center.lerp(corner, 0.88).normalize();
                // Normal of the great-circle plane through the side; with counterclockwise
                // corners, the cell center lies on its positive side.
                edgeNormals[edge] = corner.cross(next).normalize();
                // Only the first cell to reach a shared edge owns it.
                ownsEdges[edge] = uniqueEdges.putIfAbsent(
                        key(cellFaces.get(edge), cellFaces.get((edge + 1) % count)), true) == null;
            }
            // Runs as a second loop because side i needs inset[i + 1], which the first loop has
            // not yet filled when it handles side i.
            for (int edge = 0; edge < count; edge++) {
                insetNormals[edge] = inset[edge].cross(inset[(edge + 1) % count]).normalize();
            }
            cells.add(new Cell(center, corners, midpoints, inset, edgeNormals, insetNormals, ownsEdges));
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(cells);
    }

    private static int midpoint(List<Vec3> vertices, Map<Long, Integer> midpoints, int first, int second) {
        // Appends the projected midpoint only on the first request for a pair and returns its
        // index; in pass one the first split yields index 12.
        return midpoints.computeIfAbsent(key(first, second), ignored -> {
            vertices.add(vertices.get(first).add(vertices.get(second)).normalize());
            return vertices.size() - 1;
        });
    }

    /** Order-independent key for an unordered pair of indices. */
    private static long key(int first, int second) {
        // The smaller index goes in the high 32 bits and the larger in the low ones, so key(5, 3)
        // and key(3, 5) both give (3L << 32) | 5.
        return ((long) Math.min(first, second) << 32)
                | Integer.toUnsignedLong(Math.max(first, second));
    }

    private PromotionSphereMesh() {}
}
