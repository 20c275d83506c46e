package com.mivorio.dev638528.app722231;

/**
 * Marks a task that reads a track's tags and hands them to a MetadataConsumer (MetadataLoader).
 */
public interface MetadataCallback {
}
