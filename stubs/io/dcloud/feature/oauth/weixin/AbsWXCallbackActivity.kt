// Stand-in for DCloud's WeChat sign-in callback Activity, which is not rebuilt: a plain Activity
// that WeChat would start after sign-in, and that finishes at once.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
