/*
 * Abstract BroadcastReceiver base that adds no members of its own.
 */
package com.app.mobile;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
}
