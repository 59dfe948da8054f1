/*
 * Checks SerialWrapper against the stubbed UsbSerial library under Robolectric. Each test plugs
 * adapters in through UsbAdapters, builds a fresh wrapper and then checks one behavior: port
 * naming, the line settings applied on open, how recv drains looped-back data, opening by name
 * before attach, failure without permission, closing, and takeover by a second adapter of the same
 * kind. The tests read the wrapper's ports list and each entry's device and isOpen directly.
 */
package com.TorviRen.Horizon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.usb.UsbDevice;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SerialWrapperTest {
    /**
     * FTDI's vendor 0x0403 and product 0x6001 in decimal: 1027 and 24577.
     */
    static final String FTDI = "FTDI 1027:24577";

    static SerialWrapper wrapper() {
        return new SerialWrapper(RuntimeEnvironment.getApplication());
    }

    static byte[] recv(SerialWrapper wrapper, int id, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        // Trims to the count recv reports, so an empty read gives an empty array and the result
        // shows exactly what one call delivered.
        return Arrays.copyOf(buffer, wrapper.recv(id, buffer, bufferSize));
    }

    @Test
    public void namesEachDetectedAdapterByVendorAndDecimalIds() {
        UsbAdapters.plugIn(0x0403, 0x6001, true);
        UsbAdapters.plugIn(0x10C4, 0xEA60, true);
        UsbAdapters.plugIn(0x067B, 0x2303, true);
        UsbAdapters.plugIn(0x1A86, 0x7523, true);
        UsbAdapters.plugIn(0x2341, 0x0043, true);
        SerialWrapper wrapper = wrapper();

        assertEquals(5, wrapper.getPortCount());
        // Compared as a set because ports follow UsbManager's device map, which keeps no fixed
        // order.
        Set<String> names = new HashSet<>();
        for (int id = 0; id < wrapper.getPortCount(); id++) {
            names.add(wrapper.getPortName(id));
        }
        // Vendor 0x2341 matches none of the four known vendors, so it becomes CDC; its IDs 0x2341
        // and 0x0043 read 9025 and 67.
        assertEquals(new HashSet<>(Arrays.asList(FTDI, "CP2102 4292:60000", "PL2303 1659:8963",
                "CH34x 6790:29987", "CDC 9025:67")), names);
        // An id past the last port yields the id followed by N/A instead of failing.
        assertEquals("5 N/A", wrapper.getPortName(5));
        assertEquals("NULL", SerialWrapper.getVendorName(null));
    }

    @Test
    public void openAppliesLineSettingsAndRecvDrainsChunksInOrder() {
        UsbAdapters.plugIn(0x0403, 0x6001, true);
        SerialWrapper wrapper = wrapper();

        // True selects RTS/CTS flow control; the other settings are fixed at 8 data bits, no
        // parity and one stop bit.
        int id = wrapper.openByName(FTDI, 115200, true);
        assertEquals(0, id);
        UsbSerialDevice device = wrapper.ports.get(id).device;
        assertEquals(115200, device.baudRate);
        assertEquals(8, device.dataBits);
        assertEquals(UsbSerialInterface.PARITY_NONE, device.parity);
        assertEquals(UsbSerialInterface.STOP_BITS_1, device.stopBits);
        assertEquals(UsbSerialInterface.FLOW_CONTROL_RTS_CTS, device.flowControl);
        // Reopening an open name returns the same id and reapplies settings to the same device, so
        // flow control turns off.
        assertEquals(id, wrapper.openByName(FTDI, 9600, false));
        assertEquals(UsbSerialInterface.FLOW_CONTROL_OFF, device.flowControl);

        wrapper.send(id, new byte[] {1, 2, 3, 4, 5});
        wrapper.send(id, new byte[] {6, 7, 8});
        // Chunks of 5 and 3 bytes come back as 6 then 2: recv fills up to the size asked across
        // chunk borders and keeps the rest.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, recv(wrapper, id, 6));
        assertArrayEquals(new byte[] {7, 8}, recv(wrapper, id, 6));
    }

    @Test
    public void portNamedBeforeItsAdapterOpensOnAttachWithTheFirstSettings() {
        SerialWrapper wrapper = wrapper();
        int id = wrapper.openByName("CH34x 6790:29987", 57600, true);
        assertEquals(0, id);
        // The name already holds id 0 while its adapter is absent, so a second open gives -2.
        assertEquals(-2, wrapper.openByName("CH34x 6790:29987", 57600, true));

        // Attaching fills the reserved entry rather than adding one, and opens it with the 57600
        // and RTS/CTS settings from the first request.
        UsbAdapters.attach(UsbAdapters.plugIn(0x1A86, 0x7523, true));
        assertEquals(1, wrapper.getPortCount());
        UsbSerialDevice device = wrapper.ports.get(id).device;
        assertEquals(57600, device.baudRate);
        assertEquals(UsbSerialInterface.FLOW_CONTROL_RTS_CTS, device.flowControl);
        wrapper.send(id, new byte[] {42});
        assertArrayEquals(new byte[] {42}, recv(wrapper, id, 6));
    }

    @Test
    public void adapterWithoutPermissionFailsToOpen() {
        UsbAdapters.plugIn(0x0403, 0x6001, false);
        SerialWrapper wrapper = wrapper();
        // The stub's open fails without permission, and the wrapper reports that as -2.
        assertEquals(-2, wrapper.openByName(FTDI, 115200, false));
    }

    @Test
    public void closeDropsUnreadInputAndLaterSendsAndCloseAllClosesEveryPort() {
        UsbAdapters.plugIn(0x0403, 0x6001, true);
        UsbAdapters.plugIn(0x10C4, 0xEA60, true);
        SerialWrapper wrapper = wrapper();
        int id = wrapper.openByName(FTDI, 115200, false);
        int other = wrapper.openByName("CP2102 4292:60000", 115200, false);

        wrapper.send(id, new byte[] {1, 2});
        wrapper.close(id);
        wrapper.send(id, new byte[] {3});
        assertEquals(id, wrapper.openByName(FTDI, 115200, false));
        // The two bytes sent before close and the one sent after are both gone on reopen.
        assertArrayEquals(new byte[0], recv(wrapper, id, 6));

        wrapper.closeAll();
        assertFalse(wrapper.ports.get(id).isOpen);
        assertFalse(wrapper.ports.get(other).isOpen);
    }

    @Test
    public void secondAdapterOfTheSameKindTakesOverTheEntryAndReopens() {
        UsbAdapters.plugIn(0x0403, 0x6001, true);
        SerialWrapper wrapper = wrapper();
        int id = wrapper.openByName(FTDI, 115200, false);
        UsbSerialDevice first = wrapper.ports.get(id).device;

        // Same vendor and product give the same name, so attaching this adapter replaces the
        // device in the existing entry.
        UsbDevice second = UsbAdapters.plugIn(0x0403, 0x6001, true);
        UsbAdapters.attach(second);
        assertEquals(1, wrapper.getPortCount());
        assertEquals(second.getDeviceName(), wrapper.ports.get(id).device.getPortName());
        // Bytes from the replaced device must not reach the port; recv sees only the 9 sent
        // through the wrapper.
        first.write(new byte[] {7});
        wrapper.send(id, new byte[] {9});
        assertArrayEquals(new byte[] {9}, recv(wrapper, id, 6));
    }
}
