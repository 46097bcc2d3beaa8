package com.bumptech.glide.annotation.compiler;

/**
 * Records OkHttpLibraryGlideModule so Glide's annotation processor can include it.
 */
@Index(modules = "com.pelvalin.integratech.utility.OkHttpLibraryGlideModule")
public class GlideIndexer_GlideModule_com_pelvalin_integratech_utility_OkHttpLibraryGlideModule {
}
