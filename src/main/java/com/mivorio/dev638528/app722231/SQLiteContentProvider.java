package com.mivorio.dev638528.app722231;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a sqlite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread, so each thread keeps its own transaction flag.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
