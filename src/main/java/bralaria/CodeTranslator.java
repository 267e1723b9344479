/*
 * Turns a method's bytecode into module code by walking the instructions twice with a CodeWalker.
 * Each pass records in pcMap where every Java instruction starts in the output. The second pass
 * uses that complete map to compute branch offsets. Most opcodes are copied unchanged. Constant,
 * field, method and type operands are replaced by indexes the Linker resolves, and switch operands
 * are realigned to 4 bytes of module output. translate then stores the code, the PC map and the
 * exception handlers, remapped through pcMap, on the MethodInfo. Java code is read big-endian, and
 * output uses the configured byte order.
 */
package bralaria;

import bralaria.javaClass.ArrayDescriptor;
import bralaria.javaClass.CodeWalker;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;
import bralaria.javaClass.ExceptionTableEntry;
import bralaria.javaClass.FieldDescriptor;
import bralaria.javaClass.MethodDescriptor;
import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.constant.ConstantClass;
import bralaria.javaClass.constant.ConstantDouble;
import bralaria.javaClass.constant.ConstantFloat;
import bralaria.javaClass.constant.ConstantInteger;
import bralaria.javaClass.constant.ConstantLong;
import bralaria.javaClass.constant.ConstantNameAndType;
import bralaria.javaClass.constant.ConstantRef;
import bralaria.javaClass.constant.ConstantString;
import bralaria.utils.ByteOrder;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Translates the Java code of a method into module code: opcodes keep their numbers, the
 * operands are resolved against the module and its imports and written in the configured
 * byte order. The PC map and the exception handlers of the method are translated as well.
 */
public class CodeTranslator
{
	private Linker linker;
	private MethodInfo methodInfo;
	private CodeAttribute codeAttribute;
	private ConstantPool constantPool;
	private byte[] code;
	private BufferReader reader;
	
	/** Java PC of every instruction and of the code end -> module PC */
	private HashMap<Integer, Integer> pcMap = new HashMap<Integer, Integer>();
	
	public CodeTranslator(Linker linker, MethodInfo methodInfo)
	{
		this.linker = linker;
		this.methodInfo = methodInfo;
		this.codeAttribute = methodInfo.getMethod().getCode();
		this.constantPool = methodInfo.getClassFile().getConstantPool();
		this.code = codeAttribute.getCode();
		// Class files store operands big-endian, whatever order the module uses.
		this.reader = new BufferReader(code, ByteOrder.BIG);
	}
	
	public void translate() throws Exception
	{
		ByteOrder byteOrder = linker.getConfig().getByteOrder();
		
		//The first pass maps the PCs, the second writes the branch offsets with them
		writeCode(new BufferWriter(byteOrder));
		// A fresh writer starts the second pass at offset 0. Instruction sizes don't depend on
		// branch values, so pcMap receives the same entries again.
		BufferWriter writer = new BufferWriter(byteOrder);
		writeCode(writer);
		
		methodInfo.setCode(writer.getBytes());
		methodInfo.setPCMap(pcMap);
		// Must run after writeCode, because handler PCs are looked up in the finished pcMap.
		methodInfo.setExceptions(translateExceptions());
	}
	
	private void writeCode(BufferWriter writer)
	{
		CodeWalker walker = new CodeWalker(code);
		int pc = 0;
		
		while(pc < code.length)
		{
			int opcode = code[pc] & 0xFF;
			//invokedynamic and opcodes the JVM does not define
			if(opcode == 186 || opcode > 201)
			{
				error(pc, "Opcode " + opcode + " has no module form");
			}
			// Put before the instruction is written, so each entry is the module offset of the
			// instruction's first byte.
			pcMap.put(pc, writer.size());
			int next = walker.skip();
			writeInstruction(writer, opcode, pc, next);
			pc = next;
		}
		// The end PC is mapped too, because an exception range's end PC may equal code.length.
		pcMap.put(pc, writer.size());
	}
	
	private void writeInstruction(BufferWriter writer, int opcode, int pc, int next)
	{
		switch(opcode)
		{
			case 17: //sipush
				writer.writeByte(opcode);
				writer.writeShort(reader.readShort(pc + 1));
				break;
				
			case 18: //ldc
				// ldc carries a one-byte unsigned pool index.
				writeConstant(writer, pc, code[pc + 1] & 0xFF);
				break;
				
			case 19: //ldc_w
			case 20: //ldc2_w
				writeConstant(writer, pc, reader.readUnsignedShort(pc + 1));
				break;
				
			// Branch offsets are relative to the branching instruction's own PC, in Java code and
			// in module code alike.
			case 153: case 154: case 155: case 156: case 157: case 158: //ifeq..ifle
			case 159: case 160: case 161: case 162: case 163: case 164: //if_icmpeq..if_icmple
			case 165: case 166: case 167: case 168: //if_acmpeq, if_acmpne, goto, jsr
			case 198: case 199: //ifnull, ifnonnull
				writer.writeByte(opcode);
				// Example: goto at Java PC 10 with offset 7 targets PC 17. If pcMap maps 10 to 12
				// and 17 to 22, the value written is 10.
				writer.writeShort(branch(pc, reader.readShort(pc + 1)));
				break;
				
			case 200: //goto_w
			case 201: //jsr_w
				writer.writeByte(opcode);
				writer.writeInt(branch(pc, reader.readInt(pc + 1)));
				break;
				
			case 170: //tableswitch: default, low, high, offsets
			case 171: //lookupswitch: default, npairs, match-offset pairs
				writer.writeByte(opcode);
				// Aligns the operands to a multiple of 4 in module output, as Java aligns them in
				// the code. Writing the opcode at size 5 gives size 6, so 2 zero bytes follow.
				while(writer.size() % 4 != 0)
				{
					writer.writeByte(0);
				}
				// Java operands begin at the next multiple of 4 after the opcode, so PC 9 gives 13
				// & ~3 = 12.
				int operands = (pc + 4) & ~3;
				writer.writeInt(branch(pc, reader.readInt(operands)));
				// This is low for tableswitch and npairs for lookupswitch, both copied unchanged.
				writer.writeInt(reader.readInt(operands + 4));
				if(opcode == 170)
				{
					writer.writeInt(reader.readInt(operands + 8));
					// The offsets run up to next, the end that CodeWalker computed from low and
					// high.
					for(int p = operands + 12; p < next; p += 4)
					{
						writer.writeInt(branch(pc, reader.readInt(p)));
					}
				}
				else
				{
					for(int p = operands + 8; p < next; p += 8)
					{
						// The match key is copied unchanged, and its target offset is remapped.
						writer.writeInt(reader.readInt(p));
						writer.writeInt(branch(pc, reader.readInt(p + 4)));
					}
				}
				break;
				
			case 178: //getstatic
			case 179: //putstatic
			{
				ConstantRef fieldRef = (ConstantRef)constantPool.getAt(reader.readUnsignedShort(pc + 1));
				ConstantNameAndType nameAndType = fieldRef.getNameAndType();
				FieldDescriptor descriptor = new FieldDescriptor(nameAndType.getDescriptor());
				// The static field is written as import index, index in its module, and the type
				// id of the value.
				StaticFieldResolution field = linker.resolveStaticField(
					fieldRef.getClassName(), nameAndType.getName(), descriptor);
				writer.writeByte(opcode);
				writer.writeByte(field.getImportIndexForModule());
				writer.writeShort(field.getIndex());
				writer.writeByte(getFieldTypeId(descriptor));
				break;
			}
				
			case 180: //getfield
			case 181: //putfield
			{
				InstanceFieldInfo field = linker.resolveInstanceField(constantPool, reader.readUnsignedShort(pc + 1));
				writer.writeByte(opcode);
				writer.writeByte(field.getFieldIndex());
				writer.writeByte(getFieldTypeId(field.getDescriptor()));
				break;
			}
				
			case 182: //invokevirtual
			case 183: //invokespecial
			case 184: //invokestatic
			case 185: //invokeinterface
			{
				ConstantRef methodRef = (ConstantRef)constantPool.getAt(reader.readUnsignedShort(pc + 1));
				String className = methodRef.getClassName();
				String descriptor = methodRef.getNameAndType().getDescriptor();
				String signature = methodRef.getNameAndType().getName() + descriptor;
				writer.writeByte(opcode);
				// Virtual and interface calls carry an argument count and a signature hash instead
				// of a method index; the results of the resolve calls are not written.
				if(opcode == 182 || opcode == 185)
				{
					if(opcode == 182)
					{
						linker.resolveVirtualMethod(className, signature);
						// The argument count from the descriptor, plus one for the receiver.
						writer.writeByte(new MethodDescriptor(descriptor).getArgsFieldCount() + 1);
					}
					else
					{
						linker.resolveInterfaceMethod(className, signature);
						// Reuses invokeinterface's own count byte, which by the JVM format already
						// includes the receiver.
						writer.writeByte(code[pc + 3]);
					}
					writer.writeShort(Linker.signatureHash(signature));
				}
				else
				{
					// Special and static calls resolve to one concrete method, written as import
					// index and index.
					MethodResolution method = (opcode == 183) ?
						linker.resolveSpecialMethod(className, signature) :
						linker.resolveStaticMethod(className, signature);
					writer.writeByte(method.getImportIndexForModule());
					writer.writeShort(method.getIndex());
				}
				break;
			}
				
			case 187: //new
			{
				TypeInfo typeInfo = linker.getTypeInfo(getClassName(pc + 1));
				writer.writeByte(opcode);
				writer.writeByte(typeInfo.getImportIndexForModule());
				writer.writeShort(typeInfo.getIndex());
				break;
			}
				
			case 188: //newarray: Java's atype 4..11
				writer.writeByte(opcode);
				// The atype picks a descriptor character by position: atype 10 gives index 6,
				// which is 'I'.
				writer.writeByte(linker.getNativeTypeId("ZCFDBSIJ".charAt(code[pc + 1] - 4)));
				break;
				
			case 189: //anewarray
			case 192: //checkcast
			case 193: //instanceof
			case 197: //multianewarray
				writer.writeByte(opcode);
				// The class constant may name an array descriptor, which writeTypeReference
				// handles.
				writeTypeReference(writer, getClassName(pc + 1));
				if(opcode == 197)
				{
					// multianewarray keeps its dimension count byte.
					writer.writeByte(code[pc + 3]);
				}
				break;
				
			case 196: //wide: opcode, index and for iinc a constant
				writer.writeByte(opcode);
				writer.writeByte(code[pc + 1]);
				writer.writeShort(reader.readUnsignedShort(pc + 2));
				// Six bytes means wide iinc, which adds a signed 16-bit constant after the index.
				if(next - pc == 6)
				{
					writer.writeShort(reader.readShort(pc + 4));
				}
				break;
				
			default:
				//No operands, bipush, loads and stores with one byte index, iinc and ret
				writer.write(Arrays.copyOfRange(code, pc, next));
		}
	}
	
	/**
	 * Gets the module offset of a branch from the Java offset. In the first pass a forward
	 * target is not mapped yet and the offset is 0.
	 */
	private int branch(int pc, int offset)
	{
		// In the first pass a forward target has no entry yet, while pcMap.get(pc) always exists
		// because writeCode maps pc before writing.
		Integer target = pcMap.get(pc + offset);
		return target == null ? 0 : target - pcMap.get(pc);
	}
	
	private void writeConstant(BufferWriter writer, int pc, int index)
	{
		ConstantPoolEntry constant = constantPool.getAt(index);
		
		// ldc, ldc_w and ldc2_w are chosen by the constant's kind, not the Java opcode. Int and
		// float become 18 with 4 bytes, a string becomes 19 with a string index, and long and
		// double become 20 with 8 bytes.
		if(constant instanceof ConstantInteger)
		{
			writer.writeByte(18);
			writer.writeInt(((ConstantInteger)constant).getIntVal());
		}
		else if(constant instanceof ConstantFloat)
		{
			writer.writeByte(18);
			// Raw bits keep the exact float pattern, NaN payloads included.
			writer.writeInt(Float.floatToRawIntBits(((ConstantFloat)constant).getFloatVal()));
		}
		else if(constant instanceof ConstantString)
		{
			writer.writeByte(19);
			writer.writeShort(linker.getStringIndex(((ConstantString)constant).getString()));
		}
		else if(constant instanceof ConstantLong)
		{
			writer.writeByte(20);
			writer.writeLong(((ConstantLong)constant).getLongVal());
		}
		else if(constant instanceof ConstantDouble)
		{
			writer.writeByte(20);
			writer.writeLong(Double.doubleToRawLongBits(((ConstantDouble)constant).getDoubleVal()));
		}
		else
		{
			error(pc, "Constant of tag " + constant.getTag() + " has no module form");
		}
	}
	
	/**
	 * Writes a type reference: dimensions, type id, import index and index of the
	 * class, interface or primitive element type.
	 */
	private void writeTypeReference(BufferWriter writer, String name)
	{
		int dimensions = 0;
		TypeInfo typeInfo = null;
		
		// For a primitive element type, a TypeInfo is built with type id 0, no import and the
		// native type id as index. A class element is looked up by name below.
		if(ArrayDescriptor.isArray(name))
		{
			ArrayDescriptor array = new ArrayDescriptor(name);
			dimensions = array.getDimension();
			name = array.getReferenceName();
			if(array.isNativeArray())
			{
				typeInfo = new TypeInfo(null, 0, -1, linker.getNativeTypeId(array.getType()));
			}
		}
		if(typeInfo == null)
		{
			typeInfo = linker.getTypeInfo(name);
		}
		// Writes five bytes in a fixed order: dimensions, type id, import index, then a 16-bit
		// index.
		writer.writeByte(dimensions);
		writer.writeByte(typeInfo.getTypeId());
		writer.writeByte(typeInfo.getImportIndexForModule());
		writer.writeShort(typeInfo.getIndex());
	}
	
	private int getFieldTypeId(FieldDescriptor descriptor)
	{
		if(descriptor.isReferenceField())
		{
			// Reference fields get type id 0, and primitives get the Linker's id for the
			// descriptor's first character.
			return 0;
		}
		return linker.getNativeTypeId(descriptor.toString().charAt(0));
	}
	
	private String getClassName(int pos)
	{
		return ((ConstantClass)constantPool.getAt(reader.readUnsignedShort(pos))).getName();
	}
	
	private ExceptionInfo[] translateExceptions()
	{
		ExceptionTableEntry[] table = codeAttribute.getExceptionTable();
		ExceptionInfo[] infos = new ExceptionInfo[table.length];
		
		for(int i = 0; i < table.length; i++)
		{
			ExceptionTableEntry entry = table[i];
			// Catch type 0 marks a catch-all handler, which gets a class TypeInfo with index -1.
			TypeInfo typeInfo = new TypeInfo(null, 1, -1, -1);
			if(entry.getCatchType() != 0)
			{
				typeInfo = linker.getTypeInfo(
					((ConstantClass)constantPool.getAt(entry.getCatchType())).getName());
			}
			// All three Java PCs are replaced by module PCs, including end PCs equal to
			// code.length.
			infos[i] = new ExceptionInfo(
				pcMap.get(entry.getStartPc()),
				pcMap.get(entry.getEndPc()),
				pcMap.get(entry.getHandlerPc()),
				typeInfo);
		}
		return infos;
	}
	
	private void error(int pc, String message)
	{
		// The message names the method id and the Java PC of the instruction.
		Linker.error("%s in %s at PC %d", message, methodInfo.getId(), pc);
	}
}
