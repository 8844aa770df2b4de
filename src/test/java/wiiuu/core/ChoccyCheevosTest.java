package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChoccyCheevosTest {
    private static byte[] ram(int... bytes) {
        byte[] ram = new byte[8];
        for (int i = 0; i < bytes.length; i++) ram[i] = (byte) bytes[i];
        return ram;
    }

    /** The result of each frame, after a first test on blank memory. */
    private static String run(String memAddr, byte[]... frames) {
        ChoccyCheevos.Trigger trigger = new ChoccyCheevos.Trigger(memAddr);
        String results = "";
        byte[] previous = ram();
        trigger.test(previous, previous);
        for (byte[] frame : frames) {
            results += trigger.test(frame, previous) ? 1 : 0;
            previous = frame;
        }
        return results;
    }

    @Test
    void readsSizesBitsDeltasAndConstants() {
        byte[] ram = ram(0x12, 0x34, 0x56, 0x78, 0x81);
        assertEquals("1", run("0xH0001=h34_0xH0004>128_0x0000=13330_0x0001!=h3412_0xX0000=h78563412", ram));
        assertEquals("1", run("0xM0004=1_0xN0004=0_0xT0004>=1_0xS0004<=0_0xX0004<130", ram));
        assertEquals("0", run("0xH0000=h34", ram));
        assertEquals("0100", run("0xH0000>d0xH0000", ram(0), ram(1), ram(1), ram(0)));
    }

    @Test
    void countsHitsUntilResetAndNotWhilePaused() {
        byte[] on = ram(1), reset = ram(1, 1), pause = ram(1, 0, 1);
        assertEquals("0011", run("0xH0000=1.3.", on, on, on, on));
        assertEquals("0000001", run("0xH0000=1.3._R:0xH0001=1", on, on, reset, on, on, ram(0), on));
        assertEquals("00001", run("0xH0000=1.3._P:0xH0002=1", on, pause, pause, on, on));
    }

    @Test
    void needsTheCoreAndOneAlternativeAndWaitsUntilFalse() {
        String memAddr = "0xH0000=1S0xH0001=1S0xS0002=1";
        assertEquals("0110", run(memAddr, ram(1), ram(1, 1), ram(1, 0, 0x40), ram(0, 1, 0x40)));
        // True on the blank first test: it waits until false once.
        assertEquals("001", run("0xH0000=0", ram(), ram(1), ram()));
    }
}
