/*
 * Result passed to widget callbacks: code 0 on success, 1 on failure.
 */
package uts.sdk.modules.utsSeldanorWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UtsSeldanorWidgetResult (
	@JsonNotNull open var code : Number,
	@JsonNotNull open var msg : String,
) : UTSObject()
