/*
 * Immutable tag holder built through MetadataBuilder: setters return the builder for chaining and
 * build copies the current values into a new Metadata.
 */
package com.mivorio.dev638528.app722231;

/**
 * The tags read from an audio file. A tag the file does not hold is null; empty() holds none.
 */
public final class Metadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's fields at build time, so later setter calls do not change an already
     * built object.
     */
    private Metadata(final MetadataBuilder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    public static Metadata empty() {
        // A builder with no setter called, so every field is null.
        return new MetadataBuilder().build();
    }

    /**
     * Reusable: each build call yields a separate object holding the values set so far.
     */
    public static final class MetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        /**
         * Setting null is allowed and leaves the tag absent.
         */
        public MetadataBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public MetadataBuilder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public MetadataBuilder setAlbum(final String album) {
            this.album = album;
            return this;
        }

        public MetadataBuilder setYear(final String year) {
            this.year = year;
            return this;
        }

        public MetadataBuilder setDuration(final String duration) {
            this.duration = duration;
            return this;
        }

        public MetadataBuilder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        public Metadata build() {
            return new Metadata(this);
        }
    }
}
