/*
 * Sets Glide's app-wide default bitmap decode format to PREFER_ARGB_8888, which is 32-bit colour
 * with alpha, when the Glide instance is built. It adds no components.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder applicationBuilder) {
        applicationBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
        // No components to register.
    }
}
