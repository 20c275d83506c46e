/*
 * Callback with a single method that receives the loaded tags.
 */
package com.mivorio.dev638528.app722231;

/**
 * Receives the tags a MetadataLoader has read, on the main thread.
 */
public interface MetadataConsumer {
    void onInfoLoaded(Metadata metadata);
}
