/*
 * Runs the example Ant build file against a temporary output folder and checks the request
 * properties the task wrote for the code generator. The run helper sets user properties,
 * initialises the project, parses the build file, executes one target, then loads the request file
 * named by HeadlessCodeGenerator.REQUEST_FILE from that target's subfolder. Each test calls run
 * once and checks either the loaded values or the thrown exception.
 */
package com.belvidex.poseidon.integration.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvidex.poseidon.integration.HeadlessCodeGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the example build file through Ant and reads what the task handed to the code generator. */
class PoseidonAntTest {

    @TempDir
    Path out;

    private Properties run(String target, String outDir, String language) throws Exception {
        Project project = new Project();
        // eop.jar points at the jar or class folder holding HeadlessCodeGenerator. Going through
        // toURI turns escaped characters such as %20 back into a plain file path.
        project.setUserProperty("eop.jar", new File(HeadlessCodeGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        project.setUserProperty("out.dir", out.toString());
        // Language is set only when given. The defaults test passes "Cpp" and expects "cpp" as the
        // language in the request.
        if (language != null)
            project.setUserProperty("Language", language);
        // The user properties are set before the build file is parsed, so its targets see them,
        // and Ant's property tasks cannot override them.
        project.init();
        ProjectHelper.configureProject(project, new File("004_ant/example/build.xml").getAbsoluteFile());
        project.executeTarget(target);
        Properties request = new Properties();
        // If the target did not write the request file, FileInputStream throws and the test fails.
        try (InputStream in = new FileInputStream(new File(out.toFile(), outDir + "/" + HeadlessCodeGenerator.REQUEST_FILE))) {
            request.load(in);
        }
        return request;
    }

    @Test
    void theGeneratorGetsEveryAttributeOfTheBuildFile() throws Exception {
        Properties request = run("generate", "generate", null);
        assertEquals("model/shop.zuml", request.getProperty("projectFilename"));
        assertEquals("model/shop.zumldoc", request.getProperty("zumldocFilename"));
        assertEquals("java", request.getProperty("language"));
        assertEquals("java5", request.getProperty("sublanguage"));
        assertEquals("true", request.getProperty("clearFolder"));
        assertEquals("false", request.getProperty("createZumldoc"));
        assertEquals("60000", request.getProperty("automaticCancelDelay"));
    }

    @Test
    void leftOutAttributesGetTheTaskDefaultsOrTheProjectProperties() throws Exception {
        Properties request = run("defaults", "defaults", "Cpp");
        assertEquals("test.zuml", request.getProperty("projectFilename"));
        assertEquals("test.zumldoc", request.getProperty("zumldocFilename"));
        assertEquals(System.getProperty("user.home"), request.getProperty("configDir"));
        assertEquals("cpp", request.getProperty("language"));
        assertEquals("false", request.getProperty("clearFolder"));
        assertEquals("true", request.getProperty("createZumldoc"));
        assertEquals("2400000", request.getProperty("automaticCancelDelay"));
    }

    /** A generator that fails (here: a file stands where its destination folder goes) fails the build. */
    @Test
    void aFailingGeneratorFailsTheBuild() throws Exception {
        Files.createFile(out.resolve("defaults"));
        // The BuildException comes from executeTarget inside run, before any request file is read.
        assertThrows(BuildException.class, () -> run("defaults", "defaults", null));
    }
}
