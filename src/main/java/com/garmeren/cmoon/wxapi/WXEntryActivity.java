/*
 * Declares this package's WeChat entry activity; all behaviour comes from BaseWXEntryActivity.
 */
package com.garmeren.cmoon.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
