/*
 * Exposes the inherited ActWeiXinLogin behaviour under this package and class name, adding nothing
 * of its own.
 */
package com.elnonia.consumerv01.wxapi;

import com.elnonia.app.ActWeiXinLogin;

public class WXEntryActivity extends ActWeiXinLogin {

}
