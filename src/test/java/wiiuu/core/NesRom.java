/*
 * Builds a runnable NES image for tests from the hex listing below. write() lays out the header,
 * copies the listing's bytes into PRG from its start, patches the interrupt vectors at the end of
 * PRG and fills one CHR tile, leaving every other byte zero.
 */
package wiiuu.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a tiny NES game (iNES, mapper 0, battery-backed RAM at $6000, 16 KB PRG at $C000, 8 KB CHR)
 * assembled by hand below. Each frame it reads joypad 1 and shows a checker of white 4×4 squares on
 * a blue backdrop, red while A is held.
 * <p>
 * CPU RAM (SYSTEM_RAM offsets): $0010 = joypad 1 this frame, shifted in with ROL in the order A, B,
 * Select, Start, Up, Down, Left, Right, so bit 7 = A, 6 = B, 5 = Select, 4 = Start, 3 = Up, 2 = Down,
 * 1 = Left, 0 = Right; $0011 = frame counter (+1 each frame, wraps). Battery RAM (the .srm):
 * $6000 = copy of $0010 each frame, $6001 = how many times the game has started, $6002-$6003 = "CM"
 * once set up.
 */
final class NesRom {
    private NesRom() {}

    /**
     * Offset of the joypad byte in CPU RAM, matching $0010 in the class comment.
     */
    static final int JOYPAD = 0x10;

    /**
     * Each line holds hex bytes, then a ';' comment with the address and its meaning; only the
     * text before ';' is parsed. Bytes are placed in order from $C000, so the addresses in the
     * comments, the branch offsets and JMP $C04D all depend on exact byte counts.
     */
    private static final String PROGRAM = """
            78 D8 A2 FF 9A 2C 02 20 ; C000 SEI CLD LDX #$FF TXS BIT $2002
            2C 02 20 10 FB          ; C008 wait for vblank: BIT $2002 BPL
            2C 02 20 10 FB          ; C00D twice
            AD 02 60 C9 43 D0 07    ; C012 "CM" at $6002? LDA CMP BNE setup
            AD 03 60 C9 4D F0 0F    ; C019 LDA CMP BEQ count
            A9 43 8D 02 60 A9 4D 8D 03 60 A9 00 8D 01 60 ; C020 setup: "CM", 0 starts
            EE 01 60                ; C02F count: INC $6001
            A9 20 8D 06 20 A9 00 8D 06 20 A0 04 AA ; C032 clear $2000-$23FF: Y=4 X=0
            8D 07 20 E8 D0 FA 88 D0 F7 ; C03F STA $2007 INX BNE DEY BNE
            A9 0A 8D 01 20          ; C048 show the background
            2C 02 20 10 FB          ; C04D frame: wait for vblank
            A9 01 8D 16 40 A9 00 8D 16 40 A2 08 ; C052 strobe joypad 1, X=8
            AD 16 40 4A 26 10 CA D0 F7 ; C05E LDA $4016 LSR ROL $10 DEX BNE
            A5 10 8D 00 60 E6 11    ; C067 LDA $10 STA $6000 INC $11
            A2 3F 8E 06 20 A2 00 8E 06 20 ; C06E palette $3F00
            A2 12 0A 90 02 A2 16    ; C078 LDX blue, ASL BCC (A up), LDX red
            8E 07 20 A2 30 8E 07 20 ; C07F backdrop, colour 1 white
            A2 00 8E 06 20 8E 06 20 8E 05 20 8E 05 20 ; C087 address, scroll 0
            4C 4D C0 40             ; C095 JMP frame; C098 RTI (NMI, IRQ)
            """;

    static Path write(Path file) throws IOException {
        // 16-byte header + 16 KB PRG (0x4000) + 8 KB CHR (0x2000) = 24592 bytes.
        byte[] rom = new byte[16 + 0x4000 + 0x2000];
        // One 16 KB PRG bank and one 8 KB CHR bank; flags 7 and the upper nibble of flags 6 stay
        // zero, which gives mapper 0.
        System.arraycopy(new byte[] {'N', 'E', 'S', 0x1A, 1, 1, 2}, 0, rom, 0, 7); // flags 6: battery
        int at = 16;
        // Blank lines, such as the one after the closing text block, split to an empty token that
        // the isEmpty check skips.
        for (String line : PROGRAM.split("\n"))
            for (String hex : line.replaceFirst(";.*", "").trim().split(" +"))
                if (!hex.isEmpty()) rom[at++] = (byte) Integer.parseInt(hex, 16);
        // Little-endian addresses in the order NMI, RESET, IRQ: NMI and IRQ go to the RTI at
        // $C098, and RESET goes to $C000.
        byte[] vectors = {(byte) 0x98, (byte) 0xC0, 0, (byte) 0xC0, (byte) 0x98, (byte) 0xC0};
        // With a single 16 KB bank mapped at $C000, PRG offset 0x3FFA is CPU $FFFA, so these six
        // bytes fill $FFFA-$FFFF.
        System.arraycopy(vectors, 0, rom, 16 + 0x3FFA, 6);
        // Plane 0 has rows 0-3 set on the left four pixels and rows 4-7 on the right four, while
        // plane 1 (bytes 8-15) stays zero. Tile 0 is therefore a 4×4 checker in colour 1.
        for (int row = 0; row < 8; row++) rom[16 + 0x4000 + row] = (byte) (row < 4 ? 0xF0 : 0x0F); // tile 0
        return Files.write(file, rom);
    }
}
