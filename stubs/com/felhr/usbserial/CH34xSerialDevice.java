// Stand-in for the UsbSerial library, which no registry here serves.
package com.felhr.usbserial;

public class CH34xSerialDevice extends UsbSerialDevice {
}
