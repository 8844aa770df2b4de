/*
 * Checks ChoccyCheevos.Trigger against RAM frames given in hex, one result digit per frame.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ChoccyCheevosTest {
    /** 1 for each frame (RAM in hex) it triggers on, after a first test on empty RAM. */
    private static String run(String memAddr, String... frames) {
        ChoccyCheevos.Trigger trigger = new ChoccyCheevos.Trigger(memAddr);
        String results = "";
        byte[] previous = {};
        trigger.test(previous, previous);
        for (String frame : frames) {
            byte[] ram = HexFormat.of().parseHex(frame);
            results += trigger.test(ram, previous) ? 1 : 0;
            previous = ram;
        }
        return results;
    }

    @Test
    void readsSizesBitsDeltasAndConstants() {
        // With RAM 12 34 56 78 81: byte 1 is 0x34, byte 4 is 0x81 = 129 > 128, the 16-bit value at
        // 0 is 0x3412 = 13330 and the 32-bit value is 0x78563412.
        assertEquals("1", run("0xH0001=h34_0xH0004>128_0x0000=13330_0x0001!=h3412_0xX0000=h78563412", "1234567881"));
        // 0x81 has bit 0 set, bit 1 clear, bit 7 set and bit 6 clear.
        assertEquals("1", run("0xM0004=1_0xN0004=0_0xT0004>=1_0xS0004<=0", "1234567881"));
        // A delta compares to the previous frame: 00 to 01 rises once, then 01 to 01 and 01 to 00
        // do not.
        assertEquals("0100", run("0xH0000>d0xH0000", "00", "01", "01", "00"));
    }

    @Test
    void countsHitsUntilResetAndNotWhilePaused() {
        // Hits on 01, 01, then the reset at 0101 clears them; 01, 01 and, after a miss on 00, a
        // final 01 reach the third hit.
        assertEquals("0000001", run("0xH0000=1.3._R:0xH0001=1", "01", "01", "0101", "01", "01", "00", "01"));
        // One hit, two paused frames that do not count, then two more hits reach three on the last
        // frame.
        assertEquals("00001", run("0xH0000=1.3._P:0xH0002=1", "01", "010001", "010001", "01", "01"));
    }

    @Test
    void needsTheCoreAndOneAlternativeAndWaitsUntilFalse() {
        // The core needs byte 0 = 1 plus one alternative: byte 1 = 1 fires the second frame, bit 6
        // of 0x40 the third, and the core fails on the last.
        assertEquals("0110", run("0xH0000=1S0xH0001=1S0xS0002=1", "01", "0101", "010040", "000140"));
        // It has to be seen false before it fires, so the first 00 gives 0 and only the 00 after
        // 01 gives 1.
        assertEquals("001", run("0xH0000=0", "00", "01", "00"));
    }
}
