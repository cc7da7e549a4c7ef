package uts.sdk.modules.limeChooseFile

import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import java.io.File

/**
 * count: at most this many files (no count: no limit); type: all, file, video or image;
 * extension: the file extensions allowed.
 */
open class ChooseFileOption (
	open var filename : String? = null,
	open var count : Number? = null,
	open var type : String? = null,
	open var extension : UTSArray<String>? = null,
	open var success : ((result: ChooseFileSuccessCallbackResult) -> Unit)? = null,
	open var fail : ((result: GeneralCallbackResult) -> Unit)? = null,
	open var complete : ((result: GeneralCallbackResult) -> Unit)? = null
) : UTSObject()

/**
 * The same options as a page hands them over, with its callbacks.
 */
open class ChooseFileOptionJSONObject : UTSJSONObject() {
  open var filename: String? = null
  open var count: Number? = null
  open var type: String? = null
  open var extension: UTSArray<String>? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}

interface ChooseFile {
	var path : String
}

/**
 * Copies the picked content into the app's cache folder; path stays "" when the name has none of
 * the allowed extensions or the content can't be read.
 */
open class ChooseFileImpl (uri : Uri, options : ChooseFileOption) : ChooseFile {
	override var path : String = ""

	init {
		val context = UTSAndroid.getUniActivity()!!
		val resolver = context.contentResolver
		val name = options.filename ?: resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
			if (it.moveToFirst()) it.getString(0) else null
		} ?: uri.lastPathSegment ?: ""
		val extensions = options.extension
		if (extensions == null || extensions.isEmpty() || extensions.any { name.endsWith(it) }) {
			try {
				val file = File(context.cacheDir, name)
				resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
				path = file.absolutePath
			} catch (e : Exception) {
				e.printStackTrace()
			}
		}
	}
}

open class ChooseFileSuccessCallbackResult (
	@JsonNotNull open var files : UTSArray<ChooseFile>,
	@JsonNotNull open var errMsg : String,
) : UTSObject()

interface GeneralCallbackResult {
	var errCode : Number
	var errMsg : String
}

open class GeneralCallbackResultImpl (
	@JsonNotNull override var errCode : Number,
	@JsonNotNull override var errMsg : String,
) : UTSObject(), GeneralCallbackResult
