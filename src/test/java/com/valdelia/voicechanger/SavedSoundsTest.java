/*
 * Checks the saved-sounds list. Setup records the tone, saves rows 1 and 12, registers each file's
 * length with the media player shadow, and opens the list from the main screen. Rows are found by
 * title; their views by id: 204 title, 205 date, 206 length, 207 share, 208 delete, 209 play.
 * Tests cover the shown date and length, playback with its countdown, sharing and deleting.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SavedSoundsTest extends AppTest {

	MainActivity activity;
	File dir;

	// Records, saves Giant (1.8 s) and Helium (0.45 s) and opens the saved sounds from the main screen
	@Before
	public void saveTwoSounds() throws Exception {
		activity = record(start(), voice());
		for(int row : new int[] {1, 12}){
			touch(activity.listView.getAdapter().getView(row, null, activity.listView).findViewById(204));
			// Both sounds are shorter than 2 s, so each save dialog has closed before the next
			// tap.
			idle(2000);
		}
		dir = new File(MainActivity.mRootPath + MainActivity.fileDirectory);
		for(File file : dir.listFiles())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int)((file.length() - 44) * 500 / MainActivity.RATE), 0));
		// Back from the effect list to the main screen, where the sounds button is.
		activity.onBackPressed();
		activity.findViewById(R.id.sounds).performClick();
	}

	View row(String title) {
		ListAdapter adapter = activity.fileView.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++){
			View row = adapter.getView(i, null, activity.fileView);
			if(text(row, 204).equals(title))
				return row;
		}
		throw new AssertionError(title);
	}

	static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachSoundWithItsNameDateAndLength() {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset; the default is restored in finally for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			assertTrue(activity.fileView.isShown());
			assertEquals(2, activity.fileView.getAdapter().getCount());
			Map<String, String> lengths = new HashMap<>();
			for(String title : new String[] {"Giant", "Helium"}){
				lengths.put(title, text(row(title), 206));
				// Hours:minutes, then day/month/year.
				assertTrue(text(row(title), 205).matches("\\d\\d:\\d\\d \\d\\d?/\\d\\d?/20\\d\\d"));
			}
			// Two-digit fields then milliseconds: 1800 ms shows as 00:01:800.
			assertEquals(Map.of("Giant", "00:01:800", "Helium", "00:00:450"), lengths);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void playCountsDownAndStopsOnTapOrAtTheEnd() {
		View row = row("Giant");
		View play = row.findViewById(209);
		touch(play);
		assertTrue(MainActivity.mPlayer.isPlaying());
		idle(500);
		// 500 ms into 1800, the countdown shows 1300 left.
		assertEquals("00:01:300", text(row, 206));
		touch(play);
		assertFalse(MainActivity.mPlayer.isPlaying());
		// Stopping restores the full length.
		assertEquals("00:01:800", text(row, 206));

		touch(play);
		assertTrue(MainActivity.mPlayer.isPlaying());
		idle(1800);
		// Playback ends by itself after 1800 ms and the row resets.
		assertFalse(MainActivity.mPlayer.isPlaying());
		assertEquals("play", play.getTag());
		assertEquals("00:01:800", text(row, 206));
	}

	@Test
	public void aRowDrawnAgainPlaysWithOneCountdown() {
		touch(row("Giant").findViewById(209));
		idle(500);
		View row = row("Giant");
		touch(row.findViewById(209));
		idle(500);
		// 1300 left after 500 ms on the redrawn row, so one countdown runs there.
		assertEquals("00:01:300", text(row, 206));
		idle(1300);
		assertFalse(MainActivity.mPlayer.isPlaying());
		assertEquals("play", row.findViewById(209).getTag());
	}

	// Opening the list anew, or leaving the app, while a sound plays ends that sound and its countdown
	@Test
	public void aNewListOrLeavingEndsTheSound() {
		touch(row("Helium").findViewById(209));
		activity.onBackPressed();
		activity.findViewById(R.id.sounds).performClick();
		View row = row("Giant");
		touch(row.findViewById(209));
		idle(500);
		assertTrue(MainActivity.mPlayer.isPlaying());
		controller.destroy();
		idle(500);
		// After destroy the countdown has stopped, so the row keeps the full length.
		assertEquals("00:01:800", text(row, 206));
	}

	// Files put in the folder by hand keep their whole name as title, and one without a length still plays
	@Test
	public void otherFileNamesAreListedAndPlay() throws Exception {
		for(String name : new String[] {"Plain.wav", "my_voice.wav"})
			new File(dir, name).createNewFile();
		activity.openFileView();
		touch(row("Plain").findViewById(209));
		idle(200);
		// No registered length shows as empty; the title keeps its underscore.
		assertEquals("", text(row("my_voice"), 206));
	}

	@Test
	public void shareOffersTheFileAsAudio() {
		touch(row("Helium").findViewById(207));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		// The stream is a file Uri pointing at the saved file.
		File file = new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getName().startsWith("Helium_") && file.exists());
	}

	@Test
	public void deleteRemovesTheFileAndListsTheRest() {
		touch(row("Giant").findViewById(208));
		// The file leaves the folder and the list is rebuilt with the one left.
		assertEquals(1, dir.list().length);
		assertTrue(activity.fileView.isShown());
		assertEquals(1, activity.fileView.getAdapter().getCount());
		row("Helium");
	}
}
