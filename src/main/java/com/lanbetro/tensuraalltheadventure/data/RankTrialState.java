package com.lanbetro.tensuraalltheadventure.data;

import java.util.List;

/**
 * One rank-trial instance.
 *
 * @param active whether the five-wave sequence has not settled yet
 * @param challengedRank the single rank challenged by this instance
 * @param wave wave index, 0..TOTAL_WAVES
 * @param nextWaveAt game time for the next wave
 * @param dimensionId registry id of the trial dimension
 * @param originX trial X origin
 * @param originY trial Y origin
 * @param originZ trial Z origin
 * @param entityUuids currently alive spawned mobs
 * @param arenaRadius arena radius, MIN_ARENA_RADIUS..MAX_ARENA_RADIUS
 * @param startedAt game time when the sequence began
 * @param sealedAt game time when the trial was sealed, not before startedAt
 */
public record RankTrialState(
        boolean active,
        AdventureRank challengedRank,
        int wave,
        long nextWaveAt,
        String dimensionId,
        int originX,
        int originY,
        int originZ,
        List<String> entityUuids,
        double arenaRadius,
        long startedAt,
        long sealedAt
) {
    public static final int TOTAL_WAVES = 5;
    public static final int MAX_TRIAL_ENTITIES = 16;
    public static final int MAX_DIMENSION_ID_LENGTH = 96;
    public static final double DEFAULT_ARENA_RADIUS = 64.0D;
    public static final double MIN_ARENA_RADIUS = 32.0D;
    public static final double MAX_ARENA_RADIUS = 128.0D;

    public RankTrialState(
            boolean active,
            AdventureRank challengedRank,
            int wave,
            long nextWaveAt,
            String dimensionId,
            int originX,
            int originY,
            int originZ,
            List<String> entityUuids
    ) {
        // The default radius of 64 and zero start and seal times pass the checks in the full
        // constructor.
        this(
                active,
                challengedRank,
                wave,
                nextWaveAt,
                dimensionId,
                originX,
                originY,
                originZ,
                entityUuids,
                DEFAULT_ARENA_RADIUS,
                0L,
                0L
        );
    }

    public RankTrialState(
            boolean active,
            AdventureRank challengedRank,
            int wave,
            long nextWaveAt,
            String dimensionId,
            int originX,
            int originY,
            int originZ,
            List<String> entityUuids,
            double arenaRadius,
            long startedAt,
            long sealedAt
    ) {
        // Null rank and dimension are normalized first, so the checks below never see null.
        challengedRank = challengedRank == null ? AdventureRank.RANKLESS : challengedRank;
        dimensionId = dimensionId == null ? "" : dimensionId;
        // This throws on a null list or null elements. The stored list is unmodifiable.
        entityUuids = List.copyOf(entityUuids);
        // TOTAL_WAVES itself is allowed, so the index runs 0..5 inclusive.
        if (wave < 0 || wave > TOTAL_WAVES) {
            throw new IllegalArgumentException("Invalid rank-trial wave: " + wave);
        }
        if (nextWaveAt < 0L) {
            throw new IllegalArgumentException("Invalid rank-trial wave time");
        }
        // NaN and infinite radii are rejected. Because sealedAt must not precede startedAt, a
        // sealedAt of 0 is only valid while startedAt is 0.
        if (!Double.isFinite(arenaRadius)
                || arenaRadius < MIN_ARENA_RADIUS
                || arenaRadius > MAX_ARENA_RADIUS
                || startedAt < 0L
                || sealedAt < startedAt) {
            throw new IllegalArgumentException("Invalid rank-trial arena state");
        }
        // At most 16 mob ids may be tracked, and none may be blank.
        if (entityUuids.size() > MAX_TRIAL_ENTITIES
                || entityUuids.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Invalid rank-trial entity state");
        }
        // Only active states need a dimension; inactive() uses "".
        if (active && dimensionId.isBlank()) {
            throw new IllegalArgumentException("Active rank trial requires a dimension");
        }

        this.active = active;
        this.challengedRank = challengedRank;
        this.wave = wave;
        this.nextWaveAt = nextWaveAt;
        this.dimensionId = dimensionId;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.entityUuids = entityUuids;
        this.arenaRadius = arenaRadius;
        this.startedAt = startedAt;
        this.sealedAt = sealedAt;
    }

    public int enemiesRemaining() {
        return entityUuids.size();
    }

    public boolean betweenWaves() {
        // An active trial with no tracked mobs is waiting for its next wave.
        return active && entityUuids.isEmpty();
    }

    public static RankTrialState inactive() {
        return new RankTrialState(false, AdventureRank.RANKLESS, 0, 0L, "", 0, 0, 0, List.of());
    }
}
