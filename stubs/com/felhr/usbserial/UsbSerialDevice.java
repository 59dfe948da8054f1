// Stand-in for the UsbSerial library, which no registry here serves.
// The adapter itself is a device, and so a plain stand-in: its far end is a loopback plug, so what
// is written to an open device comes back through its read callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public abstract class UsbSerialDevice {
    UsbDevice device;
    UsbManager manager;
    UsbDeviceConnection connection;
    UsbSerialInterface.UsbReadCallback callback;

    public int baudRate;
    public int dataBits;
    public int parity;
    public int stopBits;
    public int flowControl;

    public String getPortName() {
        return this.device.getDeviceName();
    }

    public int getDeviceId() {
        return this.device.getDeviceId();
    }

    public int getVid() {
        return this.device.getVendorId();
    }

    public int getPid() {
        return this.device.getProductId();
    }

    public boolean open() {
        if (!this.manager.hasPermission(this.device)) {
            return false;
        }
        this.connection = this.manager.openDevice(this.device);
        return this.connection != null;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }

    public void write(byte[] data) {
        if (this.connection != null) {
            this.callback.onReceivedData(data);
        }
    }

    public void close() {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }
}
