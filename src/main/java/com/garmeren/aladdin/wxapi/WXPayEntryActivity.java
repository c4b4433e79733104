/*
 * Declares a payment entry activity here whose behavior is entirely inherited from
 * BaseWXPayEntryActivity.
 */
package com.garmeren.aladdin.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity{
}
