/*
 * Exports the widget API to script code and hands each call to Hybrid; the ByJs variants wrap a
 * UTSCallback as a Kotlin function.
 */
package uts.sdk.modules.utsSeldanorWidget

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

/**
 * On Android this only logs a message and never calls the callback.
 */
fun onOpenURL(callback: (String) -> Unit) {
    console.log("android不支持")
}

fun updateWidgetData(
    options: WidgetDataOptions,
    callback: (UtsSeldanorWidgetResult) -> Unit
) {
    Hybrid.updateWidgetData(options, callback)
}

fun updateAllWidgets() {
    Hybrid.updateAllWidgets()
}

fun setLogin(login: Boolean) {
    Hybrid.setLogin(login)
}

fun onOpenURLByJs(callback: UTSCallback) {
    onOpenURL() { result -> callback.invoke(result) }
}

/**
 * Copies name and jsonData into typed options before handing the call on.
 */
fun updateWidgetDataByJs(options: WidgetDataOptionsJSONObject, callback: UTSCallback) {
    updateWidgetData(WidgetDataOptions(
        name = options.name,
        jsonData = options.jsonData), { result -> callback.invoke(result) }
    )
}

fun updateAllWidgetsByJs() {
    updateAllWidgets()
}

fun setLoginByJs(login: Boolean) {
    setLogin(login)
}
