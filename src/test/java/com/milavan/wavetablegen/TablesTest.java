/*
 * Checks wavetables: picking WAV files into oscillators, built-in shapes, the synthesized table,
 * and its export as a float WAV. It also covers the formats that are refused, the names the save
 * picker gives exports, and a failed export.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;

public class TablesTest extends Hosted {
  /**
   * Oscillators are numbered from 1 in actions and from 0 in the session's array.
   */
  JSONObject oscillator(JSONObject answer, int osc) throws Exception {
    return answer.getJSONObject("session").getJSONArray("oscillators").getJSONObject(osc - 1);
  }

  @Test
  public void picksShapesSynthesizesAndExports() throws Exception {
    wav("ramp.wav", 16, frames(3));
    JSONObject picked = oscillator(pickTable(1, "ramp.wav"), 1);
    assertEquals("ramp.wav 3", picked.getString("name") + " " + picked.getInt("frames"));
    // Shape 3 on oscillator 2 is the square, drawn at 8 points as four highs and four lows.
    assertEquals("square", oscillator(call("shape [2, 3]"), 2).getString("name"));
    assertEquals(
        "[1,1,1,1,-1,-1,-1,-1]", call("tablePicture [2, 8]").getJSONArray("picture").toString());
    // With no envelope, the synthesized table has one frame.
    assertEquals(1, session("synthesize").getJSONObject("table").getInt("frames"));
    // Table 0 is the synthesized one; its picture has as many points as asked.
    assertEquals(16, call("tablePicture [0, 16]").getJSONArray("picture").length());
    host.line("save [\"My patch\"]");
    assertEquals("My patch.wav", call("pick").getString("name"));
    ByteBuffer wav =
        ByteBuffer.wrap(Files.readAllBytes(new File(files.getRoot(), "My patch.wav").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav.array(), 0, 4));
    assertEquals(3, wav.getShort(20)); // float
    assertEquals(48000, wav.getInt(24));
    // The data is one frame: 2048 float samples of 4 bytes each.
    assertEquals(2048 * 4, wav.getInt(40));
    float peak = 0;
    for (int i = 0; i < 2048; i++) peak = Math.max(peak, Math.abs(wav.getFloat(44 + 4 * i)));
    // Its loudest sample is exactly 1.
    assertEquals(1, peak, 0);
  }

  @Test
  public void takesSixteenBitAndFloatWavsOnly() throws Exception {
    wav("short.wav", 32, new float[1000]);
    // 1000 samples, fewer than one 2048-sample frame, still make one frame.
    assertEquals(1, oscillator(pickTable(2, "short.wav"), 2).getInt("frames"));
    Files.write(new File(files.getRoot(), "notes.txt").toPath(), "not a wav".getBytes());
    assertFails("FORMAT", pickTable(2, "notes.txt"));
    wav("eight.wav", 8, new float[4096]);
    // 8-bit data is refused.
    assertFails("FORMAT", pickTable(2, "eight.wav"));
    // Refused picks leave oscillator 2's table as it was.
    assertEquals("short.wav", oscillator(call("state"), 2).getString("name"));
    assertEquals(0, oscillator(call("clearTable [2]"), 2).getInt("frames"));
    assertFails("INPUT", call("shape [2, 9]"));
    assertFails("INPUT", call("tablePicture [3, 8]"));
    // Only tables 0 to 2 exist, and a width of 0 is refused.
    assertFails("INPUT", call("tablePicture [1, 0]"));
  }

  @Test
  public void answersEachPickerAndNamesExports() throws Exception {
    // Oscillator 0 is refused before any picker opens, so the raw answer is an error string, not
    // JSON.
    assertTrue(host.line("pickTable [0]").startsWith("error"));
    host.line("pickTable [2]");
    assertFails("CANCELLED", call("cancel"));
    host.line("pickTable [1]"); // the cancelled picker lets another open
    assertFails("CANCELLED", call("cancel"));
    call("synthesize");
    // A blank name becomes Untitled, and an extension is replaced by .wav. A picked name without
    // one gets it. A trailing .part is dropped, so the file made as Take.wav.part ends up as
    // Take.wav.
    host.line("save [\" \"]");
    assertEquals("Untitled.wav", call("pick").getString("name"));
    host.line("save [\"Song.old\"]");
    assertEquals("Song.wav", call("pick").getString("name"));
    host.line("save [\"x\"]");
    assertEquals("Other.wav", call("pick Other").getString("name"));
    host.line("save [\"x\"]");
    assertEquals("Take.wav", call("pick Take.wav.part").getString("name"));
    assertTrue(new File(files.getRoot(), "Take.wav").isFile());
  }

  @Test
  public void deletesAFailedExport() throws Exception {
    host.line("save [\"x\"]");
    // Nothing has been synthesized, so the export fails with EMPTY, and the file the picker made
    // is deleted.
    assertFails("EMPTY", call("pick"));
    assertFalse(new File(files.getRoot(), "x.wav").exists());
  }
}
