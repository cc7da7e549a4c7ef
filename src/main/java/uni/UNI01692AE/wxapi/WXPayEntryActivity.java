/*
 * Adds no members of its own, so every behavior is inherited from AbsWXPayCallbackActivity.
 */
package uni.UNI01692AE.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
