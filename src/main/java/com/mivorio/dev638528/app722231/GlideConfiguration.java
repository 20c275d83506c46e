package com.mivorio.dev638528.app722231;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is set. PREFER_ARGB_8888 asks for 32-bit bitmaps with alpha.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder applicationBuilder) {
        applicationBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
