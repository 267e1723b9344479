/*
 * Runs the all target of examples/build.xml through Ant's API into target/ant-examples and
 * inspects what it linked. Further tests drive LinkTask and RandomTask directly against that
 * project: an ignore prefix, a rejected module type, and random bounds.
 */
package bralaria.utils.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bralaria.ModuleDef;
import bralaria.utils.def.DefFile;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * examples/build.xml run through Ant's API, with the tasks taken from target/classes.
 */
public class AntTasksTest {
    private static final File OUT = new File("target/ant-examples").getAbsoluteFile();
    private static Project project;

    @BeforeClass
    public static void runBuildFile() {
        // User properties are set before init and configureProject so the build file sees
        // bralaria.jar and out when it is parsed.
        project = new Project();
        project.setUserProperty("bralaria.jar", new File("target/classes").getAbsolutePath());
        project.setUserProperty("out", OUT.getPath());
        project.init();
        ProjectHelper.configureProject(project, new File("examples/build.xml"));
        project.executeTarget("all");
    }

    @Test
    public void linksTheExamples() throws Exception {
        assertTrue(new File(OUT, "rt.vmm").isFile());
        assertTrue(new File(OUT, "clstruct_app.h").isFile());
        ModuleDef app = new ModuleDef(new File(OUT, "app.def").getPath());
        // The native print is bound to import 0, and check keeps its PC-to-line map.
        assertEquals(0, app.findMethodDef("app/Main", "print(Ljava/lang/String;)V").getMap("nativeId")
            .getInt("importIndex"));
        assertNotNull(app.findMethodDef("app/Main", "check(I)V").getMap("pcToLine"));
        DefFile config = new DefFile();
        config.load(new File(OUT, "rt.config").getPath());
        assertEquals("lib", config.getStr("type"));
        // The rt config written by the build imports native methods from app.jar.
        assertEquals(new File(OUT, "app.jar").getPath(), config.getArray("importNativeMethods").getStr(0));
    }

    @Test
    public void ignoresClassNamePrefixes() throws Exception {
        File dir = new File(OUT, "ignore");
        dir.mkdirs();
        LinkTask link = new LinkTask();
        link.setProject(project);
        link.setName("app");
        link.setType("exe");
        link.setMainClass("app.Main");
        // Both jars go in one search path, joined with the platform's separator.
        link.setClassSearchPath(new File(OUT, "app.jar") + File.pathSeparator + new File(OUT, "rt.jar"));
        link.setModuleSearchPath(OUT.getPath());
        link.setImports("rt");
        // Classes under java.lang are left out of the def, while app/Main is still linked.
        link.setIgnore("java.lang.*");
        link.setOutputDir(dir.getPath());
        link.execute();
        ModuleDef app = new ModuleDef(new File(dir, "app.def").getPath());
        assertNull(app.findClassDef("java/lang/Object"));
        assertNotNull(app.findClassDef("app/Main"));
    }

    @Test
    public void failsTheBuildWhenTheLinkFails() {
        LinkTask link = new LinkTask();
        link.setProject(project);
        link.setName("app");
        // "dll" is neither exe nor lib, so execute must raise a BuildException carrying the link's
        // message.
        link.setType("dll");
        try {
            link.execute();
            fail("linked");
        } catch (BuildException e) {
            assertTrue(e.getMessage().contains("type must be exe or lib"));
        }
    }

    @Test
    public void drawsARandomNumberWithinItsBounds() {
        // The dice property was set by the build file run in runBuildFile.
        int dice = Integer.parseInt(project.getProperty("dice"));
        assertTrue(dice >= 1 && dice <= 6);

        RandomTask random = new RandomTask();
        random.setProject(project);
        // Min 5 above max 1 must fail before the property is set.
        random.setMin("5");
        random.setMax("1");
        random.setProperty("never");
        try {
            random.execute();
            fail("min above max");
        } catch (BuildException e) {
            assertEquals("Min is bigger than max", e.getMessage());
        }
    }
}
