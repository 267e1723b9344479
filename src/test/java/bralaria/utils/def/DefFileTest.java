/*
 * Checks that DefFile reads a whole number like 2 back as the double 2.0, both as a value and
 * inside an array.
 */
package bralaria.utils.def;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DefFileTest {
    @Test
    public void readsWholeNumbersAsDoubles() throws Exception {
        DefFile def = new DefFile();
        def.load(new ByteArrayInputStream("scale 2\nfactors [2.0 0.5]\n".getBytes("UTF-8")));
        assertEquals(2.0, def.getDouble("scale"), 0);
        assertEquals(2.0, def.getArray("factors").getDouble(0), 0);
        assertEquals(0.5, def.getArray("factors").getDouble(1), 0);
    }
}
