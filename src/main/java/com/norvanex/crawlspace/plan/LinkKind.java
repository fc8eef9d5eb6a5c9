package com.norvanex.crawlspace.plan;

/** What kind of connection a link offers. */
public enum LinkKind { OPEN, DOOR, LOCKED, SECRET, ONEWAY }
