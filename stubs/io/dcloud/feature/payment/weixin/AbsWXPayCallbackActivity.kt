// Stand-in for DCloud's WeChat pay callback Activity, which is not rebuilt: a plain Activity that
// answers unpaid (result cancelled) and finishes.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
