/*
 * Feeds CodeWalker hand-built code (nops, a tableswitch, a lookupswitch, two wide forms and three
 * plain instructions) and checks that each skip returns the start of the next instruction. The
 * loop shifts the switches so their operand padding takes every size from three bytes down to
 * none.
 */
package bralaria.javaClass;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class CodeWalkerTest {
    /** Walks code of nops, each switch placed after a different number of them. */
    @Test
    public void stepsOverWideAndPaddedSwitches() throws IOException {
        // With 0 to 3 leading nops the tableswitch opcode lands at each offset mod 4, so its
        // padding is 3, 2, 1 or 0 bytes.
        for (int nops = 0; nops < 4; nops++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < nops; i++) {
                out.writeByte(0);
            }
            out.writeByte(170);
            while (out.size() % 4 != 0) {
                out.writeByte(0);
            }
            // Default, low 5 and high 7, followed by three offsets.
            int[] tableOperands = {-1, 5, 7, 11, 12, 13};
            for (int operand : tableOperands) {
                out.writeInt(operand);
            }
            int lookup = out.size();
            out.writeByte(171);
            while (out.size() % 4 != 0) {
                out.writeByte(0);
            }
            // Default, two pairs, then the pairs (1, 20) and (1000, 30).
            int[] lookupOperands = {-1, 2, 1, 20, 1000, 30};
            for (int operand : lookupOperands) {
                out.writeInt(operand);
            }
            int wide = out.size();
            out.write(new byte[] {(byte) 196, 21, 1, 0});
            // The four-byte wide form comes first, then the six-byte form that widens opcode 132.
            out.write(new byte[] {(byte) 196, (byte) 132, 1, 0, 1, 44});
            out.write(new byte[] {17, 1, 2, (byte) 185, 0, 1, 1, 0, (byte) 177});

            byte[] code = bytes.toByteArray();
            CodeWalker walker = new CodeWalker(code);
            for (int i = 0; i < nops; i++) {
                // skip returns the position after the instruction it steps over, so nop i ends at
                // i + 1.
                assertEquals(i + 1, walker.skip());
            }
            assertEquals(lookup, walker.skip());
            assertEquals(wide, walker.skip());
            assertEquals(wide + 4, walker.skip());
            assertEquals(wide + 10, walker.skip());
            assertEquals(wide + 13, walker.skip());
            assertEquals(wide + 18, walker.skip());
            assertEquals(code.length, walker.skip());
        }
    }
}
