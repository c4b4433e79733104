package com.garmeren.cybcoin.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

/**
 * 支付定义回调
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
