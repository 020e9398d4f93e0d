/*
 * Checks the manifest: exactly one receiver in this package handles ACTION_DEVICE_ADMIN_ENABLED,
 * it is AdminReceiver, and its admin meta-data can be read.
 */
package com.zalsalia.player

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import com.zalsalia.player.receiver.AdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAdminTest {

    @Test fun theAppListsAdminReceiverAsADeviceAdminWithItsPolicy() {
        val context = RuntimeEnvironment.getApplication()
        val receivers = context.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.packageName), PackageManager.GET_META_DATA
        )
        // single() fails on zero or several receivers, and DeviceAdminInfo throws if the
        // receiver's policy meta-data can't be parsed.
        val admin = DeviceAdminInfo(context, receivers.single())
        assertEquals(AdminReceiver::class.java.name, admin.receiverName)
    }
}
