/*
 * Builds a Robolectric activity, wraps it in Cordova's interface and starts the plugin, then feeds
 * it script lines. A line's first word is either a host command (picker answers, lifecycle events,
 * deletion, sleeping) or a plugin action followed by its JSON arguments. Answers come back through
 * a Callback that prints and records them. await polls for the first answer while advancing the
 * main looper, and it returns early when the plugin opens a picker; a later pick or cancel line
 * then answers that picker through cordova.onActivityResult. Lifecycle lines end by draining the
 * plugin's control handler.
 */
package com.milavan.wavetablegen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part, as a Cordova app plays it: an activity, Cordova's {@code CordovaInterfaceImpl}
 * over it, and {@code SynthPlugin} initialized as Cordova's {@code PluginManager} does. It runs
 * script lines (see README.md), printing every answer and message as it comes; the tests drive the
 * plugin through it too.
 */
final class Host {
  /**
   * Upper bound, in real milliseconds, on every wait here: answers, the control handler, and the
   * thread joins on restart.
   */
  private static final long WAIT_MS = 20000;

  final File folder;
  /**
   * Declared before cordova, which field order builds from it.
   */
  final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
  final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
  SynthPlugin plugin;

  /** Every answer and message printed, in order. */
  final List<String> told = new ArrayList<>();

  private final PrintStream out;

  /** The open picker and the callback it answers. */
  private IntentForResult picker;

  private Callback picking;

  Host(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and guards
    // reads and writes with MANAGE_DOCUMENTS, so the provider info sets all of these.
    ProviderInfo storage = new ProviderInfo();
    storage.authority = Storage.AUTHORITY;
    storage.exported = storage.grantUriPermissions = true;
    storage.readPermission = storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    // The folder is set after create; onCreate does not read it.
    Robolectric.buildContentProvider(Storage.class).create(storage).get().folder = folder;
    midi(null); // no MIDI on this device, unless a test plugs some in
    start();
  }

  /** Sets the activity's MIDI service; the plugin looks for it when it starts. */
  void midi(Object manager) {
    ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
    context.setSystemService(Context.MIDI_SERVICE, manager);
  }

  private void start() {
    plugin = new SynthPlugin();
    plugin.privateInitialize(SynthPlugin.class.getName(), cordova, null, null);
  }

  /** Runs a script, a line at a time. */
  void run(File script) throws Exception {
    for (String line : Files.readAllLines(script.toPath())) line(line);
  }

  /** Runs one line; an action's or a picker's answer is returned, once it has come. */
  String line(String line) throws Exception {
    // Splits off the first word. The rest, possibly empty, is a file name, a number, or an
    // action's JSON argument array, as in pickTable [1].
    String[] words = line.trim().split("\\s+", 2);
    String word = words[0], rest = words.length > 1 ? words[1] : "";
    if (word.isEmpty() || word.startsWith("#")) return null;
    switch (word) {
      case "pick":
        // Expects a picker opened by an earlier line; an empty name keeps the picker's suggested
        // title.
        return answer(Activity.RESULT_OK, rest);
      case "cancel":
        return answer(Activity.RESULT_CANCELED, null);
      case "pause":
        plugin.onPause(false);
        break;
      case "resume":
        plugin.onResume(false);
        break;
      case "reset":
        plugin.onReset();
        break;
      case "restart":
        plugin.onPause(false);
        plugin.onDestroy();
        // A process ends only once its threads are done: the keep among them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
          if (thread.getName().startsWith("wtgen-")) thread.join(WAIT_MS);
        }
        start();
        break;
      case "delete":
        // Deletes the file directly, not through the provider.
        new File(folder, rest).delete();
        return null;
      case "sleep":
        // Lets that many real milliseconds pass while the main looper keeps up.
        idleFor(Long.parseLong(rest));
        return null;
      default:
        Callback cb = new Callback(word);
        // An empty rest becomes an empty argument array; a rest that is not a JSON array throws
        // JSONException.
        if (!plugin.execute(word, rest.isEmpty() ? new JSONArray() : new JSONArray(rest), cb)) {
          say(word + " is no action");
          return null;
        }
        return await(cb);
    }
    // What the plugin posted to its control handler runs before the next line.
    CountDownLatch done = new CountDownLatch(1);
    plugin.control.post(done::countDown);
    // The await result is not checked, so after 20 s the line returns anyway.
    done.await(WAIT_MS, TimeUnit.MILLISECONDS);
    return null;
  }

  /** Answers the open picker as CordovaActivity does; a create-document picker makes the file. */
  private String answer(int code, String name) throws Exception {
    // The picker is cleared first, so a picker opened while this one is being answered is recorded
    // fresh.
    IntentForResult open = picker;
    picker = null;
    Intent data = null;
    if (code == Activity.RESULT_OK) {
      if (name.isEmpty()) name = open.intent.getStringExtra(Intent.EXTRA_TITLE);
      if (Intent.ACTION_CREATE_DOCUMENT.equals(open.intent.getAction())) {
        // On a device the create-document picker makes the file; here it is made before answering,
        // so pick Take.wav.part makes Take.wav.part.
        new File(folder, name).createNewFile();
      }
      // The document id is the bare file name, as Storage expects.
      Uri document = DocumentsContract.buildDocumentUri(Storage.AUTHORITY, name);
      data = new Intent().setData(document);
    }
    cordova.onActivityResult(open.requestCode, code, data);
    // Waits on the callback of the action that opened the picker.
    return await(picking);
  }

  /** Waits for the answer, or for a picker to open. */
  private String await(Callback cb) throws InterruptedException {
    // Polls in steps of about 2 ms until the first answer arrives or 20 s pass. A started activity
    // means a picker opened, so it is recorded and null is returned, leaving the answer to the
    // pick or cancel line.
    long until = System.currentTimeMillis() + WAIT_MS;
    while (cb.answer == null && System.currentTimeMillis() < until) {
      idleFor(2);
      IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
      if (opened != null) {
        picker = opened;
        picking = cb;
        return null;
      }
    }
    return cb.answer;
  }

  /**
   * Lets the main thread's posted work run for a while, Robolectric's clock, which delayed posts on
   * every thread follow, keeping up with the real one.
   */
  void idleFor(long ms) throws InterruptedException {
    // Advances the main looper 1 ms per real millisecond slept; the do-while takes at least one
    // step, even for 0.
    long until = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
      Thread.sleep(1);
    } while (System.currentTimeMillis() < until);
  }

  void close() throws Exception {
    // Pausing through line also drains the control handler before destroy.
    line("pause");
    plugin.onDestroy();
  }

  /**
   * Synchronized because plugin threads and the test thread both call it, which keeps told and the
   * printed lines in one order.
   */
  private synchronized void say(String text) {
    told.add(text);
    out.println(text);
  }

  /** Prints what the plugin answers; the first, kept or not, is the answer. */
  private final class Callback extends CallbackContext {
    private final String action;
    /**
     * Volatile: set on a plugin thread, polled by await on the test thread.
     */
    private volatile String answer;

    Callback(String action) {
      // The action name serves as the callback id, with no web view. sendPluginResult is
      // overridden and never calls super, so results go nowhere else.
      super(action, null);
      this.action = action;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      // String messages are taken raw; others, such as JSON objects, are taken in the form
      // getMessage gives them.
      String text =
          result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
              ? result.getStrMessage()
              : result.getMessage();
      // Any status but OK is prefixed with error, which is how a refused pickTable [0] shows.
      if (result.getStatus() != PluginResult.Status.OK.ordinal()) text = "error " + text;
      say(action + " " + text);
      // Only the first result becomes the answer; later ones from a kept callback are still said
      // and recorded.
      if (answer == null) answer = text;
    }
  }
}
