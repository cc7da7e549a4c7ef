package com.seldanor.widget.util

import android.content.Context
import android.os.Build
import android.os.Environment
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.File
import java.io.IOException

object WidgetDataManager {
	
	/**
	 * 检查是否是夜间模式
	 */
	fun isDarkMode(context: Context, widgetData: JSONObject?): Boolean {
		// A null object, or one with none of these keys, gives 0 or false and so light mode. Any
		// one of model==1, darkMode==1 or darkMode==true turns on dark mode.
		if(widgetData != null) {
			// 检查 data.model 或 data.darkMode
			return widgetData.getIntValue("model") == 1 || widgetData.getIntValue("darkMode") == 1 || widgetData.getBooleanValue("darkMode")
		} else {
			return false
		}
	}
	
	// 外部存储文件路径
	private fun getExternalDataFile(context: Context, widgetName: String): File? {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10及以上使用应用专属外部存储
			val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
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

	/**
	 * 读取 JSON 文件内容（返回完整JSON）
	 * 优先级：外部存储文件 > Assets 文件
	 *
	 * 使用独立文件存储，每个小组件有自己的数据文件
	 */
	fun readWidgetData(context: Context, widgetName: String): JSONObject? {
		val externalFile = getExternalDataFile(context, widgetName)
		// 优先从外部存储读取
		if (externalFile != null && externalFile.exists() && externalFile.canRead()) {
			// A read or parse failure here is only logged. Control then falls through to the
			// assets default instead of returning.
			try {
				val jsonString = externalFile.readText()
				return JSON.parseObject(jsonString)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

		// 外部存储没有数据，从 Assets 读取默认数据
		try {
			// The bundled default uses the same widget name with a "default_" prefix, e.g. "menu"
			// gives "default_widget_menu_data.json".
			val fileName = "default_widget_${widgetName}_data.json"
			val json = context.assets.open(fileName).bufferedReader().use { it.readText() }
			return JSON.parseObject(json)
		} catch (e: IOException) {
			e.printStackTrace()
			return null
		}
	}

	/**
	 * 读取小组件的 data 字段
	 * 优先级：外部存储文件 > Assets 文件
	 * 
	 * @return data 字段的 JSONObject，失败返回 null
	 */
	fun readWidgetDataObject(context: Context, widgetName: String): JSONObject? {
		val widgetData = readWidgetData(context, widgetName) ?: return null
		// Returns null when the file parses but has no "data" key.
		return widgetData.getJSONObject("data")
	}

	/**
	 * 检查是否有外部存储的小组件数据
	 */
	fun hasExternalData(context: Context, widgetName: String): Boolean {
		val externalFile = getExternalDataFile(context, widgetName)
		// Uses the same existence and readability test as readWidgetData. A true result still does
		// not promise the content parses.
		return externalFile != null && externalFile.exists() && externalFile.canRead()
	}

	/**
	 * 检查用户是否已登录
	 * 从 SharedPreferences 读取登录状态
	 */
	fun isLogin(context: Context): Boolean {
		// Login and global dark flags share one preferences file. Renaming PREF_NAME loses both
		// stored values.
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		return prefs.getBoolean(KEY_IS_LOGIN, false)
	}

	/**
	 * 设置用户登录状态
	 * App 可以通过调用此方法标记用户已登录
	 * 保存到 SharedPreferences
	 */
	fun setLogin(context: Context, isLogin: Boolean) {
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		// apply() writes to disk asynchronously. A read right after sees the new value from
		// memory.
		prefs.edit().putBoolean(KEY_IS_LOGIN, isLogin).apply()
	}

	/**
	 * 检查全局夜间模式状态
	 * 从 SharedPreferences 读取全局夜间模式设置
	 * 
	 * @param context Context
	 * @return true 表示全局夜间模式已开启，false 表示关闭
	 */
	fun isGlobalDark(context: Context): Boolean {
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		return prefs.getBoolean(KEY_IS_GLOBAL_DARK, false)
	}

	/**
	 * 设置全局夜间模式状态
	 * 保存到 SharedPreferences
	 * 
	 * @param context Context
	 * @param isGlobalDark true 表示开启全局夜间模式，false 表示关闭
	 */
	fun setGlobalDark(context: Context, isGlobalDark: Boolean) {
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		prefs.edit().putBoolean(KEY_IS_GLOBAL_DARK, isGlobalDark).apply()
	}
	
	// SharedPreferences 配置
	private const val PREF_NAME = "user_prefs"
	private const val KEY_IS_LOGIN = "is_login"
	private const val KEY_IS_GLOBAL_DARK = "is_global_dark"
}
