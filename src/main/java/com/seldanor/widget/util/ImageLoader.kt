/*
 * Loads widget pictures off the main thread. A lookup tries a memory LruCache, then a PNG in the
 * app cache folder, and only then the network. The result is posted back to the main looper.
 * Entries are keyed by URL together with the requested size, so one URL at 0x0 and at 20x30 are
 * separate entries. A download is scaled when both sizes are positive, then written to disk and to
 * memory. Failures are not stored, so a later call downloads again.
 */
package com.seldanor.widget.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 小组件图片加载：下载 http/https 图片，按 URL + 尺寸缓存在内存和应用缓存目录，
 * 宽高都大于 0 时缩放到该尺寸，否则使用原图。
 */
object ImageLoader {
	// 以 KB 计，最多占可用内存的 1/8
	private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
		// Counts each bitmap in whole KB to match the KB limit; e.g. 256 MB of max memory gives
		// 32768 KB, and a 30x40 ARGB bitmap of 4800 bytes counts as 4.
		override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
	}
	/**
	 * At most three loads run at once; further ones queue.
	 */
	private val executor = Executors.newFixedThreadPool(3)
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * 只查缓存（内存，其次磁盘），不访问网络；未缓存时返回 null
	 */
	fun loadBitmapFromCache(context: Context, url: String, width: Int = 0, height: Int = 0): Bitmap? =
		loadFromCache(context, cacheKey(url, width, height))

	fun loadScaledBitmapFromCache(context: Context, url: String, width: Int, height: Int): Bitmap? =
		loadBitmapFromCache(context, url, width, height)

	/**
	 * 后台线程读取缓存或下载，主线程回调；下载或解码失败时回调 null
	 */
	fun loadBitmapAsync(context: Context, url: String, width: Int = 0, height: Int = 0, callback: (Bitmap?) -> Unit) {
		val appContext = context.applicationContext ?: context
		executor.execute {
			val key = cacheKey(url, width, height)
			// Memory, then disk, then network; the callback is posted to the main looper even when
			// the result is null.
			val bitmap = loadFromCache(appContext, key) ?: download(appContext, url, key, width, height)
			mainHandler.post { callback(bitmap) }
		}
	}

	fun loadScaledBitmapAsync(context: Context, url: String, width: Int, height: Int, callback: (Bitmap?) -> Unit) =
		loadBitmapAsync(context, url, width, height, callback)

	private fun loadFromCache(context: Context, key: String): Bitmap? {
		memoryCache.get(key)?.let { return it }
		val file = cacheFile(context, key)
		// A file that exists but fails to decode also gives null, so the caller downloads again
		// and overwrites it.
		if (!file.exists()) return null
		val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
		memoryCache.put(key, bitmap)
		return bitmap
	}

	private fun download(context: Context, url: String, key: String, width: Int, height: Int): Bitmap? {
		return try {
			val connection = URL(url).openConnection() as HttpURLConnection
			connection.connectTimeout = 10_000
			connection.readTimeout = 15_000
			val bytes = try {
				// On an error status such as 404, getInputStream throws; the catch below turns
				// that into null.
				connection.inputStream.use { it.readBytes() }
			} finally {
				connection.disconnect()
			}
			// Bytes that are not a picture give null, and nothing is cached.
			val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
			// E.g. a 40x60 picture asked for at 20x30 is stored and returned at 20x30; with either
			// size 0 the decoded size is kept.
			val bitmap = if (width > 0 && height > 0) Bitmap.createScaledBitmap(decoded, width, height, true) else decoded
			val file = cacheFile(context, key)
			file.parentFile?.mkdirs()
			file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
			memoryCache.put(key, bitmap)
			bitmap
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
	}

	private fun cacheKey(url: String, width: Int, height: Int): String {
		// MD5 of "<url>@<w>x<h>" as 32 lowercase hex characters, safe as a file name; url@0x0 and
		// url@20x30 give different keys.
		val digest = MessageDigest.getInstance("MD5").digest("$url@${width}x$height".toByteArray())
		return digest.joinToString("") { "%02x".format(it) }
	}

	private fun cacheFile(context: Context, key: String) = File(File(context.cacheDir, "widget_images"), "$key.png")
}
