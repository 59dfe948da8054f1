// Stand-in for the UsbSerial library, which no registry here serves.
package com.felhr.usbserial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortBuilder {
    SerialPortCallback callback;

    SerialPortBuilder(SerialPortCallback callback) {
        this.callback = callback;
    }

    public static SerialPortBuilder createSerialPortBuilder(SerialPortCallback callback) {
        return new SerialPortBuilder(callback);
    }

    // Reports the devices that the host lists in one call, then each one attached later.
    public void getSerialPorts(Context context) {
        UsbManager manager = context.getSystemService(UsbManager.class);
        List<UsbSerialDevice> found = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            found.add(SerialPortBuilder.toSerialDevice(device, manager));
        }
        this.callback.onSerialPortsDetected(found);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                SerialPortBuilder.this.callback.onSerialPortsDetected(
                        Collections.singletonList(SerialPortBuilder.toSerialDevice(device, manager)));
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    static UsbSerialDevice toSerialDevice(UsbDevice device, UsbManager manager) {
        int vid = device.getVendorId();
        // Chooses the driver by vendor ID alone and turns every other vendor into CDC; the library
        // checks vendor and product IDs and CDC interfaces, and skips unsupported adapters.
        UsbSerialDevice serial = vid == 0x0403 ? new FTDISerialDevice()
                : vid == 0x10C4 ? new CP2102SerialDevice()
                : vid == 0x067B ? new PL2303SerialDevice()
                : vid == 0x1A86 ? new CH34xSerialDevice()
                : new CDCSerialDevice();
        serial.device = device;
        serial.manager = manager;
        return serial;
    }
}
