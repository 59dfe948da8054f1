// Stand-in for the UsbSerial library, which no registry here serves.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int PARITY_NONE = 0;
    int STOP_BITS_1 = 1;
    int FLOW_CONTROL_OFF = 0;
    int FLOW_CONTROL_RTS_CTS = 1;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
