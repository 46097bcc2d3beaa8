package com.bumptech.glide.annotation.compiler;

/**
 * Records the okhttp3-integration OkHttpLibraryGlideModule so Glide's annotation processor can include it.
 */
@Index(modules = "com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule")
public class GlideIndexer_GlideModule_com_pelvalin_integratech_utility_OkHttpLibraryGlideModule {
}
