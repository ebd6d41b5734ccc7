/*
 * Records the microphone into memory, turns the take into 24 effects from rows of a parameter
 * table, and plays, saves or lists them. A first tap on the record button starts a background
 * thread that appends samples to a growing array. A second tap joins that thread and copies the
 * take into voice, which render reads for every play, save and length. Effects play through one
 * AudioTrack at a time, and saves become 16-bit mono WAV files in a folder on external storage,
 * listed newest first in a second list. Static fields keep their values across activity instances,
 * so onCreate resets the flags.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class MainActivity extends Activity {

	public static MediaPlayer mPlayer;
	public static String mRootPath;
	public static String fileDirectory = "/VoiceChanger/";
	public static int heightInPixels;
	public static Typeface tf;
	/**
	 * Length of the last take in milliseconds, set when recording stops: 39690 samples give 39690
	 * * 1000 / 44100 = 900.
	 */
	public static long recordTime;
	public static boolean saving = false;
	/**
	 * Set in onDestroy so callPlaySound starts no track afterwards.
	 */
	public static boolean released = false;
	public static boolean savePlayed = false;

	/**
	 * Samples per second for recording, playback and the WAV header, and the divisor in every
	 * samples-to-milliseconds conversion.
	 */
	static final int RATE = 44100;

	// speed, slowdown, echo ms, tail ms, ring Hz, tremolo Hz, gain, reverse: one row an effect, in the order of R.array.effects
	static final float[][] EFFECTS = {
		{1, 0, 0, 0, 0, 0, 1, 0},
		{.5f, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 3, 3, 0, 0, 1, 0},
		{.5f, 0, 0, 0, 30, 0, 1, 0},
		{5/3f, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 250, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 600, 0, 1, 0},
		{1, 0, 0, 0, 0, 0, 1, 1},
		{.9f, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 0, 6, 1, 0},
		{1, 0, 80, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 0, 0, 5, 0},
		{2, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 50, 0, 1, 0},
		{1, 0, 200, 0, 0, 0, 1, 1},
		{1.8f, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 0, 3, 1, 0},
		{2/3f, 0, 0, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 0, 0, 20, 0},
		{1, 0, 400, 0, 0, 0, 1, 0},
		{1, 0, 0, 0, 220, 0, 1, 0},
		{1, 0, 30, 0, 0, 12, 1, 0},
		{.5f, 0, 0, 0, 0, 0, 1, 1},
		{1, .5f, 0, 0, 0, 0, 1, 0},
	};

	int widthInPixels;
	/**
	 * Length in milliseconds of effect 23, the row with slowdown, found by rendering it after each
	 * recording.
	 */
	long timeBattery;
	SaveSoundDialog saveDialog;
	Handler handler = new Handler();
	RelativeLayout appsRelative;
	ListView listView, fileView;

	RelativeLayout main;
	Button recordButton;
	AdManager adManager;
	SharedPreferences prefs;
	Dialog endDialog;

	AudioRecord recorder;
	/**
	 * Written on the UI thread and read by the record thread's loop; volatile so the loop sees the
	 * stop.
	 */
	volatile boolean recording;
	Thread recordThread;
	/**
	 * Grows by doubling while recording; only the first recordedCount entries hold samples.
	 */
	short[] recorded;
	int recordedCount;
	/**
	 * The last take, trimmed to its length; empty until the first recording ends, when render
	 * yields only an effect's tail of silence.
	 */
	short[] voice = new short[0];

	AudioTrack track;
	/**
	 * Row id of the effect in track, or -1 when none plays.
	 */
	int playing = -1;

	// Closes the saving dialog once the saved effect's length has passed
	public final Runnable r = new Runnable() {
		public void run() {
			saveDialog.dismiss();
			saving = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		main = (RelativeLayout)findViewById(R.id.main);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthInPixels = metrics.widthPixels;
		heightInPixels = metrics.heightPixels;
		tf = Typeface.DEFAULT;

		mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		new File(mRootPath + fileDirectory).mkdirs();
		mPlayer = new MediaPlayer();
		saveDialog = new SaveSoundDialog(this);
		// A static flag outlives the instance that set it, so each new activity starts both false.
		released = false;
		saving = false;
		prefs = getPreferences(MODE_PRIVATE);

		recordButton = (Button)findViewById(R.id.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				record();
			}
		});
		findViewById(R.id.sounds).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openFileView();
			}
		});

		adManager = new AdManager(this);
		adManager.start();
	}

	@Override
	protected void onDestroy() {
		released = true;
		recording = false;
		if(recorder != null)
			recorder.release();
		if(track != null)
			track.release();
		if(fileView != null)
			((FileArrayAdapter)fileView.getAdapter()).r.run();
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// && binds tighter than ||, so this holds when either list exists and shows; endDialog
		// exists only after createEndPromoDialog, otherwise back leaves as usual.
		if(listView != null && listView.isShown() || fileView != null && fileView.isShown())
			show(null);
		else if(endDialog != null)
			endDialog.show();
		else
			super.onBackPressed();
	}

	// Shows one list in place of the main screen, or the main screen again when view is null
	void show(View view) {
		for(int i = 0; i < main.getChildCount(); i++){
			View child = main.getChildAt(i);
			boolean list = child == listView || child == fileView;
			// With view null every non-list child shows and both lists hide; given a list, only
			// that list shows, hiding the main controls and the other list.
			child.setVisibility(child == view || view == null && !list ? View.VISIBLE : View.GONE);
		}
	}

	ListView showList(ListView old, ListAdapter adapter) {
		main.removeView(old);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		main.addView(list, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		show(list);
		return list;
	}

	// First tap starts recording the microphone, the second stops it, ends the last list's sound and opens the effects
	void record() {
		if(recorder == null){
			// Smallest buffer the platform accepts for 44100 Hz mono 16-bit input, used as the
			// recorder's own buffer.
			int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			recorded = new short[RATE];
			recordedCount = 0;
			recording = true;
			recorder.startRecording();
			recordThread = new Thread(new Runnable() {
				public void run() {
					short[] buffer = new short[1024];
					while(recording){
						int count = recorder.read(buffer, 0, buffer.length);
						// A read of zero or an error code adds nothing, and the loop polls again.
						if(count <= 0)
							continue;
						// One doubling is enough: the array starts at 44100 and a read brings at
						// most 1024, so twice the old length covers recordedCount + count.
						if(recordedCount + count > recorded.length)
							recorded = Arrays.copyOf(recorded, recorded.length * 2);
						System.arraycopy(buffer, 0, recorded, recordedCount, count);
						recordedCount += count;
					}
				}
			});
			recordThread.start();
			recordButton.setText(R.string.stop);
		} else {
			recording = false;
			try {
				// Waiting for the thread before stop and release keeps it off a released recorder,
				// and join makes its last writes to recorded and recordedCount visible here.
				recordThread.join();
			} catch (InterruptedException e) {
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			recordButton.setText(R.string.record);

			voice = Arrays.copyOf(recorded, recordedCount);
			recordTime = voice.length * 1000L / RATE;
			timeBattery = render(23).length * 1000L / RATE;
			if(listView != null)
				((SimpleArrayAdapter)listView.getAdapter()).r.run();
			listView = showList(listView, new SimpleArrayAdapter(this, getResources().getStringArray(R.array.effects)));
		}
	}

	// The recorded voice through effect id: resampled at its speed, then echo, ring, tremolo, gain and reverse
	short[] render(int id) {
		float[] e = EFFECTS[id];
		int n = voice.length;
		// Silence after the resampled voice, in samples: 3 ms gives 132, room for the echo to
		// fade.
		int tail = (int)(e[3] * RATE / 1000);
		// The table's slowdown is at most 0.5, so a step is never below half the speed and 2n /
		// speed samples plus the tail bound the output; the extra 2 absorb rounding.
		float[] out = new float[(int)(2 * n / e[0]) + tail + 2];
		int length = 0;
		// p walks the take by speed, shrunk by slowdown as p nears the end: speed 1 with slowdown
		// 0.5 steps from 1 down to about 0.5. Speed 0.5 on 39690 samples gives 79380 outputs (1.8
		// s); speed 2 gives 19845 (0.45 s).
		for(double p = 0; p < n; p += e[0] * (1 - e[1] * p / n)){
			int i = (int)p;
			double f = p - i;
			// Linear interpolation: p = 2.25 gives 0.75 * voice[2] + 0.25 * voice[3]; past the
			// last sample the neighbour counts as 0.
			out[length++] = (float)(voice[i] * (1 - f) + (i + 1 < n ? voice[i + 1] : 0) * f);
		}
		length += tail;

		// Echo delay in samples: 250 ms is 11025.
		int delay = (int)(e[2] * RATE / 1000);
		short[] sound = new short[length];
		for(int i = 0; i < length; i++){
			if(delay > 0 && i >= delay)
				out[i] += out[i - delay] / 2;
			// Sample i's time times 2π, so sin(f * t) is a sine at f Hz.
			double t = 2 * Math.PI * i / RATE;
			double v = out[i] * e[6];
			if(e[4] > 0)
				v *= Math.sin(e[4] * t);
			if(e[5] > 0)
				v *= 0.6 + 0.4 * Math.sin(e[5] * t);
			// Clamps to the 16-bit range, so gains such as 20 clip, and writes from the end when
			// reversing.
			sound[e[7] > 0 ? length - 1 - i : i] = (short)Math.max(-32768, Math.min(32767, v));
		}
		return sound;
	}

	static ByteBuffer pcm(short[] sound, int header) {
		// Little-endian, as WAV and 16-bit PCM playback expect; the first header bytes stay zero
		// for the caller to fill.
		ByteBuffer buffer = ByteBuffer.allocate(header + sound.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(header);
		// The short view takes the byte buffer's order and starts at position header, so 19845
		// samples after a 44-byte header fill 39734 bytes.
		buffer.asShortBuffer().put(sound);
		return buffer;
	}

	// Plays effect id, or stops it when it is the one playing
	public void callPlaySound(int id) {
		// Any track is released first, so at most one plays; tapping the playing row only stops
		// it.
		boolean same = id == playing;
		if(track != null){
			track.release();
			track = null;
		}
		playing = -1;
		if(same || released)
			return;

		byte[] data = pcm(render(id), 0).array();
		// A static track sized to the rendered bytes: the whole sound is written once, then
		// played.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, data.length, AudioTrack.MODE_STATIC);
		track.write(data, 0, data.length);
		track.play();
		playing = id;
	}

	// Writes effect id - 100 as a WAV file named label_year_month_day_hour_minute
	public void callSaveSound(int id, String label) {
		// Callers pass the row id plus 100.
		short[] sound = render(id - 100);
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the + 1; fields are not zero-padded.
		String name = label + "_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH)
				+ "_" + c.get(Calendar.HOUR_OF_DAY) + "_" + c.get(Calendar.MINUTE) + ".wav";
		ByteBuffer wav = pcm(sound, 44);
		// pcm left the position after the header; rewinding lets the header fill the reserved 44
		// bytes.
		wav.position(0);
		// A 44-byte PCM WAV header: RIFF size is file length minus 8, then a 16-byte fmt chunk for
		// format 1, one channel, 44100 Hz, 88200 bytes a second, 2-byte frames, 16 bits, then the
		// data byte count.
		wav.put("RIFF".getBytes()).putInt(36 + sound.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short)1).putShort((short)1).putInt(RATE).putInt(RATE * 2).putShort((short)2).putShort((short)16)
				.put("data".getBytes()).putInt(sound.length * 2);
		try {
			FileOutputStream out = new FileOutputStream(mRootPath + fileDirectory + name);
			out.write(wav.array());
			out.close();
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told.
			Log.e("save", name, e);
		}
	}

	// Lists the saved sounds, newest first, once the last list's sound has ended
	public void openFileView() {
		File[] files = new File(mRootPath + fileDirectory).listFiles();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++)
			names[i] = files[i].getName();
		if(fileView != null)
			((FileArrayAdapter)fileView.getAdapter()).r.run();
		fileView = showList(fileView, new FileArrayAdapter(this, names));
	}

	public int getPromoteCode() {
		return prefs.getInt("promoteCode", 0);
	}

	public void setPromoteCode(int code) {
		// commit writes to storage before returning.
		prefs.edit().putInt("promoteCode", code).commit();
	}

	public void resetDialogChoices() {
		prefs.edit().putInt("adChoice", 0).putInt("noCount", 0).commit();
	}

	public int getAdChoice() {
		return prefs.getInt("adChoice", 0);
	}

	public int getNoCount() {
		return prefs.getInt("noCount", 0);
	}

	// The dialog shown on leaving: the promoted app's image, yes opens its store page, no is counted
	public void createEndPromoDialog() {
		endDialog = new Dialog(this);
		endDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout buttons = new LinearLayout(this);

		ImageView image = new ImageView(this);
		image.setImageBitmap(AdManager.promoteMain);
		ImageView yes = new ImageView(this);
		// Fixed ids 302 and 303 let the yes and no images be found in the dialog.
		yes.setId(302);
		yes.setImageBitmap(AdManager.promoteYes);
		yes.setContentDescription(getString(R.string.yes));
		ImageView no = new ImageView(this);
		no.setId(303);
		no.setImageBitmap(AdManager.promoteNo);
		no.setContentDescription(getString(R.string.no));

		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stores the yes choice before passing the promoted app's name to adManager and
				// closing the activity.
				prefs.edit().putInt("adChoice", 1).commit();
				adManager.adPressed(AdManager.promoteAppName);
				endDialog.dismiss();
				finish();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				prefs.edit().putInt("noCount", getNoCount() + 1).commit();
				endDialog.dismiss();
				finish();
			}
		});

		// no is added first, so it sits left of yes in the row.
		buttons.addView(no);
		buttons.addView(yes);
		layout.addView(image);
		layout.addView(buttons);
		endDialog.setContentView(layout);
	}
}
