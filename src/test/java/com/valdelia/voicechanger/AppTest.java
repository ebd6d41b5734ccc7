/*
 * Base for the app's Robolectric tests. Before each test it starts the promo HTTP server once for
 * the JVM on a free local port and routes plain HTTP through it as a proxy. It also makes
 * AsyncTask work run inline. Helpers start MainActivity through its lifecycle, advance the main
 * looper's clock, tap views, feed microphone samples and build a test tone.
 */
package com.valdelia.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

// Starts the app as Android would, with the promo server's stand-in serving and the promo download run in place
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so one server and proxy setting serve every test in the JVM.
	 */
	static HttpServer promo;
	static ActivityController<MainActivity> controller;

	@Before
	public void servePromo() throws IOException {
		if(promo == null){
			// Port 0 lets the system pick a free port, read back below.
			promo = PromoServer.start(0);
			// Java's HTTP client sends every http URL to this proxy, so requests for remote hosts
			// reach the local server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + promo.getAddress().getPort());
		}
		// Each task's work runs on the thread that executes it, so it is done when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static MainActivity start() {
		// setup drives create, start, resume and visible; controller is kept so tests can destroy
		// the activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	static void idle(long millis) {
		// Moves the paused main-looper clock forward, running the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (1, 1), with no preceding down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0));
	}

	// Taps record, lets the microphone give these samples, and taps again
	static MainActivity record(MainActivity activity, short[] voice) throws InterruptedException {
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Hands out the tone in slices; once it is used up each read returns 0, which the
				// record loop skips.
				int count = Math.min(size, voice.length - fed.get());
				System.arraycopy(voice, fed.get(), buffer, offset, count);
				fed.addAndGet(count);
				return count;
			}
		});
		activity.recordButton.performClick();
		// Waits until the record thread has read every sample, so the second tap captures the
		// whole tone.
		while(fed.get() < voice.length)
			Thread.sleep(5);
		activity.recordButton.performClick();
		return activity;
	}

	// A 440 Hz tone of 0.9 s
	static short[] voice() {
		// 44100 * 9 / 10 = 39690 samples at amplitude 8000.
		short[] voice = new short[MainActivity.RATE * 9 / 10];
		for(int i = 0; i < voice.length; i++)
			voice[i] = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / MainActivity.RATE));
		return voice;
	}
}
