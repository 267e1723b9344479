package bralaria.javaClass;

import bralaria.BufferReader;
import bralaria.utils.ByteOrder;

import java.util.Arrays;

/**
 * Walks over the instructions of a method's code.
 */
public class CodeWalker {
	/** Number of operand bytes of each opcode, -1 for unknown opcodes. */
	private static final int[] OPERAND_LENGTHS = new int[256];

	static {
		Arrays.fill(OPERAND_LENGTHS, -1);
		// Opcodes 0 to 201 default to no operands; 202 to 255 stay -1 and make skip throw.
		Arrays.fill(OPERAND_LENGTHS, 0, 202, 0);
		int[][] lengths = {
			{16, 1}, {17, 2}, {18, 1}, {19, 2}, {20, 2},
			{21, 1}, {22, 1}, {23, 1}, {24, 1}, {25, 1},
			{54, 1}, {55, 1}, {56, 1}, {57, 1}, {58, 1},
			{132, 2}, {169, 1}, {178, 2}, {179, 2}, {180, 2}, {181, 2},
			{182, 2}, {183, 2}, {184, 2}, {185, 4}, {186, 4}, {187, 2}, {188, 1}, {189, 2},
			{192, 2}, {193, 2}, {197, 3}, {200, 4}, {201, 4}
		};
		for (int[] l : lengths)
			OPERAND_LENGTHS[l[0]] = l[1];
		// 153 to 168 are the conditional branches, goto and jsr, each with a 2-byte offset.
		for (int opcode = 153; opcode <= 168; opcode++)
			OPERAND_LENGTHS[opcode] = 2;
		OPERAND_LENGTHS[198] = 2;
		OPERAND_LENGTHS[199] = 2;
	}

	private byte[] code;
	private BufferReader reader;
	private int pos;

	public CodeWalker(byte[] code) {
		this.code = code;
		this.reader = new BufferReader(code, ByteOrder.BIG);
	}

	/**
	 * Steps over the instruction at the current position.
	 * @return The position of the next instruction
	 */
	public int skip() {
		int opcode = code[pos] & 0xFF;
		switch (opcode) {
		case 170: // tableswitch: padding, default, low, high, offsets
			// The padding brings the operands to a multiple of 4 from the code start; pos 5 gives
			// 8.
			int start = (pos + 4) & ~3;
			// Example: low 1 and high 3 give 3 offsets, so the next instruction is at start + 24.
			pos = start + 12 + 4 * (reader.readInt(start + 8) - reader.readInt(start + 4) + 1);
			break;
		case 171: // lookupswitch: padding, default, npairs, pairs
			start = (pos + 4) & ~3;
			pos = start + 8 + 8 * reader.readInt(start + 4);
			break;
		case 196: // wide: opcode, index and for iinc a constant
			// wide iinc (132) carries an index and a constant, 6 bytes in all; other wide forms
			// take 4.
			pos += (code[pos + 1] & 0xFF) == 132 ? 6 : 4;
			break;
		default:
			if (OPERAND_LENGTHS[opcode] < 0)
				throw new RuntimeException("Unknown opcode " + opcode + " at pc " + pos);
			pos += 1 + OPERAND_LENGTHS[opcode];
		}
		return pos;
	}
}
