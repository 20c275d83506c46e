/*
 * Reads tag metadata from a track asset on a background thread and hands the result to a
 * MetadataConsumer on the main thread. doInBackground uses only the first descriptor and builds a
 * Metadata from MediaMetadataRetriever fields. It returns Metadata.empty() when the descriptor is
 * null or reading throws a RuntimeException. Cancelling clears the consumer, so no result is
 * delivered afterwards.
 */
package com.mivorio.dev638528.app722231;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements MetadataCallback {
    
    /**
     * Set to null by onCancelled, which is why onPostExecute checks it.
     */
    private MetadataConsumer consumer;
    
    public MetadataLoader (MetadataConsumer consumer) {
        this.consumer = consumer;
    }
    
    @Override
    protected Metadata doInBackground(final AssetFileDescriptor... trackAsset) {
        
        return loadMetadata (trackAsset);
    }
    
    private static Metadata loadMetadata (final AssetFileDescriptor... trackAsset) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            
            // If no descriptors are passed, trackAsset[0] throws ArrayIndexOutOfBoundsException,
            // and the catch below turns that into Metadata.empty().
            if (trackAsset[0] != null) {
                final AssetFileDescriptor asset = trackAsset[0];
                // The offset and length restrict reading to the asset's range within the
                // underlying file.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                final Metadata.MetadataBuilder builder = new Metadata.MetadataBuilder();

                // Fall back to the album artist when the track has no artist
                return builder.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? 
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : 
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            }
        } 
        catch (RuntimeException ex) { 
            ex.printStackTrace();
        } 
        finally {
            // release() runs on every path, including after the return above.
            try {
                retriever.release();
            }
            catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached only when the descriptor is null or an exception was caught.
        return Metadata.empty();
    }
    
    @Override
    protected void onPostExecute (final Metadata result) {
        if (!isCancelled() && consumer != null) {
            consumer.onInfoLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        consumer = null;
    }
}
