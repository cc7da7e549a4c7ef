/*
 * Opens the system file picker for a chosen MIME category and reports the picked files through the
 * option callbacks. chooseFile builds a GET_CONTENT intent, registers one app-wide activity-result
 * listener held in resultFunction, then launches a chooser. When the matching result arrives, the
 * listener removes itself, turns the returned URIs into ChooseFileImpl entries and checks how many
 * there are against options.count. chooseFileByJs only adapts the JSON form of the options.
 */
package uts.sdk.modules.limeChooseFile

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals

val UniErrorSubject = "chooseFile"

val UniErrors: Map<Number, String> = Map(_uA(
	_uA<Any>(9010001, "chooseFile:ok"),
	_uA<Any>(9010002, "ChooseFile:failed")
))

val REQUEST_CODE_CHOOSE_FILE = 42

var resultFunction : ((Int, Int, Intent?) -> Unit)? = null

/**
 * Only one listener is kept at a time: a call made while an earlier pick is still pending
 * unregisters the earlier listener, so that pick's callbacks never run.
 */
fun chooseFile(options : ChooseFileOption ){
	if(resultFunction !== null){
		UTSAndroid.offAppActivityResult(resultFunction!!);
	}
	val intent = Intent(Intent.ACTION_GET_CONTENT)
	var type :String  = "all"
	if(options.type !== null){
		type = options.type!!
	}
	// A type other than these four leaves the intent with no MIME type set.
	when(type){
		"all" ->{
			intent.setType("*/*")
		}
		"file" ->{
			intent.setType("*/*")
		}
		"video" ->{
			intent.setType("video/*")
		}
		"image" ->{
			intent.setType("image/*")
		}
	}
	intent.addCategory(Intent.CATEGORY_OPENABLE)

	// Multiple selection is turned off only when count equals 1.
	intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, if(numberEquals(options.count, 1)) false else true)

	resultFunction = ({ requestCode: Int, resultCode: Int, data:Intent? ->
		// Results for other request codes belong to other screens and are left alone.
		if(requestCode == REQUEST_CODE_CHOOSE_FILE) {
			UTSAndroid.offAppActivityResult(resultFunction!!)
			if(resultCode == Activity.RESULT_OK && data !== null){
				val clipData = data.clipData
				var files = UTSArray<ChooseFile>()
				if (clipData != null) {
					for(i in 0 until clipData.getItemCount()){
						val uri = clipData.getItemAt(i).uri
						var file = ChooseFileImpl(uri, options)
						if(file.path != ""){
							files.push(file)
						}
					}
				}else{
					if(data.getData() != null){
						var file = ChooseFileImpl(data.getData()!!,options)
						if(file.path != ""){
							files.push(file)
						}
					}
				}
				// With no count the limit is unbounded. For example, count 3 with 5 files picked
				// goes to the fail branch with 9010002. The same happens when every returned entry
				// has an empty path.
				var count = if(options.count !== null) options.count!! else Int.MAX_VALUE
				if(files.length > 0 && count >= files.length ){
					options.success?.invoke(ChooseFileSuccessCallbackResult(files,"chooseFile:ok"))
					options.complete?.invoke(GeneralCallbackResultImpl(9010001,"chooseFile:ok"))
				}else{
					var cr = GeneralCallbackResultImpl(9010002,"没有可用的文件或文件超过设置数量")
					options.fail?.invoke(cr)
					options.complete?.invoke(cr)
				}
			}else{
				var cr = GeneralCallbackResultImpl(9010002,"没有可用的文件")
				options.fail?.invoke(cr)
				options.complete?.invoke(cr)
			}
		}
	})
	UTSAndroid.onAppActivityResult(resultFunction!!)
	var activity = UTSAndroid.getUniActivity()!!
	activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_CHOOSE_FILE)
}


fun chooseFileByJs(options : ChooseFileOptionJSONObject ){
	chooseFile(ChooseFileOption(
		options.filename,
		options.count,
		options.type,
		options.extension,
		{ result -> options.success?.invoke(result) },
		{ result -> options.fail?.invoke(result) },
		{ result -> options.complete?.invoke(result) }
	))
}
