/*
 * Drives envelopes through the host's script actions. It checks how they set the length of the
 * synthesized table and how they shape its frames. Frame counts come from the session's table
 * after synthesize; pictures are the synthesized table's 64 points at a given scan.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;

public class EnvelopesTest extends Hosted {
  int synthesized() throws Exception {
    return session("synthesize").getJSONObject("table").getInt("frames");
  }

  /**
   * Sets the scan, then returns table 0's picture as JSON text, so two scans or two shapes compare
   * as strings.
   */
  String picture(double scan) throws Exception {
    call("scan [" + scan + "]");
    return call("tablePicture [0, 64]").getJSONArray("picture").toString();
  }

  @Test
  public void anAimedEnvelopeMovesTheSynthesizedFrames() throws Exception {
    wav("ramp.wav", 32, frames(4));
    pickTable(1, "ramp.wav");
    call("addEnvelope");
    call("aimEnvelope [1, \"scan1\"]");
    call("enterEnvelope [1, \"attack\", 0.1]");
    call("enterEnvelope [1, \"decay\", 0.2]");
    assertEquals(8, synthesized()); // 0.3 s of 2048-sample frames at 48000 Hz
    // Aimed at scan1, the envelope makes the frames differ across the scan.
    assertNotEquals(picture(0), picture(1));
    String linear = picture(0.5);
    // Only the curve changes, so a different picture at the midpoint shows the shape is applied.
    call("shapeEnvelope [1, \"exponential\"]");
    synthesized();
    assertNotEquals(linear, picture(0.5));
  }

  @Test
  public void settlesWithinTheLimitOrAtTheLastPoint() throws Exception {
    call("addEnvelope");
    assertEquals(1, synthesized()); // aimed at nothing, it has nothing to settle
    call("aimEnvelope [1, \"level1\"]");
    call("settleLimit [0.1]");
    // A 0.1 s limit cuts the envelope short at 2 frames.
    assertEquals(2, synthesized());
    call("settleLimit [2]");
    JSONObject drawn =
        session("drawEnvelope [1, [0, 0, 0.5, 1]]").getJSONArray("envelopes").getJSONObject(0);
    assertEquals("[0,0,0.5,1]", drawn.getJSONArray("points").toString());
    // The last point, at 0.5 s, sets the length under the 2 s limit: 24000 samples are about 11.7
    // frames of 2048, so 12.
    assertEquals(12, synthesized());
    call("clearEnvelope [1]");
    // Cleared of its drawn points, it settles in 8 frames.
    assertEquals(8, synthesized());
  }

  @Test
  public void refusesBadNumbersAndNames() throws Exception {
    call("addEnvelope");
    // An odd count, times that go backward and a value of 2 are each refused.
    assertFails("INPUT", call("drawEnvelope [1, [0, 0, 0.5]]"));
    assertFails("INPUT", call("drawEnvelope [1, [0.5, 0, 0.2, 1]]"));
    assertFails("INPUT", call("drawEnvelope [1, [0, 2]]"));
    assertFails("INPUT", call("shapeEnvelope [1, \"square\"]"));
    assertFails("INPUT", call("aimEnvelope [1, \"nosuch\"]"));
    assertFails("INPUT", call("turnEnvelope [1, \"nosuch\", 1]"));
    // Only envelope 1 exists, so 2 is refused.
    assertFails("INPUT", call("removeEnvelope [2]"));
    JSONObject envelope =
        session("turnEnvelope [1, \"sustain\", 3]").getJSONArray("envelopes").getJSONObject(0);
    // A turn of 3 leaves sustain at exactly 0.53, while an entered depth of -5 is held at -1.
    assertEquals(0.53, envelope.getJSONObject("controls").getDouble("sustain"), 0);
    assertEquals(
        -1,
        session("enterEnvelope [1, \"depth\", -5]")
            .getJSONArray("envelopes")
            .getJSONObject(0)
            .getJSONObject("controls")
            .getDouble("depth"),
        0);
    assertEquals(0, session("removeEnvelope [1]").getJSONArray("envelopes").length());
    assertEquals(1, session("undo").getJSONArray("envelopes").length());
  }
}
