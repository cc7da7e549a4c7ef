/*
 * Adds no members of its own, so every behavior is inherited from AbsWXCallbackActivity.
 */
package uni.UNI01692AE.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
