/*
 * Declares an entry activity here whose behavior is entirely inherited from BaseWXEntryActivity.
 */
package com.garmeren.aicc.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
