package com.norvanex.crawlspace.plan;

import java.util.List;

/**
 * A whole dungeon: level 0's floor lies {@code depth} blocks under the origin, each next level
 * {@code spacing} lower.
 */
public record DungeonPlan(long seed, int depth, int spacing, List<LevelPlan> levels) {
}
