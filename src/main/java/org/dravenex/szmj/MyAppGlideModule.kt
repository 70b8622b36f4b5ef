/*
 * Configures the app-wide Glide instance picked up through the GlideModule annotation.
 * registerComponents routes GlideUrl loads through OkHttp, and applyOptions sets default request
 * options, a memory cache and a disk cache under the app cache directory. Manifest parsing is
 * turned off, so Glide does not look for modules declared in the manifest.
 */
package org.dravenex.szmj

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import app.util2.UrlValidator
import java.io.File
import java.io.InputStream

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun isManifestParsingEnabled() = false
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // GlideUrl models are loaded as InputStreams over OkHttp, using the client from
        // UrlValidator.clientFactory().
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(UrlValidator.clientFactory())
        )
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)

        // One RequestOptions: a second setDefaultRequestOptions would replace the first.
        builder.setDefaultRequestOptions(
            RequestOptions().format(DecodeFormat.PREFER_RGB_565).timeout(30000).diskCacheStrategy(DiskCacheStrategy.ALL)
        )
        // 10 * 1024 * 1024 = 10,485,760 bytes of decoded resources kept in memory.
        builder.setMemoryCache(LruResourceCache(10 * 1024 * 1024L))
        // Glide builds the disk cache by calling this factory, not at this line; the lambda passes
        // the captured context to createDiskCache.
        builder.setDiskCache { createDiskCache(context) }
    }

    private fun createDiskCache(context: Context): DiskCache {
        // 创建缓存目录
        val cacheDir = File(context.cacheDir, "GlidePhoto")

        // 返回磁盘缓存实例
        return DiskLruCacheWrapper.create(cacheDir, INTERNAL_DISK_CACHE_SIZE.toLong())
    }

    companion object {
        /**
         * 200 * 1000 * 1000 = 200,000,000 bytes, which is decimal, unlike the 1024-based memory
         * cache size; it is widened to Long before it reaches DiskLruCacheWrapper.
         */
        private const val INTERNAL_DISK_CACHE_SIZE = 200 * 1000 * 1000
    }
}
