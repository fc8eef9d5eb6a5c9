package com.norvanex.crawlspace.plan;

/** How a corridor meanders between its two anchors. */
public enum CorridorStyle { STRAIGHT, ANGLED, WINDING, CURVED }
