/*
 * Drives a booted game host through a player's legacy points, legacy stats and soul memory. It
 * sends the same payloads the client pages send, then reads the results from the client-side
 * profile snapshot and from the chat. Each test first calls start, which boots a fresh host in its
 * own temp directory, and stop shuts that host down afterwards. Resets are simulated by setting
 * Tensura's reset counter and ticking, which is what earns legacy points and memory capacity.
 * Every payload helper ticks once after sending, so the reply is in the chat and in the synced
 * profile before the next assertion reads it.
 */
package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.LegacyAllocations;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityAction;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;
import com.lanbetro.tensuraalltheadventure.network.AllocateLegacyPointPayload;
import com.lanbetro.tensuraalltheadventure.network.ResetLegacyAllocationsPayload;
import com.lanbetro.tensuraalltheadventure.network.ToggleMemoryAbilityPayload;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.file.Path;
import java.util.List;

import host.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 5: legacy points and stats, and the soul memory. */
class LegacyMemoryTest {
    /**
     * JUnit hands each test a new empty directory, so every booted game starts from its own files.
     */
    @TempDir
    Path gameDir;
    /**
     * Replaced by start in every test and stopped after it.
     */
    private GameHost host;
    private ServerPlayer player;

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Two resets earn 6 points and 4 capacity, the amounts both chat lines report. Two Health
     * levels then lift max health from 20 to 30, which is 5 per level, and leave 6 - 2 = 4 points.
     */
    @Test
    void resetsPayLegacyPointsThatRaiseStatsUntilARespec() {
        start("HeirOf5");
        resets(2);
        assertTrue(host.chat().containsAll(List.of("Your 2 new reset(s) earned 6 legacy points.", "Your 2 new reset(s) raised your memory capacity by 4.")));
        assertEquals(6, profile().availableLegacyPoints());
        assertEquals(4, profile().memoryProfile().capacity());

        allocate("health", 2);
        assertEquals("Health raised to level 2/35.", lastChat());
        assertEquals(30.0F, player.getMaxHealth());
        assertEquals(4, profile().availableLegacyPoints());

        // The first respec is refused because the player has no experience levels, so the
        // allocation stays in place.
        respec();
        assertEquals("Respec costs 100 experience levels; you have 0.", lastChat());
        // 105 levels and 6 coins cover the 100-level, 5-coin price. That leaves 5 levels and 1
        // coin, refunds both points (4 + 2 = 6) and returns health to the base 20.
        player.giveExperienceLevels(105);
        host.give("tensura:stellar_gold_coin", 6);
        respec();
        assertEquals("Legacy respec complete: 2 points refunded. A respec costs 100 levels and 5 Stellar Gold Coins outside creative mode.", lastChat());
        assertEquals(5, player.experienceLevel);
        assertEquals(1, count("tensura:stellar_gold_coin"));
        assertEquals(20.0F, player.getMaxHealth());
        assertEquals(6, profile().availableLegacyPoints());
        assertEquals(LegacyAllocations.empty(), profile().legacyAllocations());
    }

    /**
     * 86 points are spent as 10 each on power, EP gain, magicules, spiritual health and aura (50),
     * then 35 on Health (85). A 36th Health press is refused at the cap, the first extra aura
     * press spends point 86, and the second finds none left. Aura therefore ends at 11.
     */
    @Test
    void eachLegacyStatGivesItsBonusUpToLevel35() {
        start("ScholarOf5");
        host.command("/tata legacy add 86");
        allocate("power", 10);
        allocate("ep_gain", 10);
        LivingEntity pig = (LivingEntity) host.spawn("minecraft:pig");
        float health = pig.getHealth();
        // An attack of 4.0 loses the pig 4.4 health, so 10 Power levels add 10% damage.
        host.attack(pig.getUUID().toString(), 4.0F);
        assertEquals(4.4, health - pig.getHealth(), 1e-4);
        // Tensura counts 1,000 gained EP; EP Gain 10 adds 2% of it.
        var existence = TensuraStorages.getExistenceFrom(player);
        double ep = existence.getEP();
        existence.setGainedEP(existence.getGainedEP() + 1000);
        // The gained EP is only counted on a later tick, so the game runs 20 ticks before EP is
        // compared.
        host.tick(20);
        assertEquals(ep + 20, existence.getEP(), 1e-6);

        for (String stat : List.of("magicules", "spiritual_health", "aura")) allocate(stat, 10);
        // All 36 presses are queued before one tick, so lastChat shows the reply to the last press
        // only.
        allocate("health", 36);
        assertEquals("Health is already at its maximum level.", lastChat());
        allocate("aura", 2);
        assertEquals("You have no legacy points to spend.", lastChat());
        assertEquals(new LegacyAllocations(10, 10, 10, 35, 10, 11), profile().legacyAllocations());
        // 35 Health levels at 5 each on the base 20 give 195.
        assertEquals(20.0 + 35 * 5, player.getMaxHealth(), 1e-6);
        // Checked against a base of 110: 10 magicule levels give +20% and 11 aura levels give
        // +22%, so both stats add 2% per level. 10 spiritual health levels give +30% on a base of
        // 20, which is 3% per level.
        assertEquals(1.2 * 110, player.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-6);
        assertEquals(1.22 * 110, player.getAttributeValue(TensuraAttributes.MAX_AURA), 1e-6);
        assertEquals(1.3 * 20, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), 1e-6);
    }

    /**
     * Each respec refusal leaves the allocation untouched. In creative mode the respec goes
     * through without taking the 100 levels or any of the 4 coins.
     */
    @Test
    void respecRefusalsAndTheFreeCreativeRespec() {
        start("SpenderOf5");
        respec();
        assertEquals("You have no allocated legacy points to refund.", lastChat());
        host.command("/tata legacy add 1");
        allocate("power", 1);
        player.giveExperienceLevels(100);
        // Four coins against a price of five fail on the coin check even though the level check
        // passes.
        host.give("tensura:stellar_gold_coin", 4);
        respec();
        assertEquals("Respec costs 5 Stellar Gold Coins; you carry 4.", lastChat());
        assertEquals(1, profile().legacyAllocations().power());

        host.setGameMode("creative");
        respec();
        assertEquals(0, profile().legacyAllocations().power());
        assertEquals(1, profile().availableLegacyPoints());
        assertEquals(100, player.experienceLevel);
        assertEquals(4, count("tensura:stellar_gold_coin"));
    }

    /**
     * Mastery 100 counts as mastered and 40 as still learning. The page lists each ability with
     * its classification and its memory cost.
     */
    @Test
    void memoryPageRemembersAndForgetsMasteredAbilities() {
        start("RemembererOf5");
        host.learnSkill("tensura:sticky_thread", 100);
        host.learnSkill("tensura:fire_bolt", 100);
        host.learnSkill("tensura:magic_sense", 40);
        // One reset gives the memory capacity needed to remember the cost-1 skill.
        resets(1);
        assertEquals(List.of("Magic Sense: Extra Skill, 2, learning", "Sticky Thread: Common Skill, 1, mastered",
                "Fire Bolt: Aspectual Magic, 2, mastered"), memoryPage());

        memory(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:sticky_thread");
        assertEquals("Sticky Thread is now remembered (cost 1).", lastChat());
        assertTrue(ability("tensura:sticky_thread").memorized());
        assertEquals(1, profile().memoryProfile().usedCapacity());

        // Forgetting frees the capacity again, but the ability stays learned because memory did
        // not grant it.
        memory(MemoryAbilityAction.FORGET, MemoryAbilityKind.SKILL, "tensura:sticky_thread");
        assertEquals("Sticky Thread is no longer remembered.", lastChat());
        assertFalse(ability("tensura:sticky_thread").memorized());
        assertTrue(ability("tensura:sticky_thread").learned());
        assertEquals(0, profile().memoryProfile().usedCapacity());
    }

    /**
     * Refusals are checked in order: not mastered, intrinsic to the race, and no Ultimate slot
     * unlocked yet. Then Great Sage (6) and Fire Bolt (2) fill all 8 capacity, so Sticky Thread
     * (1) no longer fits.
     */
    @Test
    void memoryCapacityAndUltimateSlotsLimitWhatIsRemembered() {
        start("ArchivistOf5");
        for (String skill : List.of("raphael", "beelzebuth", "uriel", "great_sage", "sticky_thread", "universal_perception", "fire_bolt")) {
            host.learnSkill("tensura:" + skill, 100);
        }
        host.learnSkill("tensura:magic_sense", 40);
        resets(4);
        assertEquals(8, profile().memoryProfile().capacity());
        assertEquals("Master Magic Sense before remembering it.", save("magic_sense"));
        assertEquals("Intrinsic skills belong to your race and cannot be remembered.", save("universal_perception"));
        assertEquals("An Ultimate Skill memory slot unlocks at reset 5.", save("raphael"));
        assertEquals("Great Sage is now remembered (cost 6).", save("great_sage"));
        // Fire Bolt is magic, while save always sends the SKILL kind, so this call uses memory
        // directly.
        memory(MemoryAbilityAction.SAVE, MemoryAbilityKind.MAGIC, "tensura:fire_bolt");
        assertEquals("Not enough memory capacity: it costs 1 and 8 of 8 is in use.", save("sticky_thread"));

        // Both are forgotten so that capacity is free for the two cost-12 Ultimate Skills.
        memory(MemoryAbilityAction.FORGET, MemoryAbilityKind.SKILL, "tensura:great_sage");
        memory(MemoryAbilityAction.FORGET, MemoryAbilityKind.MAGIC, "tensura:fire_bolt");
        resets(9);
        assertEquals(20, profile().memoryProfile().capacity());
        assertEquals("Raphael is now remembered (cost 12).", save("raphael"));
        assertEquals("Your soul can remember only one Ultimate Skill.", save("beelzebuth"));
        // With the one-Ultimate rule off, the refusal becomes a slot that unlocks at reset 10,
        // which needs more resets.
        GuildServerConfig.SINGLE_ULTIMATE_MEMORY.set(false);
        assertEquals("An Ultimate Skill memory slot unlocks at reset 10.", save("beelzebuth"));
        resets(12);
        // Raphael and Beelzebuth at 12 each give the used capacity of 24.
        assertEquals("Beelzebuth is now remembered (cost 12).", save("beelzebuth"));
        assertEquals("All 2 Ultimate Skill memory slots are in use.", save("uriel"));
        assertEquals(24, profile().memoryProfile().usedCapacity());
    }

    /**
     * Great Sage is learned at mastery 100 and remembered. After the reset scroll clears every
     * skill, the next counter rise gives it back mastered and marks it as granted by memory.
     */
    @Test
    void rememberedAbilitiesComeBackMasteredAfterAReset() {
        start("RebornOf5");
        host.learnSkill("tensura:great_sage", 100);
        resets(3);
        save("great_sage");

        // Tensura's skill reset scroll wipes every ability; the reset counter goes up.
        host.give("tensura:skill_reset_scroll", 1);
        host.useItem(20);
        assertTrue(SkillAPI.getSkillsFrom(player).getLearnedSkills().isEmpty());
        resets(4);
        assertEquals("Your soul memory restored 1 mastered abilities.", lastChat());
        assertEquals(100, SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse("tensura:great_sage")).orElseThrow().getMastery());
        assertTrue(ability("tensura:great_sage").memoryGranted());

        // Forgetting an ability that memory gave back takes it away again.
        memory(MemoryAbilityAction.FORGET, MemoryAbilityKind.SKILL, "tensura:great_sage");
        assertEquals("Great Sage is no longer remembered.", lastChat());
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse("tensura:great_sage")).isEmpty());
        assertTrue(profile().memoryProfile().abilities().isEmpty());
    }

    /**
     * Boots the game, joins the named player, and runs 20 ticks so the profile read by profile()
     * is filled in before the first assertion.
     */
    private void start(String name) {
        host = GameHost.boot(gameDir);
        player = host.joinPlayer(name);
        host.tick(20);
    }

    /** Tensura's reset counter reaches count; the guild reads it on its next refresh. */
    private void resets(int count) {
        host.setResetCounter(count);
        host.tick(20);
    }

    /** The "+1" button of the stat on the Legacy page, pressed times times. */
    private void allocate(String stat, int times) {
        for (int i = 0; i < times; i++) GameHost.sendToServer(new AllocateLegacyPointPayload(stat));
        host.tick(1);
    }

    /**
     * Sends the respec request and lets the server handle it on the next tick.
     */
    private void respec() {
        GameHost.sendToServer(new ResetLegacyAllocationsPayload());
        host.tick(1);
    }

    /**
     * Sends one save or forget for the given kind and ability id, then ticks once so the reply
     * reaches the chat.
     */
    private void memory(MemoryAbilityAction action, MemoryAbilityKind kind, String abilityId) {
        GameHost.sendToServer(new ToggleMemoryAbilityPayload(action, kind, abilityId));
        host.tick(1);
    }

    /**
     * Saves a tensura skill by its short name and returns the server's reply line.
     */
    private String save(String skill) {
        memory(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:" + skill);
        return lastChat();
    }

    /**
     * Formats each ability as "name: classification, cost, mastered|learning" in the profile's own
     * order, so assertions see that order.
     */
    private List<String> memoryPage() {
        return profile().memoryProfile().abilities().stream().map(a -> a.displayName() + ": " + a.classification() + ", " + a.cost()
                + ", " + (a.mastered() ? "mastered" : "learning")).toList();
    }

    /**
     * Throws if the ability is not on the memory page.
     */
    private MemoryAbilitySnapshot ability(String id) {
        return profile().memoryProfile().abilities().stream().filter(a -> a.abilityId().equals(id)).findFirst().orElseThrow();
    }

    /**
     * This is the client's synced copy, so assertions see only what the server has sent.
     */
    private AdventureProfileSnapshot profile() {
        return ClientAdventureData.profile();
    }

    /**
     * Totals that item across every inventory slot.
     */
    private int count(String itemId) {
        return player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)));
    }

    /**
     * Throws an index error if nothing has been said in chat yet.
     */
    private String lastChat() {
        return host.chat().get(host.chat().size() - 1);
    }
}
