/*
 * Places the shared WeChat entry activity in this app's wxapi package.
 */
package com.garmeren.android.yuutool.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
