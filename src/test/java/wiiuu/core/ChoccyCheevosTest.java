package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChoccyCheevosTest {
    /** Each frame's result, starting from a blank frame (so nothing waits until false). */
    private static String run(String memAddr, byte[]... frames) {
        ChoccyCheevos.Trigger trigger = new ChoccyCheevos.Trigger(memAddr);
        StringBuilder results = new StringBuilder();
        byte[] previous = new byte[8];
        trigger.test(previous, previous);
        for (byte[] frame : frames) {
            results.append(trigger.test(frame, previous) ? '1' : '0');
            previous = frame;
        }
        return results.toString();
    }

    private static byte[] ram(int... bytes) {
        byte[] ram = new byte[8];
        for (int i = 0; i < bytes.length; i++) ram[i] = (byte) bytes[i];
        return ram;
    }

    @Test
    void readsSizesBitsAndConstants() {
        byte[] ram = ram(0x12, 0x34, 0x56, 0x78, 0x81);
        assertEquals("1", run("0xH0001=h34_0xH0004>128", ram));
        assertEquals("1", run("0x0000=13330_0x0001!=h3412", ram));
        assertEquals("1", run("0xX0000=h78563412_0xX0004=129", ram));
        assertEquals("1", run("0xM0004=1_0xN0004=0_0xT0004>=1_0xS0004<=0", ram));
        assertEquals("0", run("0xH0000=h34", ram));
    }

    @Test
    void comparesWithThePreviousFrame() {
        assertEquals("0100", run("0xH0000>d0xH0000", ram(0), ram(1), ram(1), ram(0)));
    }

    @Test
    void countsHitsResetsAndPauses() {
        byte[] on = ram(1), reset = ram(1, 1), pause = ram(1, 0, 1);
        assertEquals("0011", run("0xH0000=1.3.", on, on, on, on));
        assertEquals("0000001", run("0xH0000=1.3._R:0xH0001=1", on, on, reset, on, on, ram(0), on));
        assertEquals("00001", run("0xH0000=1.3._P:0xH0002=1", on, pause, pause, on, on));
    }

    @Test
    void needsTheCoreAndOneAlternative() {
        String memAddr = "0xH0000=1S0xH0001=1S0xS0002=1";
        assertEquals("0", run(memAddr, ram(1)));
        assertEquals("1", run(memAddr, ram(1, 1)));
        assertEquals("1", run(memAddr, ram(1, 0, 0x40)));
        assertEquals("0", run(memAddr, ram(0, 1, 0x40)));
    }

    @Test
    void waitsUntilFalseWhenTrueAtFirst() {
        ChoccyCheevos.Trigger trigger = new ChoccyCheevos.Trigger("0xH0000=0");
        byte[] zero = ram(), one = ram(1);
        assertFalse(trigger.test(zero, zero));
        assertFalse(trigger.test(zero, zero));
        assertFalse(trigger.test(one, zero));
        assertTrue(trigger.test(zero, one));
    }
}
