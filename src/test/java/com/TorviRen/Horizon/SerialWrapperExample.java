/*
 * Plugs two adapters into Robolectric's UsbManager and echoes a greeting over every port
 * SerialWrapper lists. It then opens a port by name before its adapter exists, and echoes again
 * once the attach broadcast arrives. Each echo works because the stubbed device loops written
 * bytes back through its read callback.
 */
package com.TorviRen.Horizon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Runs SerialWrapper as its native caller would: mvn -q test -Dtest=SerialWrapperExample */
@RunWith(RobolectricTestRunner.class)
public class SerialWrapperExample {
    @Test
    public void run() {
        // True grants permission; an adapter plugged in after the wrapper is built reaches it only
        // through attach, as done below.
        UsbAdapters.plugIn(0x0403, 0x6001, true);
        UsbAdapters.plugIn(0x10C4, 0xEA60, true);
        SerialWrapper wrapper = new SerialWrapper(RuntimeEnvironment.getApplication());
        for (int id = 0; id < wrapper.getPortCount(); id++) {
            String name = wrapper.getPortName(id);
            System.out.println("port " + id + ": " + name);
            echo(wrapper, wrapper.openByName(name, 115200, false));
        }

        // A port named before its adapter is plugged in opens once the adapter is attached.
        int id = wrapper.openByName("CH34x 6790:29987", 115200, false);
        // The name is a vendor label plus decimal IDs: 0x1A86 is 6790 and 0x7523 is 29987.
        System.out.println("port " + id + ": " + wrapper.getPortName(id) + ", waiting for its adapter");
        UsbAdapters.attach(UsbAdapters.plugIn(0x1A86, 0x7523, true));
        echo(wrapper, id);
        wrapper.closeAll();
    }

    static void echo(SerialWrapper wrapper, int id) {
        wrapper.send(id, ("hello from " + wrapper.getPortName(id) + "\n").getBytes(StandardCharsets.US_ASCII));
        byte[] buffer = new byte[64];
        // recv returns how many bytes it copied, so the printed string covers only those; 64 bytes
        // hold the short greeting.
        int received = wrapper.recv(id, buffer, buffer.length);
        System.out.print("port " + id + " received: " + new String(buffer, 0, received, StandardCharsets.US_ASCII));
    }
}
