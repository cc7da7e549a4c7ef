/*
 * JSON-object form of the widget options, copied into WidgetDataOptions by updateWidgetDataByJs.
 */
package uts.sdk.modules.utsSeldanorWidget

import io.dcloud.uts.UTSJSONObject

open class WidgetDataOptionsJSONObject : UTSJSONObject() {
  open lateinit var name: String
  open lateinit var jsonData: String
}
