package com.norvanex.crawlspace.plan;

/** The eight room shapes. */
public enum Shape {
  /**
   * Gallery builds its hall and rooms all as RECT with full masks.
   */
  RECT, ROUNDED, CIRCLE, OCTAGON, CROSS, L, CAVE, HALL
}
