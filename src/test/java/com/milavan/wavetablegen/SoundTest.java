/*
 * Checks live sound through Speaker, which records the last block the plugin writes. Notes sound
 * while the output runs; on pause the output stops, and on resume it comes back with no notes. A
 * synthesized table previews once at a given note. MIDI input from a mocked USB device plays notes
 * and moves mapped controls, and quit finishes the activity. Sound state is read from stopPlay's
 * answer and, for listen's later messages, from host.told.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SoundTest extends Hosted {
  /** The sound's state, from an action that changes nothing but the preview. */
  JSONObject sound() throws Exception {
    return call("stopPlay").getJSONObject("sound");
  }

  /**
   * Silent when every sample of the last written block is zero, or when no block has been written
   * yet.
   */
  static boolean silent() {
    for (float s : Speaker.last) if (s != 0) return false;
    return true;
  }

  @Test
  public void soundsNotesWhileTheOutputRuns() throws Exception {
    assertEquals(
        "{\"output\":true,\"rate\":48000,\"notes\":[],\"playing\":null,\"inputs\":[],\"failure\":null}",
        call("listen").getJSONObject("sound").toString());
    waitFor(SoundTest::silent); // what this output writes, not what an earlier test left
    assertEquals(
        "[60]", call("noteOn [60]").getJSONObject("sound").getJSONArray("notes").toString());
    waitFor(() -> !silent());
    call("noteOff [60]");
    // After noteOff, the note leaves the list and the output falls silent.
    waitFor(() -> sound().getJSONArray("notes").length() == 0 && silent());
    // listen's callback stays open and says each change; one of its messages matches the sound
    // state now.
    assertTrue(host.told.contains("listen " + new JSONObject().put("sound", sound())));
    host.line("pause");
    // Paused, the output is off, and a note sent meanwhile is not kept: after resume there are no
    // notes.
    assertEquals(false, call("noteOn [60]").getJSONObject("sound").getBoolean("output"));
    host.line("resume");
    assertEquals(0, sound().getJSONArray("notes").length());
    assertEquals(true, sound().getBoolean("output"));
    call("noteOn [61]");
    // Reset drops held notes too.
    host.line("reset");
    waitFor(() -> sound().getJSONArray("notes").length() == 0);
  }

  @Test
  public void previewsTheSynthesizedTable() throws Exception {
    call("listen");
    waitFor(SoundTest::silent);
    // Nothing has been synthesized yet, so play has nothing to play.
    assertEquals(JSONObject.NULL, call("play [69]").getJSONObject("sound").get("playing"));
    call("synthesize");
    assertEquals(69, call("play [69]").getJSONObject("sound").getInt("playing"));
    waitFor(() -> !silent());
    // The preview is done once its sound has been written, so playing is null again.
    assertEquals(JSONObject.NULL, sound().get("playing"));
  }

  @Test
  public void hearsMidiDevices() throws Exception {
    MidiManager midi = mock(MidiManager.class);
    MidiDeviceInfo info = mock(MidiDeviceInfo.class);
    MidiDevice device = mock(MidiDevice.class);
    MidiOutputPort port = mock(MidiOutputPort.class);
    when(info.getType()).thenReturn(MidiDeviceInfo.TYPE_USB);
    when(info.getId()).thenReturn(7);
    when(info.getOutputPortCount()).thenReturn(1);
    when(midi.getDevices()).thenReturn(new MidiDeviceInfo[] {info});
    when(device.getInfo()).thenReturn(info);
    when(device.openOutputPort(0)).thenReturn(port);
    doAnswer(
            open -> {
              open.<MidiManager.OnDeviceOpenedListener>getArgument(1).onDeviceOpened(device);
              return null;
            })
        .when(midi)
        .openDevice(any(), any(), any());
    // The plugin looks for MIDI when it starts, so the manager is set and the plugin restarted.
    host.midi(midi);
    host.line("restart");
    ArgumentCaptor<MidiReceiver> receiver = ArgumentCaptor.forClass(MidiReceiver.class);
    // The mock answers openDevice at once. The plugin then connects a receiver to output port 0,
    // captured here so the test can send bytes as the device would.
    verify(port, timeout(5000)).connect(receiver.capture());
    call("listen");
    // The input is named by device id 7 and port 0.
    assertEquals("[\"7:0\"]", sound().getJSONArray("inputs").toString());
    // Running status: the second note needs no status byte.
    receiver.getValue().send(new byte[] {(byte) 0x90, 60, 100, 62, 100}, 0, 5);
    waitFor(() -> sound().getJSONArray("notes").length() == 2);
    // Note off for 60, then a note-on for 62 at velocity 0, which MIDI counts as a note off, so
    // both notes end.
    receiver.getValue().send(new byte[] {(byte) 0x80, 60, 0, (byte) 0x90, 62, 0}, 0, 6);
    waitFor(() -> sound().getJSONArray("notes").length() == 0);
    call("map [\"scan1\", 74]");
    // Control change 74 at 127 moves the mapped scan1 to 1. By running status, controller 16 at 64
    // follows; it is unmapped, so it is reported as heard.
    receiver.getValue().send(new byte[] {(byte) 0xB0, 74, 127, 16, 64}, 0, 5);
    waitFor(() -> host.told.contains("listen {\"heard\":{\"first\":16,\"second\":64}}"));
    assertEquals(1, controls("state").getDouble("scan1"), 0);
    // A note is left held when the device goes.
    receiver.getValue().send(new byte[] {(byte) 0x90, 64, 100}, 0, 3);
    waitFor(() -> sound().getJSONArray("notes").length() == 1);
    ArgumentCaptor<MidiManager.DeviceCallback> devices =
        ArgumentCaptor.forClass(MidiManager.DeviceCallback.class);
    verify(midi).registerDeviceCallback(devices.capture(), any());
    // The removal is posted on the plugin's control handler; the input goes and its held note is
    // released.
    host.plugin.control.post(() -> devices.getValue().onDeviceRemoved(info));
    waitFor(
        () ->
            sound().getJSONArray("inputs").length() == 0
                && sound().getJSONArray("notes").length() == 0);
  }

  @Test
  public void quitFinishesTheActivity() throws Exception {
    assertTrue(call("quit").getBoolean("ok"));
    // quit answers ok, and the activity finishes after, so that is waited for.
    waitFor(host.activity::isFinishing);
  }
}
