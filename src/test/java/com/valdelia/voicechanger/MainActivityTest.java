/*
 * Drives MainActivity through recording, effect playback and saving with Robolectric's audio
 * shadows. Each test records the 0.9 s tone, then taps row views found by id, 205 for play and 204
 * for save. It checks track states, button tags, render lengths and file sizes, advancing time
 * with idle. An effect at speed 0.5 lasts 1800 ms, one at speed 2 lasts 450 ms.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class MainActivityTest extends AppTest {

	@Test
	public void startsOnTheMainScreen() {
		MainActivity activity = start();
		assertTrue(activity.findViewById(R.id.main).isShown());
		assertTrue(activity.findViewById(R.id.record).isShown());
		assertTrue(activity.widthInPixels > 0 && MainActivity.heightInPixels > 0);
		assertTrue(new File(MainActivity.mRootPath + MainActivity.fileDirectory).isDirectory());
		assertNotNull(MainActivity.mPlayer);
		assertFalse(activity.saveDialog.isShowing());
	}

	@Test
	public void recordingOpensTheEffects() throws Exception {
		MainActivity activity = record(start(), voice());
		assertEquals(900, MainActivity.recordTime);
		// One row for each of the 24 effect rows.
		assertEquals(24, activity.listView.getAdapter().getCount());
		assertTrue(activity.listView.isShown());
		assertFalse(activity.appsRelative.isShown());

		activity.onBackPressed();
		assertFalse(activity.listView.isShown());
		assertTrue(activity.appsRelative.isShown());
	}

	@Test
	public void leavingWhileRecordingReleasesTheMicrophone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// The microphone yields nothing, so the record thread keeps polling until destroy.
				return 0;
			}
		});
		MainActivity activity = start();
		activity.recordButton.performClick();
		AudioRecord recorder = activity.recorder;
		controller.destroy();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void playTogglesAndAnotherRowStopsTheFirst() throws Exception {
		MainActivity activity = record(start(), voice());
		List<AudioTrack> tracks = new ArrayList<>();
		List<byte[]> written = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { tracks.add(track); written.add(data); });
		ListAdapter adapter = activity.listView.getAdapter();
		View play1 = adapter.getView(1, null, activity.listView).findViewById(205);
		View play7 = adapter.getView(7, null, activity.listView).findViewById(205);

		touch(play1);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
		// Two bytes per 16-bit sample.
		assertEquals(activity.render(1).length * 2, written.get(0).length);
		touch(play7);
		// Starting row 7 puts row 1's button back to play and stops its track.
		assertEquals("play", play1.getTag());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(1).getPlayState());
		touch(play7);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(1).getPlayState());
		// Stopping row 7 made no new track.
		assertEquals(2, tracks.size());
	}

	// A row drawn anew, as when it scrolls back into view, and a new recording's list take over the sound
	@Test
	public void aRowDrawnAgainOrANewListPlaysAfresh() throws Exception {
		MainActivity activity = record(start(), voice());
		List<AudioTrack> tracks = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
		touch(activity.listView.getAdapter().getView(1, null, activity.listView).findViewById(205));
		// Half of effect 1's 1800 ms.
		idle(900);
		View play1 = activity.listView.getAdapter().getView(1, null, activity.listView).findViewById(205);
		touch(play1);
		// A tap on the redrawn row starts a second track.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(1).getPlayState());
		idle(1799);
		// Effect 1 runs 79380 samples, 1800 ms: pause 1 ms before the end, play 1 ms after.
		assertEquals("pause", play1.getTag());
		idle(2);
		assertEquals("play", play1.getTag());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(1).getPlayState());

		// Starts row 1 again, the third track, before going back and recording anew.
		touch(play1);
		activity.onBackPressed();
		record(activity, voice());
		touch(activity.listView.getAdapter().getView(1, null, activity.listView).findViewById(205));
		// The new list's row 1 plays a fourth track.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(3).getPlayState());
	}

	@Test
	public void saveWritesTheEffectAndClosesTheDialog() throws Exception {
		MainActivity activity = record(start(), voice());
		// Row 12, at speed 2, is Helium.
		touch(activity.listView.getAdapter().getView(12, null, activity.listView).findViewById(204));
		assertTrue(activity.saveDialog.isShowing());

		File[] files = new File(MainActivity.mRootPath + MainActivity.fileDirectory).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("Helium_20\\d\\d_\\d\\d?_\\d\\d?_\\d\\d?_\\d\\d?\\.wav"));
		// 19845 two-byte samples after the 44-byte header.
		assertEquals(44 + MainActivity.RATE * 9 / 20 * 2, files[0].length());
		idle(440);
		// The dialog stays for the saved sound's 450 ms.
		assertTrue(activity.saveDialog.isShowing());
		idle(20);
		assertFalse(activity.saveDialog.isShowing());
		assertFalse(MainActivity.saving);
	}

	@Test
	public void eachEffectIsDistinctAndLastsAsLongAsItsRow() throws Exception {
		MainActivity activity = record(start(), voice());
		ListAdapter adapter = activity.listView.getAdapter();
		Set<Integer> sounds = new HashSet<>();
		for(int i = 0; i < 24; i++){
			short[] sound = activity.render(i);
			sounds.add(java.util.Arrays.hashCode(sound));
			View play = adapter.getView(i, null, activity.listView).findViewById(205);
			touch(play);
			// Each button shows pause until 2 ms before its render ends and play 2 ms after.
			idle(sound.length * 1000L / MainActivity.RATE - 2);
			assertEquals("row " + i, "pause", play.getTag());
			idle(4);
			assertEquals("row " + i, "play", play.getTag());
		}
		assertEquals(24, sounds.size());
		assertEquals(activity.render(23).length * 1000L / MainActivity.RATE, activity.timeBattery);
	}
}
