// Stand-in for the code generator host program (com.belvidex.poseidon.integration.HeadlessCodeGenerator) that
// 004_ant's PoseidonAnt task loads by name; the host is not here. It generates no code: it writes what it was
// asked to do into the destination folder.
package com.belvidex.poseidon.integration;

import com.belvidex.poseidon.integration.ant.PoseidonAnt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class HeadlessCodeGenerator
{
      /** The file in the destination folder that records the run's settings. */
      public static final String REQUEST_FILE = "headless-generation.properties";

      public HeadlessCodeGenerator(PoseidonAnt task) throws IOException
      {
            HeadlessStartParameter parameter = task;
            Properties request = new Properties();
            request.setProperty("projectFilename", parameter.getProjectFilename());
            request.setProperty("zumldocFilename", parameter.getZumldocFilename());
            request.setProperty("configDir", parameter.getConfigDir());
            request.setProperty("language", parameter.getLanguage());
            request.setProperty("sublanguage", parameter.getSublanguage());
            request.setProperty("destDir", parameter.getDestDir());
            request.setProperty("clearFolder", String.valueOf(parameter.isClearFolder()));
            request.setProperty("createZumldoc", String.valueOf(parameter.isCreateZumldoc()));
            request.setProperty("automaticCancelDelay", String.valueOf(parameter.getAutomaticCancelDelay()));
            File destDir = new File(parameter.getDestDir());
            destDir.mkdirs();
            OutputStream out = new FileOutputStream(new File(destDir, REQUEST_FILE));
            request.store(out, "headless code generation requested by the Ant task");
            out.close();
            System.out.println("code generation requested: " + request);
      }
}
