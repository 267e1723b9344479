/*
 * Checks that Template replaces every place of a key and leaves unknown keys untouched.
 */
package bralaria.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TemplateTest {
    @Test
    public void fillsEveryPlaceOfAKey() throws Exception {
        File file = new File("target/template.txt");
        Files.write(file.toPath(), "Dear {name},\n{name} owes {sum}.\n".getBytes("UTF-8"));
        Template template = new Template(file.getPath());
        // Both places of {name} change, and the {name} inside the new text is not expanded again;
        // {sum} has no replacement and stays.
        template.replace("name", "{name} Doe");
        template.replace("missing", "x");
        assertEquals("Dear {name} Doe,\n{name} Doe owes {sum}.\n", template.toString());
        template.save(file.getPath());
        assertEquals(template.toString(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
