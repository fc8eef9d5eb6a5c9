package com.norvanex.crawlspace.api;

import java.util.Optional;

/**
 * CrawlSpace's face to other mods. A mod that judges a hero's senses hands in its
 * {@link Perception}; until one does, every check falls back to failing.
 */
public final class CrawlSpaceApi {

    private static volatile Perception perception;

    private CrawlSpaceApi() {}

    /** The perception handed in by another mod, if any. */
    public static Optional<Perception> perception() {
        return Optional.ofNullable(perception);
    }

    /** Hand in the perception to use from now on (the last one handed in wins). */
    public static void register(Perception given) {
        perception = given;
    }
}
