// Stand-in for the UsbSerial library, which no registry here serves.
package com.felhr.usbserial;

import java.util.List;

public interface SerialPortCallback {
    void onSerialPortsDetected(List<UsbSerialDevice> serialPorts);
}
