package com.zalsalia.player.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin receiver.
 */
class AdminReceiver : DeviceAdminReceiver()
