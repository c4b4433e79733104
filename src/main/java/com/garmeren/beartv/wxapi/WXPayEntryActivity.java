/*
 * Places the shared WeChat pay entry activity in this app's wxapi package.
 */
package com.garmeren.beartv.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {

}
