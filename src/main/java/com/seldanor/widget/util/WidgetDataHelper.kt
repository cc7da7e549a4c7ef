/*
 * Stores and removes one JSON file per widget on external storage, named widget_<name>_data.json
 * (for "menu", widget_menu_data.json). WidgetDataManager reads this same file before it falls back
 * to bundled assets. The location depends on the Android version, so each public method resolves
 * the file through getExternalDataFile first. A failed write returns false, and deleting a missing
 * file counts as success, so readers go back to the default data.
 */
package com.seldanor.widget.util

import android.content.Context
import android.os.Build
import android.os.Environment
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.File

object WidgetDataHelper {
	
	// 获取外部存储文件
	private fun getExternalDataFile(context: Context, widgetName: String): File? {
		// From Android 10 (API 29) the app's own Documents directory is used, which needs no
		// storage permission; older versions use a shared SeldanorWidget folder.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10及以上使用应用专属外部存储
			val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
			if (externalDir != null && !externalDir.exists()) {
				externalDir.mkdirs()
			}
			File(externalDir, "widget_${widgetName}_data.json")
		} else {
			// Android 9及以下使用公共外部存储
			@Suppress("DEPRECATION")
			val externalDir = File(Environment.getExternalStorageDirectory(), "SeldanorWidget")
			if (!externalDir.exists()) {
				externalDir.mkdirs()
			}
			File(externalDir, "widget_${widgetName}_data.json")
		}
	}
	
	// 写入小组件数据到文件
	fun writeWidgetData(context: Context, widgetName: String, jsonData: JSONObject): Boolean {
		val externalFile = getExternalDataFile(context, widgetName) ?: return false
		
		try {
			val jsonString = JSON.toJSONString(jsonData)
			// writeText replaces any earlier contents; an I/O failure is caught below and turns
			// into false.
			externalFile.writeText(jsonString)
			return true
		} catch (e: Exception) {
			e.printStackTrace()
			return false
		}
	}
	
	// 写入小组件数据对象
	fun writeWidgetDataObject(context: Context, widgetName: String, dataObject: JSONObject): Boolean {
		return writeWidgetData(context, widgetName, dataObject)
	}
	
	// 删除外部存储的小组件数据文件（恢复默认）
	fun deleteWidgetData(context: Context, widgetName: String): Boolean {
		val externalFile = getExternalDataFile(context, widgetName) ?: return false
		
		return if (externalFile.exists()) {
			externalFile.delete()
		} else {
			true
		}
	}
	
	// 获取小组件数据文件路径
	fun getExternalDataFilePath(context: Context, widgetName: String): String? {
		return getExternalDataFile(context, widgetName)?.absolutePath
	}
}
