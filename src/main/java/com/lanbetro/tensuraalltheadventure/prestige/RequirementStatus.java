/*
 * Immutable checklist entry: stable id, shown label, met flag, trial marker.
 */
package com.lanbetro.tensuraalltheadventure.prestige;

public record RequirementStatus(String id, String label, boolean complete, boolean trial) {}
