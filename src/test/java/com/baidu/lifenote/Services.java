package com.baidu.lifenote;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import com.baidu.lifenote.service.NoteService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test helper: started services under Robolectric. A real startService hands the intent over
 * as a Parcel at once (the app changes a Draft right after starting the service), so
 * {@link ParcelingContext} (add it with {@code @Config(shadows = Services.ParcelingContext.class)})
 * copies each started intent through a Parcel; {@link #runNoteService()} runs the started
 * NoteService intents through the service the way the IntentService would.
 */
public final class Services {

	private Services() {
	}

	/** ContextImpl whose startService passes the intent through a Parcel, as the system does. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ParcelingContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			return super.startService(parcelled(service));
		}
	}

	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(Services.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	/** Takes the started service intents off the queue (a full drain; others are dropped). */
	public static List<Intent> takeStarted(Class<?> service) {
		List<Intent> found = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
				found.add(next);
			}
		}
		return found;
	}

	/** Runs every started NoteService intent through the service; returns how many ran. */
	public static int runNoteService() {
		return run(NoteService.class, takeStarted(NoteService.class));
	}

	public static <T extends IntentService> int run(Class<T> type, List<Intent> intents) {
		for (Intent intent : intents) {
			T service = Robolectric.buildIntentService(type, intent).create().get();
			try {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
			}
		}
		return intents.size();
	}
}
