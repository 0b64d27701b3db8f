/*
 * Bridges a JavaScript front end to a native synthesizer engine. Each action name maps to a body
 * that calls a native method and answers with the JSON string it returns. Actions that may change
 * the session start a delayed save on a background handler thread. That save writes the session
 * bytes and the wavetables they name into app files and deletes unnamed tables, and at start the
 * same files are read back into nativeStart. While not paused, an output thread pulls float blocks
 * from the engine into a low-latency AudioTrack, and a ticker reports the sound state only when it
 * changes. USB and Bluetooth MIDI devices are opened as they appear, and each port's bytes are
 * copied and posted to the engine.
 */
package com.milavan.wavetablegen;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AtomicFile;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The synthesizer: edited and sounded by the native engine. */
public class SynthPlugin extends TablePlugin {
  /** The sample rate asked of the output. */
  private static final int RATE = 48000;
  /** How many bursts the output's buffer holds. */
  private static final int OUTPUT_BURSTS = 4;
  /** How often the sound's state is told while the output runs, in milliseconds. */
  private static final int SOUND_MS = 250;

  /** Request code for opening a patch. */
  private static final int PATCH = 1;
  /** Request code for saving a patch under a new name. */
  private static final int SAVE_PATCH = 4;
  /** Request code for opening a file into the first oscillator's table; later ones follow. */
  private static final int TABLE = 5;

  /** Actions that do not change what is kept. */
  private static final List<String> CONTROL_ACTIONS =
      Arrays.asList("listen", "play", "stopPlay", "noteOn", "noteOff");

  private static final String PATCH_PLACE = "patch";
  /**
   * The MIME type handed to saveAs when a patch is saved under a new name.
   */
  private static final String SAVED_AS = "application/octet-stream";
  /** The extension a saved patch is given. */
  private static final String VOICE_EXTENSION = ".silicium-voice";
  /** The quiet time before the session is kept anew. */
  private static final int KEEP_MS = 500;
  /**
   * File name, under the app's files directory, of the session bytes that keep writes and
   * startSession reads.
   */
  private static final String KEPT = "kept-session";
  /**
   * Directory, under the app's files directory, holding one file per kept wavetable, each named by
   * the hash nativeKeptTables lists.
   */
  private static final String TABLES = "tables";

  /**
   * Keyed by MidiDeviceInfo id. An entry is put before the device finishes opening, so a second
   * report of the same device is ignored, and opened can tell whether the device was removed
   * meanwhile.
   */
  private final Map<Integer, Input> inputs = new HashMap<>();
  /**
   * Registered with the control handler in startMidi; each event is wrapped in guarded under the
   * label "midi".
   */
  private final MidiManager.DeviceCallback devices = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
          guarded("midi", () -> open(info));
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
          guarded("midi", () -> close(info.getId()));
        }
      };
  /**
   * Held as fields because Handler.removeCallbacks matches by identity; a fresh method reference
   * each time would never be removed.
   */
  private final Runnable soundTicker = this::soundTick;
  private final Runnable keepTask = this::keep;
  private MidiManager midi;
  /** Non-null while the output runs. */
  private Output output;
  /** Why the output could not be opened or stopped, if it did. */
  private JSONObject outputFailure;
  /** The report already sent, so only a real change crosses the bridge. */
  private String toldSound;
  /**
   * A thread of its own, so file writes in keep stay off the control thread.
   */
  private HandlerThread keeperThread;
  private Handler keeper;

  /**
   * The library is loaded before any native call, and startSession runs before nativePlace so the
   * engine already holds the kept place. The keeper handler exists before any action can call
   * keepSoon, which uses it directly.
   */
  @Override
  protected void pluginInitialize() {
    System.loadLibrary("wtgen_synth");
    startSession();
    forgetGrants(nativePlace());
    keeperThread = new HandlerThread("wtgen-keep");
    keeperThread.start();
    keeper = new Handler(keeperThread.getLooper());
    super.pluginInitialize();
    post("midi", this::startMidi);
  }

  /**
   * True only for the five sound actions, which body therefore never follows with a save.
   */
  @Override
  protected boolean onControl(String action) {
    return CONTROL_ACTIONS.contains(action);
  }

  /**
   * A null from act, meaning an unknown action, is passed back as is. For example "turn" becomes
   * its native call followed by keepSoon, while "noteOn" runs alone.
   */
  @Override
  protected Body body(String action, JSONArray args, CallbackContext cb) {
    Body body = act(action, args, cb);
    if (body == null || onControl(action)) return body;
    // Anything else may have changed the session; keep it after a quiet time.
    return () -> {
      body.run();
      keepSoon();
    };
  }

  /**
   * Every case returns a lambda, so args are read, and a JSONException can surface, only when the
   * body runs. Native answers are JSON strings parsed into a JSONObject.
   */
  private Body act(String action, JSONArray args, CallbackContext cb) {
    switch (action) {
      case "newPatch":
        return () -> cb.success(new JSONObject(nativeNewPatch()));
      case "loadPatch":
        return () ->
            pick(
                cb,
                PATCH,
                startingAt(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                    PATCH_PLACE));
      // The oscillator is carried in the request code; for oscillator 3 it is 5 + 3 - 1 = 7, and
      // picked turns 7 back into 3.
      case "pickTable":
        return () ->
            pick(
                cb,
                tableRequest(args.getInt(0)),
                startingAt(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*"),
                    TABLE_PLACE));
      case "clearTable":
        return () -> cb.success(new JSONObject(nativeClearTable(args.getInt(0))));
      case "tablePicture":
        return () ->
            cb.success(new JSONObject(nativeTablePicture(args.getInt(0), args.getInt(1))));
      case "patchFile":
        return () -> cb.success(patchFile());
      case "savePatchAgain":
        return () -> cb.success(again());
      // The answer is sent before the activity is finished on the UI thread.
      case "quit":
        return () -> {
          cb.success(ok());
          // Finish the activity once the answer is on its way.
          cordova.getActivity().runOnUiThread(() -> cordova.getActivity().finish());
        };
      case "savePatch":
        return () ->
            saveAs(
                cb, SAVE_PATCH, args.getString(0), VOICE_EXTENSION, SAVED_AS,
                PATCH_PLACE);
      case "shape":
        return () -> cb.success(new JSONObject(nativeShape(args.getInt(0), args.getInt(1))));
      case "settleLimit":
        return () -> cb.success(new JSONObject(nativeSettleLimit(args.getDouble(0))));
      case "synthesize":
        return () -> cb.success(new JSONObject(nativeSynthesize()));
      case "select":
        return () ->
            cb.success(new JSONObject(nativeSelect(args.getString(0), args.getString(1))));
      case "turn":
        return () -> cb.success(new JSONObject(nativeTurn(args.getString(0), args.getDouble(1))));
      case "enter":
        return () ->
            cb.success(new JSONObject(nativeEnter(args.getString(0), args.getDouble(1))));
      case "scan":
        return () -> cb.success(new JSONObject(nativeScan(args.getDouble(0))));
      // A JSON null in place of a code removes the mapping instead of setting one.
      case "map":
        return () ->
            cb.success(
                new JSONObject(
                    args.isNull(1)
                        ? nativeUnmap(args.getString(0))
                        : nativeMap(args.getString(0), args.getInt(1))));
      // A JSON null name is passed to the engine as a Java null.
      case "control":
        return () ->
            cb.success(
                new JSONObject(
                    nativeControl(
                        args.getInt(0),
                        args.getInt(1),
                        args.isNull(2) ? null : args.getString(2))));
      case "checkpoint":
        return () -> cb.success(new JSONObject(nativeCheckpoint()));
      case "undo":
        return () -> cb.success(new JSONObject(nativeUndo()));
      case "redo":
        return () -> cb.success(new JSONObject(nativeRedo()));
      case "addEnvelope":
        return () -> cb.success(new JSONObject(nativeAddEnvelope()));
      case "removeEnvelope":
        return () -> cb.success(new JSONObject(nativeRemoveEnvelope(args.getInt(0))));
      case "aimEnvelope":
        return () ->
            cb.success(
                new JSONObject(
                    nativeAimEnvelope(args.getInt(0), args.isNull(1) ? null : args.getString(1))));
      case "shapeEnvelope":
        return () ->
            cb.success(
                new JSONObject(nativeShapeEnvelope(args.getInt(0), args.getString(1))));
      case "turnEnvelope":
        return () ->
            cb.success(
                new JSONObject(
                    nativeTurnEnvelope(args.getInt(0), args.getString(1), args.getDouble(2))));
      case "enterEnvelope":
        return () ->
            cb.success(
                new JSONObject(
                    nativeEnterEnvelope(args.getInt(0), args.getString(1), args.getDouble(2))));
      case "drawEnvelope":
        return () ->
            cb.success(
                new JSONObject(nativeDrawEnvelope(args.getInt(0), doubles(args.getJSONArray(1)))));
      case "clearEnvelope":
        return () -> cb.success(new JSONObject(nativeClearEnvelope(args.getInt(0))));
      case "listen":
        return () -> listen(cb);
      case "play":
        return () -> cb.success(play(args.getInt(0)));
      case "stopPlay":
        return () -> cb.success(stopPlay());
      case "noteOn":
        return () -> cb.success(noteOn(args.getInt(0)));
      case "noteOff":
        return () -> cb.success(noteOff(args.getInt(0)));
      default:
        return null;
    }
  }

  /** Which source an oscillator's picker's answer is for, checked. */
  private static int tableRequest(int osc) {
    if (osc < 1) throw new IllegalArgumentException("No oscillator " + osc);
    return TABLE + osc - 1;
  }

  /**
   * Records where the patch now lives, keeping access to it where the platform allows,
   * and adds the session the engine tells to the answer.
   */
  private JSONObject placed(JSONObject answer, Uri at) throws JSONException {
    if (at != null) {
      Io<Void> kept =
          external(
              "Could not keep access to the file",
              () -> {
                resolver().takePersistableUriPermission(at, READ_WRITE);
                return null;
              });
      if (kept.failure != null) Log.w(TAG, kept.failure.toString());
    }
    JSONObject told = new JSONObject(nativePlaced(at != null ? at.toString() : null));
    return answer.put("session", told.get("session"));
  }

  /**
   * The name comes from the engine's stored URI. If it cannot be read, the engine's place is
   * cleared, so the next save-again finds nothing to save over. The answer carries the name or a
   * JSON null.
   */
  private JSONObject patchFile() throws JSONException {
    String at = nativePlace();
    String name = null;
    if (at != null) {
      Io<String> read =
          external("Could not read the file's name", () -> displayName(resolver(), Uri.parse(at)));
      if (read.failure != null) Log.w(TAG, read.failure.toString());
      name = read.value;
      if (name == null) nativePlaced(null);
    }
    return ok().put("name", name != null ? name : JSONObject.NULL);
  }

  /**
   * Rewrites the stored place through nativeSavePatch. Whether there was no place or the rewrite
   * failed, the place is cleared, and placed adds the session to the failure answer.
   */
  private JSONObject again() throws JSONException {
    String at = nativePlace();
    JSONObject answer =
        at != null ? rewritten(Uri.parse(at), SynthPlugin::nativeSavePatch) : failure("IO", "There is no file to save over.");
    if (answer.getBoolean("ok")) return answer;
    // The old place could not be saved over; forget it.
    return placed(answer, null);
  }

  /**
   * Code 1 loads a patch and code 4 saves a new one. Codes 2 and 3 go to the parent class, and
   * codes 5 and up open a table for oscillator code - 5 + 1, so 6 means oscillator 2. Only a save
   * whose answer has "again" set records its new URI; otherwise the place is cleared.
   */
  @Override
  protected JSONObject picked(int code, Uri uri) throws JSONException {
    JSONObject answer;
    if (code == PATCH) {
      answer = open(uri, SynthPlugin::nativeLoadPatch);
      if (answer.getBoolean("ok")) {
        used(PATCH_PLACE, uri);
        placed(answer, uri);
      }
    } else if (code == SAVE_PATCH) {
      answer = saved(uri, VOICE_EXTENSION,  PATCH_PLACE, SynthPlugin::nativeSavePatch);
      if (answer.getBoolean("ok")) {
        placed(answer, answer.getBoolean("again") ? Uri.parse(answer.getString("uri")) : null);
      }
    } else if (code < TABLE) {
      // Returns before keepSoon, so the parent's codes do not start a save.
      return super.picked(code, uri);
    } else {
      int osc = code - TABLE + 1;
      answer = open(uri, (fd, name) -> nativePickTable(osc, fd, name));
      if (answer.getBoolean("ok")) used(TABLE_PLACE, uri);
    }
    // The session may have changed; keep it soon.
    keepSoon();
    return answer;
  }

  /** Starts the engine with the kept session and tables; a table that cannot be read is skipped. */
  private void startSession() {
    File[] files = tablesDir().listFiles();
    List<String> names = new ArrayList<>();
    List<byte[]> tables = new ArrayList<>();
    for (File f : files != null ? files : new File[0]) {
      try {
        tables.add(new AtomicFile(f).readFully());
        names.add(f.getName());
      } catch (IOException e) {
        Log.w(TAG, "A kept table could not be read", e);
      }
    }
    nativeStart(readKept(), names.toArray(new String[0]), tables.toArray(new byte[0][]));
  }

  /**
   * There are three outcomes nativeStart can tell apart: null when no file exists, an empty array
   * when it exists but failed to read, and otherwise its bytes.
   */
  private byte[] readKept() {
    try {
      return keptFile().readFully();
    } catch (FileNotFoundException e) {
      return null; // Nothing was ever kept.
    } catch (IOException e) {
      Log.w(TAG, "The kept session could not be read", e);
      return new byte[0]; // unreadable, as opposed to missing
    }
  }

  private AtomicFile keptFile() {
    return new AtomicFile(new File(cordova.getActivity().getFilesDir(), KEPT));
  }

  private File tablesDir() {
    return new File(cordova.getActivity().getFilesDir(), TABLES);
  }

  /** After a quiet time, so a drag keeps once rather than a hundred times. */
  private void keepSoon() {
    keeper.removeCallbacks(keepTask);
    keeper.postDelayed(keepTask, KEEP_MS);
  }

  /**
   * Cancels a waiting keep and runs one as soon as the keeper thread is free, still off the
   * caller's thread.
   */
  private void keepNow() {
    keeper.removeCallbacks(keepTask);
    keeper.post(keepTask);
  }

  /** Writes the session and its tables, then deletes the tables it no longer names. */
  private void keep() {
    guarded(
        "keep",
        () -> {
          byte[] bytes = nativeKeep();
          // Null from the engine means there is nothing to keep this time.
          if (bytes == null) return;
          List<String> named = Arrays.asList(nativeKeptTables());
          File dir = tablesDir();
          for (String hash : named) {
            File table = new File(dir, hash);
            if (table.exists()) continue;
            byte[] audio = nativeKeptTable(hash);
            Io<Void> made =
                external(
                    "Could not keep a wavetable",
                    () -> {
                      // The tables directory is made only when a table must be written.
                      if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("No folder " + dir);
                      writeWhole(new AtomicFile(table), audio);
                      return null;
                    });
            if (made.failure != null) {
              Log.w(TAG, made.failure.toString());
              return; // The old session stays; the next keep tries again.
            }
          }
          Io<Void> kept =
              external(
                  "Could not keep the session",
                  () -> {
                    writeWhole(keptFile(), bytes);
                    return null;
                  });
          if (kept.failure != null) {
            Log.w(TAG, kept.failure.toString());
            return;
          }
          // Delete the tables the kept session no longer names.
          File[] files = dir.listFiles();
          for (File f : files != null ? files : new File[0]) {
            if (!named.contains(f.getName()) && !f.delete())
              Log.w(TAG, "Could not let go of " + f);
          }
        });
  }

  /**
   * AtomicFile writes to a separate file. failWrite drops it and leaves the previous contents, and
   * finishWrite replaces them in one step.
   */
  private static void writeWhole(AtomicFile file, byte[] bytes) throws IOException {
    FileOutputStream out = file.startWrite();
    try {
      out.write(bytes);
    } catch (IOException e) {
      file.failWrite(out);
      throw e;
    }
    file.finishWrite(out);
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
    // A paused process may be killed; keep at once.
    keepNow();
  }

  /**
   * quitSafely runs messages already due but drops delayed ones, so a keep waiting on its 500 ms
   * delay is dropped. onPause's immediate keep normally runs before this.
   */
  @Override
  public void onDestroy() {
    post("midi", this::stopMidi);
    super.onDestroy();
    keeperThread.quitSafely();
  }

  /**
   * Clearing toldSound makes the next tellSound send the current state to the new listener even if
   * it has not changed.
   */
  private void listen(CallbackContext cb) throws Exception {
    listener = cb;
    toldSound = null;
    update();
  }

  @Override
  public void onReset() {
    super.onReset();
    post("reset", SynthPlugin::nativeKeysOff);
  }

  /**
   * Running while paused stops the output, and not running while not paused starts it, keeping any
   * failure. While paused the failure is cleared. The state is told in every case that gets past
   * the first check.
   */
  @Override
  protected void update() throws JSONException {
    // With no listener and no output there is nothing to do.
    if (listener == null && output == null) return;
    boolean sounding = !paused;
    if (output != null && !sounding) stopOutput();
    if (output == null) outputFailure = sounding ? startOutput() : null;
    tellSound();
  }

  /**
   * Returns null on success or a failure object, releasing the track on each failure after it was
   * built. The buffer is burst frames times 4 bursts times the frame size; a mono float frame is 4
   * bytes, so a burst of 192 gives 3072 bytes.
   */
  private JSONObject startOutput() throws JSONException {
    int burst = burst();
    AudioFormat format =
        new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build();
    AudioAttributes media =
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    Io<AudioTrack> made =
        external(
            "Could not open the sound output",
            () ->
                new AudioTrack.Builder()
                    .setAudioAttributes(media)
                    .setAudioFormat(format)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(burst * OUTPUT_BURSTS * format.getFrameSizeInBytes())
                    .build());
    if (made.failure != null) return made.failure;
    AudioTrack track = made.value;
    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
      track.release();
      return failure("IO", "The sound output could not be opened.");
    }
    Io<Void> began =
        external(
            "Could not start the sound output",
            () -> {
              track.play();
              return null;
            });
    if (began.failure != null) {
      track.release();
      return began.failure;
    }
    // The engine renders at the rate the track actually got.
    nativeBeginOutput(track.getSampleRate());
    output = new Output(track, burst);
    output.start();
    control.postDelayed(soundTicker, SOUND_MS);
    return null;
  }

  /**
   * The platform's frames per buffer, as a string. A missing value makes parseInt throw
   * NumberFormatException, so 256 is used.
   */
  private int burst() throws JSONException {
    Io<String> said =
        external(
            "Could not ask for the output's burst", () -> audio().getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    if (said.failure != null) Log.w(TAG, said.failure.toString());
    try {
      return Integer.parseInt(said.value);
    } catch (NumberFormatException e) {
      return 256;
    }
  }

  /**
   * The field is cleared first, so a writeFailed or a crash report from this output's thread
   * afterwards sees another output and does nothing. nativeEndOutput runs after finish has joined
   * the thread, so no nativePull runs past it.
   */
  private void stopOutput() throws JSONException {
    Output o = output;
    if (o == null) return;
    output = null;
    control.removeCallbacks(soundTicker);
    o.finish();
    nativeEndOutput();
    tellSound();
  }

  /**
   * Reports from an output that was already stopped or replaced are ignored. The failure is set
   * after stopOutput, which told the state without it, so a second tell carries the failure.
   */
  private void writeFailed(Output o, int code) throws JSONException {
    if (output != o) return;
    stopOutput();
    outputFailure = failure("IO", "The sound output stopped (error " + code + ").");
    tellSound();
  }

  /**
   * Reposts itself every 250 ms until stopOutput removes it; tellSound sends nothing unless the
   * state changed.
   */
  private void soundTick() {
    guarded(
        "sound",
        () -> {
          tellSound();
          control.postDelayed(soundTicker, SOUND_MS);
        });
  }

  /**
   * Compares the whole message text with the last one sent.
   */
  private void tellSound() throws JSONException {
    String message = soundMessage().toString();
    if (message.equals(toldSound)) return;
    toldSound = message;
    tell(message);
  }

  /** What the engine says, with the host's own part in it added. */
  private JSONObject soundMessage() throws JSONException {
    JSONObject sound =
        new JSONObject(nativeSound())
            .put("failure", outputFailure != null ? outputFailure : JSONObject.NULL);
    return new JSONObject().put("sound", sound);
  }

  /**
   * Without a running output the note is not started, but the state is still answered.
   */
  private JSONObject play(int note) throws JSONException {
    if (output != null) nativePlay(note);
    return answerSound();
  }

  private JSONObject stopPlay() throws JSONException {
    nativeStopPlay();
    return answerSound();
  }

  private JSONObject noteOn(int note) throws JSONException {
    if (output != null) nativeNoteOn(note);
    return answerSound();
  }

  /**
   * Passed on even without output, so a note held when the output stopped can still be released.
   */
  private JSONObject noteOff(int note) throws JSONException {
    nativeNoteOff(note);
    return answerSound();
  }

  /** The sound's state goes with the answer and counts as told. */
  private JSONObject answerSound() throws JSONException {
    JSONObject message = soundMessage();
    toldSound = message.toString();
    return message.put("ok", true);
  }

  // --- MIDI --------------------------------------------------------------------------------

  private void startMidi() {
    midi = (MidiManager) cordova.getActivity().getSystemService(Context.MIDI_SERVICE);
    if (midi == null) return; // No MIDI on this device.
    midi.registerDeviceCallback(devices, control);
    for (MidiDeviceInfo info : midi.getDevices()) open(info);
  }

  /**
   * The empty Input is the marker that the device is being opened.
   */
  private void open(MidiDeviceInfo info) {
    // Only USB and Bluetooth devices with output ports are read.
    boolean playable =
        info.getType() == MidiDeviceInfo.TYPE_USB || info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH;
    int id = info.getId();
    if (!playable || info.getOutputPortCount() == 0 || inputs.containsKey(id)) return;
    inputs.put(id, new Input());
    midi.openDevice(info, device -> guarded("midi", () -> opened(id, device)), control);
  }

  /**
   * A null device means the open failed, and a missing entry means close ran first; either way the
   * entry is dropped. Each port's key is "id:port", so port 0 of device 7 is "7:0", and the engine
   * hears the key before the receiver can send bytes under it.
   */
  private void opened(int id, MidiDevice device) throws JSONException {
    Input input = inputs.get(id);
    if (input == null || device == null) { // unplugged while it was being opened
      inputs.remove(id);
      if (device != null) shut(device);
      return;
    }
    input.device = device;
    int ports = device.getInfo().getOutputPortCount();
    for (int port = 0; port < ports; port++) {
      MidiOutputPort out = device.openOutputPort(port);
      if (out == null) continue;
      String key = id + ":" + port;
      nativeMidiConnect(key);
      out.connect(new Receiver(key));
      input.ids.add(key);
      input.ports.add(out);
    }
    tellSound();
  }

  /**
   * Ports are closed before their keys are disconnected, and the device last.
   */
  private void close(int id) throws JSONException {
    Input input = inputs.remove(id);
    if (input == null) return;
    for (MidiOutputPort out : input.ports) shut(out);
    for (String key : input.ids) nativeMidiDisconnect(key);
    if (input.device != null) shut(input.device);
    tellSound();
  }

  private static void shut(Closeable c) throws JSONException {
    Io<Void> shut =
        external(
            "Could not close a MIDI device",
            () -> {
              c.close();
              return null;
            });
    if (shut.failure != null) Log.w(TAG, shut.failure.toString());
  }

  /**
   * Iterates over a copy of the ids because close removes entries from the map.
   */
  private void stopMidi() throws JSONException {
    if (midi == null) return;
    midi.unregisterDeviceCallback(devices);
    for (int id : new ArrayList<>(inputs.keySet())) close(id);
  }

  /** Passes the bytes a port sends on to the control thread. */
  private final class Receiver extends MidiReceiver {
    private final String key;

    Receiver(String key) {
      this.key = key;
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) {
      byte[] bytes = Arrays.copyOfRange(msg, offset, offset + count);
      post("midi", () -> heard(key, bytes));
    }
  }

  /**
   * Each string the engine returns is told; the flag says whether an output is running.
   */
  private void heard(String key, byte[] bytes) {
    // MIDI heard while paused is dropped.
    if (paused) return;
    for (String message : nativeMidiHeard(key, bytes, output != null)) tell(message);
  }

  /** Pulls blocks from the engine and writes them to the track until finished. */
  private final class Output extends Thread {
    final AudioTrack track;
    private final float[] block;
    private volatile boolean running = true;

    Output(AudioTrack track, int burst) {
      super("wtgen-output");
      this.track = track;
      block = new float[burst];
    }

    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      try {
        while (running) {
          nativePull(block, block.length);
          int n = track.write(block, 0, block.length, AudioTrack.WRITE_BLOCKING);
          if (n < 0) {
            // a negative count is the track's error code
            if (running) post("write", () -> writeFailed(this, n));
            break;
          }
        }
      } catch (Throwable t) {
        // Report it and stop the output rather than crash.
        Log.e(TAG, "output", t);
        bug(t);
        post(
            "output",
            () -> {
              if (output == this) stopOutput();
            });
      }
    }

    /**
     * Clearing running first makes the loop end after the write that pause releases. join is
     * retried until the thread ends, the interrupt flag is restored afterwards, and the track is
     * released only once no write can reach it.
     */
    void finish() throws JSONException {
      running = false;
      // Pausing returns a blocking write at once; it is the join that could have waited.
      Io<Void> held =
          external(
              "Could not stop the output",
              () -> {
                track.pause();
                return null;
              });
      if (held.failure != null) Log.w(TAG, held.failure.toString());
      boolean interrupted = false;
      while (isAlive()) {
        try {
          join();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
      track.release();
    }
  }

  /**
   * device is set only once opened; ids and ports hold one entry per port that opened.
   */
  private static final class Input {
    MidiDevice device;
    final List<String> ids = new ArrayList<>();
    final List<MidiOutputPort> ports = new ArrayList<>();
  }

  // --- native ------------------------------------------------------------------------------

  private static native void nativeStart(byte[] kept, String[] names, byte[][] tables);

  /**
   * A null from this makes keep write nothing.
   */
  private static native byte[] nativeKeep();

  private static native String[] nativeKeptTables();

  private static native byte[] nativeKeptTable(String hash);

  private static native String nativeNewPatch();

  private static native String nativeLoadPatch(int fd, String name);

  private static native String nativeSavePatch(int fd, String name);

  private static native String nativeClearTable(int oscillator);

  private static native String nativeShape(int oscillator, int shape);

  private static native String nativeSettleLimit(double limit);

  private static native String nativeSynthesize();

  private static native String nativeTablePicture(int oscillator, int width);

  private static native String nativeSelect(String control, String option);

  private static native String nativeTurn(String control, double steps);

  private static native String nativeEnter(String control, double amount);

  private static native String nativeScan(double amount);

  private static native String nativeMap(String control, int code);

  private static native String nativeUnmap(String control);

  private static native String nativeControl(int first, int second, String name);

  private static native String nativeCheckpoint();

  private static native String nativeUndo();

  private static native String nativeRedo();

  private static native String nativeAddEnvelope();

  private static native String nativeRemoveEnvelope(int envelope);

  private static native String nativeAimEnvelope(int envelope, String target);

  private static native String nativeShapeEnvelope(int envelope, String shape);

  private static native String nativeTurnEnvelope(int envelope, String control, double steps);

  private static native String nativeEnterEnvelope(int envelope, String control, double amount);

  private static native String nativeDrawEnvelope(int envelope, double[] points);

  private static native String nativeClearEnvelope(int envelope);

  private static native String nativePlay(int key);

  private static native String nativeStopPlay();

  private static native String nativeNoteOn(int key);

  private static native String nativeNoteOff(int key);

  private static native String nativeSound();

  private static native String[] nativeMidiHeard(String key, byte[] message, boolean sounding);

  private static native void nativeKeysOff();

  private static native void nativeBeginOutput(int rate);

  private static native void nativeEndOutput();

  /**
   * Called only from the output thread, between nativeBeginOutput and nativeEndOutput.
   */
  private static native void nativePull(float[] block, int frames);

  private static native String nativePlace();

  /**
   * A null URI clears the engine's place; the answer carries a "session" field.
   */
  private static native String nativePlaced(String uri);

  private static native void nativeMidiConnect(String key);

  private static native void nativeMidiDisconnect(String key);

  private static native String nativePickTable(int oscillator, int fd, String name);

  /**
   * getDouble throws JSONException for an entry that is not a number.
   */
  private static double[] doubles(JSONArray numbers) throws JSONException {
    double[] out = new double[numbers.length()];
    for (int i = 0; i < out.length; i++) out[i] = numbers.getDouble(i);
    return out;
  }
}
