package com.norvanex.crawlspace.plan;

/** A level's mood. DARK levels get no lights. */
public enum Feeling { NORMAL, DARK }
