/*
 * Declares an empty subclass, so all its behavior is inherited from BaseWXEntryActivity.
 */
package com.tencent.tmgp.mqfs.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
