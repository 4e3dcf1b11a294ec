package dev.garnofen.block;

/** Marker for blocks that are part of a feedline. */
public interface FeedlineBlock {}
