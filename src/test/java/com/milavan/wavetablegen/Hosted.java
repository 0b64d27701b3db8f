/*
 * Gives each test a fresh host whose documents live in a temporary folder, and closes the host
 * after the test. Printed output is thrown away, but the told record is kept. Helpers parse script
 * answers as JSON, open and answer a table picker, wait for conditions while the looper runs, and
 * write small WAV files of ramp frames for the plugin to read.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test through the host: the plugin started in it, its files in a folder of the test's. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
  @Rule public TemporaryFolder files = new TemporaryFolder();
  Host host;

  @Before
  public void startHost() throws Exception {
    // Output goes nowhere; host.told still records every line.
    host = new Host(files.getRoot(), new PrintStream(OutputStream.nullOutputStream()));
  }

  @After
  public void stopHost() throws Exception {
    host.close();
  }

  /** The answer to a script line. */
  JSONObject call(String line) throws Exception {
    // Only for lines that answer: a line that opens a picker answers null and goes through
    // host.line instead.
    return new JSONObject(host.line(line));
  }

  JSONObject session(String line) throws Exception {
    return call(line).getJSONObject("session");
  }

  JSONObject controls(String line) throws Exception {
    return session(line).getJSONObject("controls");
  }

  /** Picks a file of the test's folder into an oscillator. */
  JSONObject pickTable(int osc, String name) throws Exception {
    // Opens the picker, then answers it with the file name.
    host.line("pickTable [" + osc + "]");
    return call("pick " + name);
  }

  static void assertFails(String code, JSONObject answer) throws Exception {
    // The whole answer becomes the failure message.
    assertTrue(
        answer.toString(), !answer.getBoolean("ok") && code.equals(answer.getString("code")));
  }

  void waitFor(Callable<Boolean> condition) throws Exception {
    // Up to 500 rounds of 10 ms, so at least 5 s, then one last check that fails the test.
    for (int i = 0; i < 500 && !condition.call(); i++) host.idleFor(10);
    assertTrue(condition.call());
  }

  /** Writes a one-channel WAV at 48000 Hz: PCM, or float for 32 bits. */
  File wav(String name, int bits, float... samples) throws Exception {
    // A 44-byte header, then samples; only 16 bits is tagged PCM (1), and every other width is
    // tagged 3. For frames(3) at 16 bits: 6144 samples, 12288 data bytes, RIFF size 12324.
    int bytes = bits / 8;
    ByteBuffer b = ByteBuffer.allocate(44 + samples.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + samples.length * bytes).put("WAVEfmt ".getBytes());
    b.putInt(16).putShort((short) (bits == 16 ? 1 : 3)).putShort((short) 1).putInt(48000);
    b.putInt(48000 * bytes).putShort((short) bytes).putShort((short) bits);
    b.put("data".getBytes()).putInt(samples.length * bytes);
    for (float s : samples) {
      // Samples in -1..1 are scaled to the width: 16 bits by 32767, 8 bits by 127 as signed bytes,
      // and 32 bits written as they are.
      if (bits == 16) b.putShort((short) (s * 32767));
      else if (bits == 32) b.putFloat(s);
      else b.put((byte) (s * 127));
    }
    File file = new File(files.getRoot(), name);
    Files.write(file.toPath(), b.array());
    return file;
  }

  /** Frames of a rising ramp, each frame a level higher than the one before. */
  static float[] frames(int count) {
    float[] s = new float[count * 2048];
    // i / 2048 is the frame index by integer division. Each frame rises from 0 toward (frame + 1)
    // / count, so with count 3 the first frame tops out near 1/3 and the last near 1.
    for (int i = 0; i < s.length; i++) s[i] = (i / 2048 + 1f) / count * (i % 2048) / 2048;
    return s;
  }
}
