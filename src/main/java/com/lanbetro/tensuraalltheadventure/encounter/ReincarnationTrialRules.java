/*
 * Decides which skills are sealed for trial participants by reflecting on an optional tag class,
 * so the code has no compile-time dependency on it. Any reflective failure counts as untagged or
 * not regenerating, which leaves the skill usable. The checks build on each other: targeting
 * unwraps the target and uses the defensive rule, the defensive rule adds resistance tags to the
 * active rule, and the active rule covers sealed tiers plus regeneration. Participation is decided
 * by ReincarnationTrialManager.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reflective ManasCore tag checks. Sealed skill tiers are inferred from
 * their exposed skill tags.
 */
public final class ReincarnationTrialRules {
    private static final String TAGS_CLASS = "io.github.manasmods.tensura.data.TensuraSkillTags";

    private ReincarnationTrialRules() {
    }

    public static boolean isSealedSkillTier(Object instance) {
        return hasTag(instance, "UNIQUE_SKILLS") || hasTag(instance, "ULTIMATE_SKILLS");
    }

    public static boolean sealsActiveSkill(Object instance, LivingEntity owner) {
        return ReincarnationTrialManager.isTrialParticipant(owner)
                && (isSealedSkillTier(instance) || isRegenerationSkill(instance));
    }

    public static boolean sealsDefensiveSkill(Object instance, LivingEntity owner) {
        return ReincarnationTrialManager.isTrialParticipant(owner)
                && (sealsActiveSkill(instance, owner) || hasTag(instance, "RESISTANCE_SKILLS"));
    }

    /**
     * target is a wrapper whose get() returns the affected entity; non-living or unreadable
     * targets are never sealed.
     */
    public static boolean sealsTargetingSkill(Object instance, Object target) {
        LivingEntity owner = livingEntityValue(target);
        return owner != null && sealsDefensiveSkill(instance, owner);
    }

    public static boolean isTrialTarget(Object target) {
        LivingEntity owner = livingEntityValue(target);
        return owner != null && ReincarnationTrialManager.isTrialParticipant(owner);
    }

    private static LivingEntity livingEntityValue(Object changeable) {
        if (changeable == null) {
            return null;
        }
        try {
            // Calls a public no-argument get; if the method is missing or throws, the result is
            // null.
            Object value = changeable.getClass().getMethod("get").invoke(changeable);
            return value instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return null;
        }
    }

    private static boolean hasTag(Object instance, String fieldName) {
        if (instance == null) {
            return false;
        }
        try {
            // The tag field is looked up on every call. The instance is checked first, then
            // whatever getSkill returns; if getSkill is missing, the catch below returns false.
            Class<?> tagsClass = Class.forName(TAGS_CLASS);
            Field tagField = tagsClass.getField(fieldName);
            Object tag = tagField.get(null);
            if (tag == null) {
                return false;
            }
            if (invokeTagCheck(instance, tag)) {
                return true;
            }
            // Fall back to the wrapped skill.
            Object skill = instance.getClass().getMethod("getSkill").invoke(instance);
            return invokeTagCheck(skill, tag);
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Missing or changed optional API: treat as untagged.
            TensuraAllTheAdventure.LOGGER.debug("Could not inspect ManasCore skill tag {} during a trial.", fieldName, exception);
            return false;
        }
    }

    /**
     * Detects regeneration by substring: first the skill's lowercase simple class name, then the
     * instance's getSkillId text. Either containing "regenerat" in the forms listed counts.
     */
    private static boolean isRegenerationSkill(Object instance) {
        Object skill = skillFrom(instance);
        if (skill == null) return false;
        String className = skill.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (className.contains("regeneration") || className.contains("regenerate")) return true;
        try {
            Object value = instance.getClass().getMethod("getSkillId").invoke(instance);
            if (value == null) return false;
            String id = value.toString().toLowerCase(Locale.ROOT);
            return id.contains("regeneration") || id.contains("regenerate");
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }
    private static Object skillFrom(Object instance) {
        if (instance == null) return null;
        // Without a getSkill method the instance itself is treated as the skill.
        try { return instance.getClass().getMethod("getSkill").invoke(instance); }
        catch (ReflectiveOperationException | LinkageError e) { return instance; }
    }
    /**
     * Scans the public methods named is with one parameter that accepts the tag, and returns true
     * on the first that returns true. Exceptions from invoke propagate to the caller's catch.
     */
    private static boolean invokeTagCheck(Object target, Object tag) throws ReflectiveOperationException {
        if (target == null) return false;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals("is") || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(tag)) {
                continue;
            }
            Object result = method.invoke(target, tag);
            if (result instanceof Boolean value && value) {
                return true;
            }
        }
        return false;
    }
}
