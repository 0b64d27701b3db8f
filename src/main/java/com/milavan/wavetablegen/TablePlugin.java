package com.milavan.wavetablegen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cordova plugin base the wavetable UI talks to: shared commands (notes,
 * state, save), a document picker, document reads and writes through the
 * {@code ContentResolver}, and a single-threaded control {@linkplain #control
 * handler} that state changes and listener messages run on.
 */
public abstract class TablePlugin extends CordovaPlugin {

  /**
   * A command body that may fail: anything thrown fails the command from here.
   */
	protected interface Body {
		void run() throws Exception;
	}

	/**
	 * Set up in pluginInitialize; control is null until then.
	 */
	private HandlerThread controlThread;

	/** the handler control work runs on, one task at a time. */
	protected Handler control;

	/** whether the app is paused; set on pause and resume before {@code update}. */
	protected boolean paused;

	/** the callback of the open document picker, if any. */
	private CallbackContext picking;

	/** the export picker's request code. */
	private static final int EXPORT = 3;
	protected static final int OWN = 4;
	/** read and write URI permission flags. */
	protected static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION
		| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

	protected static final String TAG = "WavetablePlugin";

	/** the mime type of exported tables. */
	protected static final String WAV = "audio/x-wav";

	/** the exported file's extension. */
	private static final String WAV_EXTENSION = ".wav";

	/** the key the last table document is remembered under. */
	protected static final String TABLE_PLACE = "table";
	/** the preferences file the last documents are remembered in. */
	private static final String PLACES = "places";

	/** library: writes the table into the file descriptor. */
	private static native String nativeSave(int fd);
	/** library: the suggested document name for a save. */
	private static native String nativeDocumentName(String openedName,
		String extension);
	/** library: the name a saved document should carry. */
	private static native String nativeSavedName(String suggestedName,
		String extension);
	/** library: the current state as JSON. */
	private static native String nativeState();
	/** library: the notes as JSON. */
	private static native String nativeNotes();

	/** the write a picked document takes. */
	protected interface Writer {
		/** writes into the descriptor handed over and replies with JSON. */
		String write(int fd, String name);
	}

	/** the table save: nativeSave into whatever was picked. */
	private static final Writer TABLE_WRITER = (fd, name) -> nativeSave(fd);

	/** the bodies of the commands every plugin shares; null for anything else,
	 *  so the plugin's own are tried after. */
	private Body shared(String name, JSONArray args, CallbackContext cb) {
		switch (name) {
			case "notes": // reply: nativeNotes
				// nativeNotes must return a JSON object string, or the JSONException fails the
				// command.
				return () -> cb.success(new JSONObject(nativeNotes()));
			case "save": // reply: saved()
				// A missing first argument throws, and guard turns that into an error for the
				// command.
				return () -> saveAs(cb, EXPORT, args.getString(0), WAV_EXTENSION,
					WAV, TABLE_PLACE);
			case "state": // reply: nativeState
				return () -> cb.success(new JSONObject(nativeState()));
			default: return null;
		}
	}

	/** the bodies of the plugin's own commands, or null for an unknown one. */
	protected abstract Body body(String name, JSONArray args, CallbackContext cb);

	/** whether a command runs on the control handler rather than the cordova pool. */
	protected abstract boolean onControl(String name);

	/** runs body, failing the command with anything it throws. */
	protected static void guard(String name, CallbackContext cb, Body body) {
		try {
			body.run();
		} catch (Throwable throwable) {
			Log.e(TAG, name, throwable);
			// The error text is the throwable's toString: its class name plus its message.
			cb.error(throwable.toString());
		}
	}

	/**
	 * opens a document picker on the UI thread; only one may be open at a time.
	 * a failure to show it is the command's answer.
	 */
	protected void pick(CallbackContext cb, int req, Intent pick) {
		cordova.getActivity().runOnUiThread(() -> guard("pick", cb, () -> {
			// Both this check and onActivityResult run on the UI thread, so two picks cannot both
			// pass it.
			if (picking != null) throw new IllegalStateException("A picker is open");
			Io<Void> shown = external("Could not show the picker", () -> {
				cordova.startActivityForResult(this, pick, req);
				return null;
			});
			// A picker that could not be shown is answered with the failure shape, not an error,
			// and picking stays null so another picker may be opened.
			if (shown.failure != null) cb.success(shown.failure);
			else picking = cb;
		}));
	}

	@Override
	public void onActivityResult(int req, int code, Intent data) {
		// Clearing the callback before anything else lets a new picker open even if handling this
		// result throws. Activity results arrive on the UI thread, the same thread that sets it in
		// pick.
		CallbackContext cb = picking;
		picking = null;
		if (cb == null) return; // no picker of ours is open
		// A cancelled picker or a result without data leaves this null, which is answered as
		// CANCELLED.
		Uri picked = code == Activity.RESULT_OK && data != null ? data.getData() : null;
		cordova.getThreadPool().execute(() -> guard("picked", cb, () -> {
			// A cancel is a success carrying the failure shape, so the UI handles it like any
			// other failure.
			if (picked == null) cb.success(failure("CANCELLED", "Nothing was picked."));
			else cb.success(picked(req, picked));
		}));
	}

	/**
	 * what a picked document does here: the export picker saves the table.
	 */
	protected JSONObject picked(int req, Uri uri) throws JSONException {
		if (req == EXPORT) return saved(uri, WAV_EXTENSION, TABLE_PLACE, TABLE_WRITER);
		// An unknown request code throws, and guard turns that into an error for the command.
		throw new IllegalStateException("No picker " + req);
	}

	/**
	 * starts a picker at the last document remembered under {@code place}.
	 */
	protected Intent startingAt(Intent intent, String place) {
		String used = places().getString(place, null);
		// The initial location is only a hint to the picker.
		if (used != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
			Uri.parse(used));
		return intent;
	}

	/**
	 * remembers a document under {@code place} for next time.
	 */
	protected void used(String place, Uri document) {
		// apply writes in the background; the value can be read back at once.
		places().edit().putString(place, document.toString()).apply();
	}

	private SharedPreferences places() {
		return cordova.getActivity().getSharedPreferences(PLACES,
			Context.MODE_PRIVATE);
	}

	/**
	 * lets go every persisted grant but the one for {@code current}.
	 */
	protected void forgetGrants(String current) {
		ContentResolver resolver = resolver();
		for (UriPermission held : resolver.getPersistedUriPermissions()) {
			Uri old = held.getUri();
			// Only the grant whose string form equals current is kept. A null current lets every
			// grant go.
			if (old.toString().equals(current)) continue;
			try {
				resolver.releasePersistableUriPermission(old, READ_WRITE);
			} catch (RuntimeException e) {
				Log.w(TAG, "Could not let go of " + old, e);
			}
		}
	}

	/**
	 * asks where the file goes, suggesting a name the library makes from
	 * {@code name} and {@code extension}, starting where {@code place} was last.
	 */
	protected void saveAs(CallbackContext cb, int mode, String name, String extension,
	                      String type, String place) {
		Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType(type)
			.putExtra(Intent.EXTRA_TITLE, nativeDocumentName(name, extension));
		pick(cb, mode, startingAt(pick, place));
	}

	/**
	 * writes {@code writer}'s output into the document the picker came back with,
	 * renames it to the library's name for it, and remembers it under
	 * {@code place}. a failed write deletes the document.
	 */
	protected JSONObject saved(Uri document, String extension, String place,
	                           Writer writer) throws JSONException {
		ContentResolver resolver = resolver();
		// the document's display name, or the last path segment when it has none
		Io<String> titled = external("Could not read the document's name",
			() -> displayName(resolver, document));
		// A name that cannot be read does not stop the save; it falls back to the last path
		// segment.
		if (titled.failure != null) Log.w(TAG, titled.failure.toString());
		String suggested = titled.value != null ? titled.value
			: document.getLastPathSegment();
		String name = nativeSavedName(suggested, extension);
		JSONObject answer = written(resolver, document, name, writer);
		// The writer's JSON must carry "ok". Without it, getBoolean throws and guard fails the
		// command.
		if (!answer.getBoolean("ok")) {
			// a failed save leaves no document behind
			Io<Boolean> gone = external("Could not delete " + suggested,
				() -> DocumentsContract.deleteDocument(resolver, document));
			// A failed delete is only logged; the answer is still the write's failure.
			if (gone.failure != null) Log.w(TAG, gone.failure.toString());
			return answer;
		}
		// a failed rename keeps the document under its old name
		Uri placed = document;
		// A rename that fails, or that returns no uri, keeps the old uri and the old name in the
		// answer.
		if (!name.equals(suggested)) {
			Io<Uri> renamed = external("Could not rename " + suggested,
				() -> DocumentsContract.renameDocument(resolver, document, name));
			if (renamed.failure != null) Log.w(TAG, renamed.failure.toString());
			else if (renamed.value != null) {
				placed = renamed.value;
				suggested = name;
			}
		}
		used(place, placed);
		return answer.put("uri", placed.toString()).put("name", suggested)
			// whether the document kept its uri
			.put("again", placed.equals(document));
	}

	/**
	 * rewrites the document {@code uri} names, without a picker, under its own
	 * name.
	 */
	protected JSONObject rewritten(Uri uri, Writer writer) throws JSONException {
		ContentResolver resolver = resolver();
		Io<String> titled = external("Could not read the file's name",
			() -> displayName(resolver, uri));
		// Unlike saved, a rewrite stops when the name cannot be read.
		if (titled.failure != null) return titled.failure;
		// no name means the document is gone
		if (titled.value == null) return failure("IO", "The file cannot be found any "
			+ "more: the next save asks where.");
		JSONObject answer = written(resolver, uri, titled.value, writer);
		if (!answer.getBoolean("ok")) return answer;
		return answer.put("uri", uri.toString()).put("name", titled.value);
	}

	/**
	 * truncates the document {@code uri} and lets the writer fill it.
	 */
	private static JSONObject written(ContentResolver resolver, Uri uri, String name,
	                                  Writer writer) throws JSONException {
		Io<ParcelFileDescriptor> pfd = external("Could not open " + name,
			() -> resolver.openFileDescriptor(uri, "wt"));
		if (pfd.failure != null) return pfd.failure;
		if (pfd.value == null) return failure("IO", "Could not open " + name + ".");
		// detachFd hands the raw descriptor to the writer. The ParcelFileDescriptor no longer owns
		// it, so closing it is up to the writer. Mode "wt" truncates, so a shorter table leaves no
		// old tail behind.
		return new JSONObject(writer.write(pfd.value.detachFd(), name));
	}

	/**
	 * the read an opened document takes: reads the descriptor handed over,
	 * given the document's name, and replies with JSON.
	 */
	protected interface Reader {
		String read(int fd, String name);
	}

	/** opens {@code uri} for reading and hands it to {@code reader}. */
	protected JSONObject open(Uri uri, Reader reader) throws JSONException {
		ContentResolver resolver = resolver();
		Io<String> titled = external("Could not read the file's name",
			() -> displayName(resolver, uri));
		// The read still goes ahead, so the reader may be given a null name.
		if (titled.failure != null) Log.w(TAG, titled.failure.toString());
		Io<ParcelFileDescriptor> pfd = external("Could not open the file",
			() -> resolver.openFileDescriptor(uri, "r"));
		if (pfd.failure != null) return pfd.failure;
		if (pfd.value == null) return failure("IO", "Could not open the file.");
		return new JSONObject(reader.read(pfd.value.detachFd(), titled.value));
	}

	@Override
	protected void pluginInitialize() {
		controlThread = new HandlerThread("wtgen-control");
		controlThread.start();
		control = new Handler(controlThread.getLooper());
	}

	@Override
	public boolean execute(String name, JSONArray args, CallbackContext cb) {
		// Shared commands win over a plugin command of the same name.
		Body body = shared(name, args, cb);
		if (body == null) body = body(name, args, cb);
		if (body == null) return false;
		// off the command thread: on the control handler or the cordova pool
		Executor off = onControl(name) ? control::post : cordova.getThreadPool();
		// An effectively final copy for the lambda, since body is reassigned above.
		Body bound = body;
		// True only means the command was taken; the answer comes later through cb.
		off.execute(() -> guard(name, cb, bound));
		return true;
	}

	/**
	 * brings the plugin's state up to date; runs on the control handler.
	 */
	protected abstract void update() throws JSONException;

	@Override
	public void onPause(boolean multitasking) {
		// The flag is set on the control handler before update, so update sees the new value.
		post("pause", () -> {
			paused = true;
			update();
		});
	}

	@Override
	public void onResume(boolean multitasking) {
		post("resume", () -> {
			paused = false;
			update();
		});
	}

	@Override
	public void onReset() {
		// Dropping the listener on the control handler keeps it ordered with the tasks already
		// queued there.
		post("reset", () -> listener = null);
	}

	@Override
	public void onDestroy() {
		// Messages already due still run. Later posts are dropped, so their bodies never run.
		controlThread.quitSafely();
	}

	/** the callback that messages and errors are sent to, kept open. */
	protected CallbackContext listener;

	/** sends a message to the listener, if there is one. */
	protected void tell(String broadcast) {
		if (listener == null) return;
		PluginResult message = new PluginResult(PluginResult.Status.OK, broadcast);
		message.setKeepCallback(true);
		listener.sendPluginResult(message);
	}

	/** sends an error to the listener from the control handler. */
	protected void bug(Throwable throwable) {
		// Posted so that the listener is only read on the control handler. A throw from a control
		// task is sent after that task ends.
		control.post(() -> {
			if (listener == null) return;
			PluginResult message = new PluginResult(PluginResult.Status.ERROR,
				throwable.toString());
			message.setKeepCallback(true);
			listener.sendPluginResult(message);
		});
	}

	/** runs body on the control handler, its throws sent to the listener. */
	protected void post(String name, Body body) {
		control.post(() -> guarded(name, body));
	}

	/** runs body, logging anything it throws and sending it to the listener. */
	protected void guarded(String name, Body body) {
		try {
			body.run();
		} catch (Throwable throwable) {
			Log.e(TAG, name, throwable);
			bug(throwable);
		}
	}

	protected ContentResolver resolver() {
		return cordova.getActivity().getContentResolver();
	}

	protected AudioManager audio() {
		return (AudioManager) cordova.getActivity()
			.getSystemService(Context.AUDIO_SERVICE);
	}

	/** the document's display name, or null when there is none. */
	protected static String displayName(ContentResolver resolver, Uri document) {
		try (Cursor cursor = resolver.query(document, new String[] {
			DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
			// A null cursor or an empty result gives null. Only the first row is read.
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		}
		return null;
	}

	/** the success shape. */
	protected static JSONObject ok() throws JSONException {
		return new JSONObject().put("ok", true);
	}

	/** the failure shape: {ok:false, code, message}. */
	protected static JSONObject failure(String code, String message) throws JSONException {
		return new JSONObject().put("ok", false).put("code", code).put("message", message);
	}

	/**
	 * the outcome of a platform call: its value, or the failure to answer with.
	 */
	protected static final class Io<T> {
		final T value;
		final JSONObject failure;

		Io(T value, JSONObject failure) {
			this.value = value;
			this.failure = failure;
		}
	}

	/** a platform call that may throw. */
	protected interface Call<T> {
		T run() throws Exception;
	}

	/** runs {@code call}, an exception becoming an IO failure; an exception
	 *  without a message is named by its class. */
	protected static <T> Io<T> external(String doing, Call<T> call)
		throws JSONException {
		try {
			// Only Exceptions become failures; Errors pass on to guard or guarded.
			return new Io<>(call.run(), null);
		} catch (Exception e) {
			String detail = e.getMessage() != null ? e.getMessage()
				: e.getClass().getSimpleName();
			return new Io<>(null, failure("IO", doing + ": " + detail));
		}
	}
}
