/*
 * Typed options for updateWidgetData: the widget name and its data as a JSON string.
 */
package uts.sdk.modules.utsSeldanorWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WidgetDataOptions (
	@JsonNotNull open var name : String,
	@JsonNotNull open var jsonData : String
) : UTSObject()
