/*
 * Checks the flag word AbstractMethodInfo computes for methods of the compiled t/Ops class and how
 * isVirtualMethodFlags classifies such words. It also checks that FieldList finds fields by class,
 * name and an equal but separately built FieldDescriptor.
 */
package bralaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralaria.javaClass.ClassFile;
import bralaria.javaClass.FieldDescriptor;

import org.junit.Test;

public class MethodFlagsTest {
    private static int flags(ClassFile classFile, String name, String descriptor) {
        return new AbstractMethodInfo(classFile, classFile.getMethods().getMethod(name, descriptor)).getFlags();
    }

    @Test
    public void computesModuleFlagsFromJavaMethods() throws Exception {
        // Constructing the module runs the one-time build that compiles t/Ops into
        // target/translate, so it must happen before the class file is read.
        new OpsModule("little", "little");
        ClassFile ops = OpsModule.classFile("t/Ops");
        assertEquals(0x02, flags(ops, "helper", "()V"));
        assertEquals(0x06, flags(ops, "<clinit>", "()V"));
        assertEquals(0x12, flags(ops, "own", "()V"));
        assertEquals(0x10000, flags(ops, "secret", "()V"));
        assertEquals(0x20000, flags(ops, "act", "(I)I"));
        assertEquals(0, flags(ops, "fields", "()V"));

        // A word holding act's 0x20000 bit counts as virtual; helper's 0x02 or secret's 0x10000
        // alone does not.
        assertTrue(AbstractMethodInfo.isVirtualMethodFlags(0x20000 | 0x40 | 0x20));
        assertFalse(AbstractMethodInfo.isVirtualMethodFlags(0x02));
        assertFalse(AbstractMethodInfo.isVirtualMethodFlags(0x10000));
    }

    @Test
    public void findsFieldsThroughEqualDescriptors() {
        FieldList fields = new FieldList();
        fields.add(new FieldList.FieldEntry("t/A", "count", "J"));
        fields.add(new FieldList.FieldEntry("t/A", "name", "Ljava/lang/String;"));
        fields.add(new FieldList.FieldEntry("t/B", "count", "J"));
        assertEquals(2, fields.getIndex("t/A", "name", new FieldDescriptor("Ljava/lang/String;")));
        // Indexes 0, 2 and 3 and a count of 5 fit a J field taking two slots and a String one.
        // With a null class, name and descriptor select t/B's count.
        assertEquals(3, fields.getIndex(null, "count", new FieldDescriptor("J")));
        assertEquals(0, fields.getIndex("t/A", "count", new FieldDescriptor("J")));
        assertEquals(-1, fields.getIndex(null, "count", new FieldDescriptor("I")));
        assertEquals(5, fields.getFieldCount());
    }
}
