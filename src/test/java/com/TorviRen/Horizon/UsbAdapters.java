/*
 * Stands in for the host side of USB under Robolectric. plugIn lists a serial adapter in the
 * shadow UsbManager, and attach broadcasts its arrival and runs the receivers at once.
 */
package com.TorviRen.Horizon;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plays the system's part under Robolectric: plugs USB serial adapters into its UsbManager and
 * announces one attached later.
 */
class UsbAdapters {
    /**
     * Never reset, so each adapter plugged in during a run gets a distinct path, even with a
     * repeated vendor and product.
     */
    static int plugged = 0;

    static UsbDevice plugIn(int vendorId, int productId, boolean permission) {
        UsbAdapters.plugged++;
        // Zero-padded: the seventh adapter is /dev/bus/usb/001/007.
        String name = String.format("/dev/bus/usb/001/%03d", UsbAdapters.plugged);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Also records whether permission is granted, which the stub's open checks.
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static void attach(UsbDevice device) {
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast is delivered on the main looper; idling it runs the receiver before attach
        // returns, so callers can check the wrapper right away.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
