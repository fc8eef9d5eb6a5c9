package com.norvanex.crawlspace.build;

/**
 * A spot where something happens, at (x, y, z) from the site's origin on one level. What
 * {@code targets} holds depends on the kind: spawn spots for a room of monsters, the boss's spot
 * first for a boss or decoy, the stops of a cube's beat, a maze's jumps, a vault's token count
 * then its portcullis blocks, an objective room's {kind, job}, exit, anchor and places.
 */
public record Trigger(Kind kind, int level, int x, int y, int z, int[][] targets) {

  public enum Kind {
    ENCOUNTER, SURVIVAL, BOSS, DECOY, ALTAR, FORBIDDEN, CUBE, PUZZLE, ICE_BOARD, TELEPORT_MAZE,
    TOKEN_VAULT, TREASURE, LEVER, WINCH, ONEWAY, OBJECTIVE;

    /** A room of monsters that wakes when a player walks in. */
    public boolean isEncounter() {
      return this == ENCOUNTER || this == DECOY || this == BOSS;
    }
  }
}
