/*
 * Checks the session the plugin starts with, the note table, edits and undo history, and how
 * values are clamped or refused. It also checks controller maps. Last, it checks that the session
 * and its table files survive a restart, and that a table file goes once nothing holds it.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends Hosted {
  @Test
  public void startsWithANewSessionAndTheNotes() throws Exception {
    JSONObject s = session("state");
    assertEquals("saw", s.getJSONArray("oscillators").getJSONObject(0).getString("name"));
    assertEquals("sine", s.getJSONArray("oscillators").getJSONObject(1).getString("name"));
    assertEquals(0.8, s.getJSONObject("controls").getDouble("volume"), 0);
    assertEquals("add", s.getJSONObject("selects").getString("combine"));
    assertEquals(2, s.getDouble("settleLimit"), 0);
    assertEquals(0, s.getJSONArray("envelopes").length());
    assertEquals(JSONObject.NULL, s.get("table"));
    assertFalse(s.getBoolean("undo"));
    JSONArray notes = call("notes").getJSONArray("notes");
    // 88 notes from MIDI number 21, so a note's index is its number minus 21: 61 is C#4, 69 is A4
    // at 440 Hz, and the last, 108, is near 4186.01 Hz.
    assertEquals(88, notes.length());
    assertEquals("A0", notes.getJSONObject(0).getString("name"));
    assertEquals("C#4", notes.getJSONObject(61 - 21).getString("name"));
    assertEquals(440, notes.getJSONObject(69 - 21).getDouble("hertz"), 0);
    assertEquals(4186.01, notes.getJSONObject(87).getDouble("hertz"), 0.01);
  }

  @Test
  public void editsAndUndoes() throws Exception {
    call("enter [\"level2\", 0.5]");
    call("turn [\"harmonic2\", 3]");
    JSONObject s = session("select [\"combine\", \"multiply\"]");
    assertEquals(0.5, s.getJSONObject("controls").getDouble("level2"), 0);
    assertEquals(4, s.getJSONObject("controls").getDouble("harmonic2"), 0);
    assertEquals("multiply", s.getJSONObject("selects").getString("combine"));
    call("checkpoint");
    call("enter [\"volume\", 0.2]");
    // Undo gives back the checkpoint's volume, and redo gives back the edit after it.
    assertEquals(0.8, controls("undo").getDouble("volume"), 0);
    assertEquals(0.2, controls("redo").getDouble("volume"), 0);
    // Undoing back to the checkpoint leaves nothing older, so one more undo answers EMPTY.
    call("undo");
    assertFails("EMPTY", call("undo"));
  }

  @Test
  public void keepsValuesInRangeAndRefusesUnknownNames() throws Exception {
    String before = session("state").toString();
    assertFails("INPUT", call("enter [\"nosuch\", 1]"));
    assertFails("INPUT", call("select [\"combine\", \"divide\"]"));
    assertFails("INPUT", call("select [\"nosuch\", \"add\"]"));
    // Controller 128 is past MIDI's 0..127, so it is refused.
    assertFails("INPUT", call("map [\"level1\", 128]"));
    // Refused edits leave the session unchanged.
    assertEquals(before, session("state").toString());
    // Out-of-range values are held at the bounds: volume at 1, harmonic2 at 16, scan1 at 0.
    assertEquals(1, controls("enter [\"volume\", 7]").getDouble("volume"), 0);
    assertEquals(16, controls("turn [\"harmonic2\", 100]").getDouble("harmonic2"), 0);
    assertEquals(0, controls("turn [\"scan1\", -3]").getDouble("scan1"), 0);
  }

  @Test
  public void mapsControllersToControls() throws Exception {
    call("map [\"scan1\", 74]");
    // Controller 74 at 127 maps to 1, the top of scan1.
    assertEquals(1, controls("control [74, 127, null]").getDouble("scan1"), 0);
    // An unmapped controller with no control named to learn is refused.
    assertFails("INPUT", call("control [75, 0, null]"));
    // The third argument names a control to map the controller to before applying its value, here
    // 64 / 127 to level1.
    JSONObject s = session("control [74, 64, \"level1\"]");
    assertEquals(64 / 127.0, s.getJSONObject("controls").getDouble("level1"), 1e-9);
    // One control to a number: level1 took 74 from scan1.
    assertEquals("{\"level1\":74}", s.getJSONObject("maps").toString());
    assertEquals(0, session("map [\"level1\", null]").getJSONObject("maps").length());
  }

  @Test
  public void keepsTheSessionAcrossARestart() throws Exception {
    wav("ramp.wav", 16, frames(3));
    pickTable(1, "ramp.wav");
    call("enter [\"level2\", 0.25]");
    call("map [\"scan2\", 20]");
    call("scan [0.5]");
    // The settle limit is set last, so its answer is the whole state to compare after the restart.
    String before = session("settleLimit [1]").toString();
    host.line("restart");
    // ramp.wav's three frames too, handed back by their hash.
    assertEquals(before, session("state").toString());
    File tables = new File(host.activity.getFilesDir(), "tables");
    assertEquals(3, tables.list().length); // ramp.wav's, the sine, and the saw that undo holds
    call("undo");
    call("checkpoint"); // empties redo, the last to name ramp.wav's table
    host.line("pause");
    // After the pause, the unneeded table file goes on a plugin thread, so the count is waited
    // for.
    waitFor(() -> tables.list().length == 2);
  }
}
