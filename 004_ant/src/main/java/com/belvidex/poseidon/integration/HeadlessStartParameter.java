package com.belvidex.poseidon.integration;

/**
 * The settings of a headless code generation run, as the generator reads them.
 */
public interface HeadlessStartParameter
{
      String getProjectFilename();

      String getZumldocFilename();

      String getConfigDir();

      String getLanguage();

      String getSublanguage();

      String getDestDir();

      boolean isClearFolder();

      boolean isCreateZumldoc();

      int getAutomaticCancelDelay();
}
