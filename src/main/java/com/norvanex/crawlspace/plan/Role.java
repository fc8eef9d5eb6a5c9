package com.norvanex.crawlspace.plan;

/** The functional roles a room can play, each with a one-letter code. */
public enum Role {
  ENTRY('E'),
  EXIT('X'),
  ROOM('R'),
  HALL('H'),
  GUARD('G'),
  TREASURE('T'),
  SECRET('S'),
  LAIR('L'),
  FALSE_LAIR('F'),
  OBJECTIVE('O'),
  SHRINE('W'),
  KEY('K'),
  PUZZLE('P');

  /**
   * Codes are all distinct; SHRINE uses W because SECRET holds S.
   */
  public final char letter;

  Role(char letter) {
    this.letter = letter;
  }

}
