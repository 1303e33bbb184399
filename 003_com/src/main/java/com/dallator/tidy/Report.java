package com.dallator.tidy;

import java.io.PrintWriter;

/**
 * JTidy's report, with the version of the Tidy that the editor's Tidy is built on.
 */
public class Report extends org.w3c.tidy.Report {

    public static void printVersion(PrintWriter out) {
        showVersion(out);
    }
}
