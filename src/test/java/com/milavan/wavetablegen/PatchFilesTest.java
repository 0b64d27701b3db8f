/*
 * Saves a patch through the create-document picker, saves it again in place, loads it back, and
 * checks that the patch's place survives a restart. It then checks refusals: a WAV is no patch,
 * and a place deleted outside the plugin is forgotten.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class PatchFilesTest extends Hosted {
  @Test
  public void savesSavesAgainAndLoadsBack() throws Exception {
    wav("ramp.wav", 16, frames(3));
    pickTable(1, "ramp.wav");
    call("enter [\"level2\", 0.3]");
    host.line("savePatch [\"Pad\"]");
    // No name is given, so the picker's suggested title is kept.
    JSONObject saved = call("pick");
    assertEquals("Pad.silicium-voice", saved.getString("name"));
    assertEquals(saved.getString("uri"), saved.getJSONObject("session").getString("place"));
    call("enter [\"level2\", 0.6]");
    assertEquals("Pad.silicium-voice", call("savePatchAgain").getString("name"));
    call("newPatch");
    host.line("loadPatch");
    JSONObject loaded = session("pick Pad.silicium-voice");
    // The loaded patch carries the second save's level and the picked table's 3 frames.
    assertEquals(0.6, loaded.getJSONObject("controls").getDouble("level2"), 0);
    assertEquals(3, loaded.getJSONArray("oscillators").getJSONObject(0).getInt("frames"));
    assertEquals("Pad", loaded.getString("name"));
    host.line("restart");
    assertEquals("Pad.silicium-voice", call("patchFile").getString("name"));
  }

  @Test
  public void refusesWhatIsNotAPatchAndForgetsAGonePlace() throws Exception {
    wav("ramp.wav", 16, frames(1));
    String before = session("state").toString();
    host.line("loadPatch");
    assertFails("FORMAT", call("pick ramp.wav"));
    // The refused load leaves the session unchanged.
    assertEquals(before, session("state").toString());
    // No patch has been saved yet, so there is no place to save again to.
    assertFails("IO", call("savePatchAgain"));
    host.line("savePatch [\"Lead\"]");
    call("pick");
    host.line("delete Lead.silicium-voice");
    // The file was deleted directly, so the place no longer answers with a name.
    assertEquals(JSONObject.NULL, call("patchFile").get("name"));
    JSONObject again = call("savePatchAgain");
    assertFails("IO", again);
    assertEquals(JSONObject.NULL, again.getJSONObject("session").get("place"));
  }
}
