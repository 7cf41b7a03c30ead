package com.qualezo.other;

import android.app.Activity;

/**
 * 聊天相关页面的基类
 */
public abstract class ActivitySupport extends Activity {
}
