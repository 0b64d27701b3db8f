/*
 * Gives the plugin a raw file descriptor number from a ParcelFileDescriptor under Robolectric. It
 * reaches through reflection into java.io.FileDescriptor's private fd field and into the
 * ParcelFileDescriptor's close guards. Once detached, neither the JVM's cleanup nor a later close
 * of either object touches the number again.
 */
package com.milavan.wavetablegen;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the device's {@code ParcelFileDescriptor.detachFd}, which Robolectric lacks: hands
 * the raw descriptor over, and the JVM lets go of it so that nothing here closes it again.
 */
@Implements(ParcelFileDescriptor.class)
public class Detaching extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor real;

  @Implementation
  protected int detachFd() throws ReflectiveOperationException {
    FileDescriptor held = getFileDescriptor();
    Field fd = FileDescriptor.class.getDeclaredField("fd");
    Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
    fd.setAccessible(true);
    unregister.setAccessible(true);
    // The number is read before the field is overwritten with -1, so the caller gets the real
    // descriptor. Unregistering the cleanup keeps the JVM from closing it when the FileDescriptor
    // is collected.
    int raw = fd.getInt(held);
    unregister.invoke(held);
    fd.setInt(held, -1);
    // Detached, it is closed as far as its guard, and that of the one it wraps, know.
    Field guard = ParcelFileDescriptor.class.getDeclaredField("mGuard");
    Field wrapped = ParcelFileDescriptor.class.getDeclaredField("mWrapped");
    guard.setAccessible(true);
    wrapped.setAccessible(true);
    // Walks the chain of wrapped descriptors until mWrapped is null, closing the guard of each.
    for (Object pfd = real; pfd != null; pfd = wrapped.get(pfd)) {
      Object closing = guard.get(pfd);
      closing.getClass().getMethod("close").invoke(closing);
    }
    return raw;
  }
}
