/*
 * Runs a script file from the command line through the host, with the script's folder as the
 * documents folder and every answer printed to standard output.
 */
package com.milavan.wavetablegen;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: runs the script file -Dscript names, its files beside it, printing every answer (see
 * README.md). Its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    // The script property must be set; without it, new File gets null and throws
    // NullPointerException.
    File script = new File(System.getProperty("script")).getAbsoluteFile();
    Host host = new Host(script.getParentFile(), System.out);
    try {
      host.run(script);
    } finally {
      host.close();
    }
  }
}
