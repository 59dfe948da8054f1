/*
 * Exposes USB serial adapters, through the felhr usbserial library, as small integer ids that
 * callers poll with send and recv. The constructor asks SerialPortBuilder to enumerate devices,
 * and the library reports them back through onSerialPortsDetected. That callback names each device
 * and either adds a new slot or rebinds and reopens an existing one. openByName looks a name up or
 * reserves a slot for it, so a caller can request a port before its device is detected. Each
 * FoundSerialPort queues the chunks its read callback delivers, and recv drains them into a caller
 * buffer under the port's monitor.
 */
package com.TorviRen.Horizon;

import android.content.Context;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.PL2303SerialDevice;
import com.felhr.usbserial.SerialPortBuilder;
import com.felhr.usbserial.SerialPortCallback;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SerialWrapper implements SerialPortCallback {
    Context context;
    SerialPortBuilder builder;
    ArrayList<FoundSerialPort> ports;
    /**
     * Maps a port name to its position in ports; entries are only ever added, so an id handed out
     * stays valid for the life of the wrapper.
     */
    HashMap<String, Integer> name2index;

    /**
     * getSerialPorts starts device detection, whose results arrive through onSerialPortsDetected,
     * so ports may be empty right after construction.
     */
    SerialWrapper(Context context) {
        this.context = context;
        this.ports = new ArrayList<>();
        this.name2index = new HashMap<>();
        this.builder = SerialPortBuilder.createSerialPortBuilder(this);
        this.builder.getSerialPorts(this.context);
        Log.e("SerialWrapper", "init complete");
    }

    /**
     * An unknown id lands in the catch and yields the id plus " N/A", for example 5 gives "5 N/A".
     */
    public String getPortName(int id) {
        try {
            return this.ports.get(id).name;
        }
        catch (Throwable exc) {
            return id + " N/A";
        }
    }

    public int getPortCount() {
        try {
            return this.ports.size();
        }
        catch (Throwable exc) {
            return 0;
        }
    }

    /**
     * Returns the slot id on success, -2 when a known port fails to open and -1 on any exception.
     * For a name not yet seen, the requested settings are stored in a new slot and its id is
     * returned although nothing is open yet.
     */
    public int openByName(String name, int baudRate, boolean hwFlowControl) {
        try {
            if (this.name2index.containsKey(name)) {
                int id = this.name2index.get(name);
                FoundSerialPort port = ports.get(id);
                if (!port.open(baudRate, hwFlowControl)) {
                    return -2;
                }
                return id;
            }
            // Register a placeholder port; it is opened once a matching device is detected.
            this.name2index.put(name, this.ports.size());
            this.ports.add(new FoundSerialPort(name, baudRate, hwFlowControl));
            return this.ports.size() - 1;
        }
        catch (Throwable exc) {
            return -1;
        }
    }

    public void send(int id, byte[] data){
        try {
            this.ports.get(id).send(data);
        }
        catch (Throwable exc){
        }
    }
    /**
     * Any failure, including a bad id, reports zero bytes read.
     */
    public int recv(int id, byte[] buffer, int bufferSize){
        try {
            return this.ports.get(id).recv(buffer, bufferSize);
        }
        catch (Throwable exc){
            return 0;
        }
    }

    public void close(int id) {
        try {
            this.ports.get(id).close();
        }
        catch (Throwable exc) {
        }
    }

    public void closeAll() {
        Log.e("closeAll", "closeAll");
        for (int i = 0; i < ports.size(); i++) {
            ports.get(i).close();
        }
    }

    /**
     * The returned label becomes the first part of the key that matches detected devices against
     * names passed to openByName.
     */
    public static String getVendorName(UsbSerialDevice serialDevice) {
        if (serialDevice == null) {
            return "NULL";
        }
        if (serialDevice instanceof FTDISerialDevice) {
            return "FTDI";
        }
        if (serialDevice instanceof CP2102SerialDevice) {
            return "CP2102";
        }
        if (serialDevice instanceof PL2303SerialDevice) {
            return "PL2303";
        }
        if (serialDevice instanceof CH34xSerialDevice) {
            return "CH34x";
        }
        if (serialDevice instanceof CDCSerialDevice) {
            return "CDC";
        }
        return "Unknown";

    }

    /**
     * A slot either holds a detected device or is a placeholder whose device stays null until
     * detection binds one.
     */
    public class FoundSerialPort implements UsbSerialInterface.UsbReadCallback {
        public String name;
        public UsbSerialDevice device;
        public int baudRate;
        public boolean hwFlowControl;
        boolean isOpen;

        public LinkedList<byte[]> inputQueue;
        /**
         * Counts the bytes of the head chunk in inputQueue that earlier recv calls have already
         * copied out.
         */
        public int queueOffset;

        /**
         * Detected devices start at 9600 baud with no flow control, which the no-argument open()
         * uses unless openByName later changes them.
         */
        FoundSerialPort(String name, UsbSerialDevice device) {
            this.name = name;
            this.device = device;
            this.queueOffset = 0;
            this.isOpen = false;
            this.inputQueue = new LinkedList<>();
            this.baudRate = 9600;
            this.hwFlowControl = false;
        }
        FoundSerialPort(String name, int baudRate, boolean hwFlowControl) {
            this.name = name;
            this.baudRate = baudRate;
            this.hwFlowControl = hwFlowControl;
            this.isOpen = false;
            this.device = null;
            this.queueOffset = 0;
            this.inputQueue = new LinkedList<>();
        }

        synchronized public void setDevice(UsbSerialDevice device) {
            this.device = device;
        }

        synchronized public boolean open() {
            return open(this.baudRate, this.hwFlowControl);
        }

        /**
         * An open port is closed first, which drops queued input, and then reopened with the new
         * settings. A closed port without a device returns false. The line is set to 8 data bits,
         * no parity and 1 stop bit, and read(this) routes incoming data to onReceivedData. isOpen
         * records what device.open() returned.
         */
        synchronized public boolean open(int baudRate, boolean hwFlowControl) {
            boolean res = false;
            if (this.isOpen) {
                this.close();
            }
            else if (this.device == null) {
                return false;
            }
            this.baudRate = baudRate;
            this.hwFlowControl = hwFlowControl;

            res = this.device.open();

            this.device.setBaudRate(baudRate);
            this.device.setDataBits(8);
            this.device.setParity(UsbSerialInterface.PARITY_NONE);
            this.device.setStopBits(UsbSerialInterface.STOP_BITS_1);
            this.device.setFlowControl(hwFlowControl ? UsbSerialInterface.FLOW_CONTROL_RTS_CTS : UsbSerialInterface.FLOW_CONTROL_OFF);
            this.device.read(this);

            this.isOpen = res;
            return res;
        }

        synchronized public void send(byte[] data){
            if(!this.isOpen){
                return;
            }
            this.device.write(data);
        }

        /**
         * Worked example: the queue holds chunks of 5 and 3 bytes and bufferSize is 6. The first
         * chunk fits, so 5 bytes are copied and the chunk is removed. Only 1 byte of the 3 fits,
         * so queueOffset becomes 1 and the loop stops with 6 returned. The next call resumes at
         * byte 1 of that chunk.
         */
        synchronized public int recv(byte[] buffer, int bufferSize) {
            int res = 0;
            if (!this.isOpen) {
                return res;
            }
            while (!this.inputQueue.isEmpty()) {
                byte[] top_buffer = this.inputQueue.get(0);
                int to_write = top_buffer.length - this.queueOffset;
                if (bufferSize - res < to_write) {
                    int bytes2cp = bufferSize - res;
                    System.arraycopy(top_buffer, this.queueOffset, buffer, res, bytes2cp);
                    res += bytes2cp;
                    this.queueOffset += bytes2cp;
                    break;
                }
                else {
                    System.arraycopy(top_buffer, this.queueOffset, buffer, res, to_write);
                    this.queueOffset = 0;
                    this.inputQueue.remove(0);
                    res += to_write;
                }
            }
            return res;
        }

        /**
         * Closing discards any unread input and resets the partial-chunk offset.
         */
        synchronized public void close() {
            if (!this.isOpen) {
                return;
            }
            this.device.close();
            this.queueOffset = 0;
            this.inputQueue.clear();
            this.isOpen = false;
        }
        @Override
        synchronized public void onReceivedData(byte[] bytes) {
            this.inputQueue.add(Arrays.copyOf(bytes, bytes.length));
        }
    }
    @Override
    public void onSerialPortsDetected(List<UsbSerialDevice> serialPorts) {
        // Collects one log line describing every detected device.
        String str = "";
        for (UsbSerialDevice serial : serialPorts) {
            str += " Serial Port found: getPortName: " + serial.getPortName() +
                    " getDeviceId: " + serial.getDeviceId() +
                    " getVid: " + serial.getVid() +
                    " getPid: " + serial.getPid();
            String name = SerialWrapper.getVendorName(serial) + " " +
                    serial.getVid() + ":" + serial.getPid();
            if (this.name2index.containsKey(name)) {
                int old_id = this.name2index.get(name);
                FoundSerialPort old_port = this.ports.get(old_id);
                old_port.close();
                old_port.setDevice(serial);
                old_port.open();
            }
            else {
                this.name2index.put(name, this.ports.size());
                this.ports.add(new FoundSerialPort(name, serial));
            }
        }
        Log.e("Serial Ports", str);
    }
}
