/*
 * Builds the rows of a list of saved sound files, each with a title, a date line, a remaining-time
 * meter and play, delete and share buttons. Playback goes through the shared MainActivity.mPlayer,
 * and only one row is active at a time: activeView, activeMeterView and activeMeter record that
 * row. Starting a row posts r2 to count its meter down every meterStep milliseconds, and posts r
 * to reset the row after the sound's duration. Stopping, switching rows or deleting a file removes
 * both runnables from the same handler first. Every getView call builds a new row rather than
 * reusing one.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class FileArrayAdapter extends ArrayAdapter<String> {
    
	private final Context context;
    private final String[] values;
    /**
     * Number of backgrounds cycled by row position; it matches the five branches of the colour
     * chain in getView.
     */
    private int colorCount = 5;
    
    /**
     * r and r2 are posted only to this handler, so removeCallbacks on it cancels every pending
     * reset and countdown tick.
     */
    Handler handler = new Handler();
    /**
     * activeView is the play button of the playing row, or null; activeMeterView and activeMeter
     * are that row's meter and its text before counting began, which every stop path restores.
     */
    ImageView activeView = null;
    TextView activeMeterView = null;
    int activePos = -1;  

    /**
     * Length in milliseconds of the file most recently probed in getView; each row reads it right
     * after probing its own file.
     */
    int duration = 0;
    /**
     * Countdown tick in milliseconds, used both as r2's post delay and as the amount subtracted on
     * each tick.
     */
    int meterStep = 100;
    String activeMeter;

	public FileArrayAdapter(Context context, String[] values) {
	    super(context, R.layout.filerowlayout,values);
	    this.context = context;
	    this.values = values;
	  }
	
	
	 private void shareSound(String song){
		 	final Intent shareIntent = new Intent(Intent.ACTION_SEND); 
			shareIntent.setType("audio/*");
			
			File shareSound = new File(song);
		    Uri uri = Uri.fromFile(shareSound);
		    
		    shareIntent.putExtra(Intent.EXTRA_STREAM, uri); 
		    
			context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));
		}
	 
	 // Stops playback once the sound has finished and restores the row
	 public final Runnable r = new Runnable() {
		   // Does nothing once activeView has been cleared; the stop and reset of the shared
		   // player leave it ready for the next setDataSource.
		   public void run() {
			   if(activeView != null){
				   activeView.setTag("play");
				   activeView.setImageResource(R.drawable.play);		
				   activeView = null;	
				   activeMeterView.setText(activeMeter);
				   handler.removeCallbacks(r2);
				   MainActivity.mPlayer.stop();
				   MainActivity.mPlayer.reset();
			   }
		   }
		};
		
		/**
		 * Formats milliseconds as mm:ss:mmm by reading a UTC calendar, so no zone offset is added;
		 * e.g. 75250 gives minute 1, second 15, millisecond 250 and returns 01:15:250. Only these
		 * three fields are read, so whole hours drop out.
		 */
		public String CalculateText(int time){
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(time);
			String minutes = ""+c.get(Calendar.MINUTE);
			String seconds = ""+c.get(Calendar.SECOND);
			String mils = ""+c.get(Calendar.MILLISECOND);
			// Fixed widths let r2 split the text back on colons.
			if(minutes.length() == 1){
				minutes = "0"+minutes;
			}
			if(seconds.length() == 1){
				seconds = "0"+seconds;
			}
			// Milliseconds get up to two leading zeros: 7 becomes 007 and 45 becomes 045.
			if(mils.length() == 1){
				mils = "00"+mils;
			} else if(mils.length() == 2){
				
				mils = "0"+mils;
			}
			
			return minutes+":"+seconds+":"+mils;

		}
		
		// Counts the shown remaining time down by meterStep milliseconds; a row without a length shows none
		public final Runnable r2 = new Runnable() {
		   public void run() {
			   	String text = activeMeterView.getText().toString();
			   	if(text.length() == 0){
			   		return;
			   	}
			   	// Reads back the exact form CalculateText writes; e.g. 00:02:050 gives 2050 ms,
			   	// minus 100 is 1950, shown as 00:01:950.
			   	String[] parts = text.split(":");
			
				int min = Integer.parseInt(parts[0]);
				int sec = Integer.parseInt(parts[1]);
				int mil = Integer.parseInt(parts[2]);
				int time = min*60000+sec*1000+mil;
				time -= meterStep;
				String newText = CalculateText(time);
				
				activeMeterView.setText(newText);
				// Reposts itself every tick until r, a stop, a switch or a delete removes it.
				handler.postDelayed(r2, meterStep);
		   }
		};
		
	  
  @Override
  @SuppressLint("ViewHolder")
  public View getView(final int position, View convertView, ViewGroup parent) {
   
	  // convertView is ignored, so each call makes fresh views and listeners; the row takes its
	  // position as id.
	  RelativeLayout rowView = new RelativeLayout(context);
	  rowView.setId(position);
	  
	  // All sizes follow from an eighth of the screen height; e.g. 1920 gives a 240 px row, margin
	  // 24, buttons 120, button margin 16, title font 60 and small font 40.
	  int height = MainActivity.heightInPixels/8;
	  int margin = height/10;
	  int buttonSize = height/2;
	  int buttonMargin = height/15;
	  int fontSize = height/4;
	  int smallFontSize = height/6;
	  
	  RelativeLayout soundInfoLayout = new RelativeLayout(context);
	  soundInfoLayout.setId(203);
	  TextView title = new TextView(context); 
	  title.setId(204);
	  title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	  title.setTextColor(Color.WHITE);
	  title.setTypeface(MainActivity.tf); 
	  
	  TextView time = new TextView(context); 
	  time.setId(205);
	  time.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
	  time.setTextColor(Color.WHITE);
	  time.setTypeface(MainActivity.tf); 
	  
	  
	  TextView meter = new TextView(context); 
	  meter.setId(206);
	  meter.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
	  meter.setTextColor(Color.WHITE);
	  meter.setTypeface(MainActivity.tf); 
	  
	  
	  ImageView share = new ImageView(context);
	  share.setId(207);
	  share.setImageResource(R.drawable.share);
	  share.setContentDescription(context.getString(R.string.share));
	  
	  ImageView delete = new ImageView(context);
	  delete.setId(208);
	  delete.setImageResource(R.drawable.delete);
	  delete.setContentDescription(context.getString(R.string.delete));
	  
	  ImageView play = new ImageView(context);
	  play.setId(209);
	  play.setImageResource(R.drawable.play);
	  play.setContentDescription(context.getString(R.string.play));
	  play.setTag("play");
	  
	  RelativeLayout.LayoutParams soundInfoLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
	  soundInfoLayoutLP.setMargins(margin, 0, 0, 0);
	  soundInfoLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  
	  
	  RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  titleLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  titleLP.addRule(RelativeLayout.CENTER_IN_PARENT);
	  
	 
	  RelativeLayout.LayoutParams timeLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  timeLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  timeLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  // The date sits above the title and the meter below it, which needs the title's id set
	  // before these rules read it.
	  timeLP.addRule(RelativeLayout.ABOVE, title.getId());
	  
	  RelativeLayout.LayoutParams meterLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  meterLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  meterLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  meterLP.addRule(RelativeLayout.BELOW, title.getId());
	  
	  RelativeLayout.LayoutParams deleteLP = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
	  deleteLP.setMargins(0, 0, buttonMargin, 0);
	  deleteLP.addRule(RelativeLayout.CENTER_VERTICAL);
	  // Buttons chain from the right edge: share on the parent's right, delete left of share, play
	  // left of delete.
	  deleteLP.addRule(RelativeLayout.LEFT_OF, share.getId());

	  RelativeLayout.LayoutParams shareLP = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
	  shareLP.setMargins(0, 0, buttonMargin, 0);
	  shareLP.addRule(RelativeLayout.CENTER_VERTICAL);
	  shareLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
	  RelativeLayout.LayoutParams playLP = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
	  playLP.setMargins(0, 0, buttonMargin, 0);
	  playLP.addRule(RelativeLayout.CENTER_VERTICAL);
	  playLP.addRule(RelativeLayout.LEFT_OF, delete.getId());
	  
	  
	  soundInfoLayout.setLayoutParams(soundInfoLayoutLP);
	  title.setLayoutParams(titleLP);
	  time.setLayoutParams(timeLP);
	  meter.setLayoutParams(meterLP);
	  delete.setLayoutParams(deleteLP);
	  share.setLayoutParams(shareLP);
	  play.setLayoutParams(playLP);
	  
	  soundInfoLayout.addView(title);  
	  soundInfoLayout.addView(time);
	  soundInfoLayout.addView(meter);
	  rowView.addView(soundInfoLayout);
	  
	  rowView.addView(delete);
	  rowView.addView(share);
	  rowView.addView(play);
	  
	  
	  // e.g. position 7 gives 7 % 5 = 2 and the color3 background.
	  int colorSchemeId = position%colorCount;
	  if(colorSchemeId == 0){
		  rowView.setBackgroundResource(R.drawable.color1);
	  } else if(colorSchemeId == 1){
		  rowView.setBackgroundResource(R.drawable.color2);
	  } else if(colorSchemeId == 2){
		  rowView.setBackgroundResource(R.drawable.color3);
	  } else if(colorSchemeId == 3){
		  rowView.setBackgroundResource(R.drawable.color4);
	  } else if(colorSchemeId == 4){
		  rowView.setBackgroundResource(R.drawable.color5);
	  }
	 	
	
	  final int pos = position;
	  
	  String song = MainActivity.mRootPath+ MainActivity.fileDirectory+values[pos];
	  
	  // A throwaway player is prepared only to read the length and is released at once; an
	  // exception is swallowed and leaves duration as the previous row set it.
	  try {
		  
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(song);
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			mediaPlayer.release();
			
		} catch (Exception e) {
		}
	  // Acts on finger lift only and returns true for every event, consuming the whole touch
	  // sequence.
	  play.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){ 
				
				// The tag is compared by reference; it matches because every setTag here passes
				// the same literal, which Java interns.
				if(play.getTag() == "play"){
					MainActivity.savePlayed = true;
					
					
					// Another active row first gets its play icon and saved meter text back, and
					// its pending r and r2 are cancelled, so only one countdown and one reset
					// timer exist.
					if(activeView != null){
						activeView.setTag("play");
						activeView.setImageResource(R.drawable.play);	
						activeMeterView.setText(activeMeter);
						
						if(MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying()){
							MainActivity.mPlayer.stop();
							MainActivity.mPlayer.reset();
						}
						
						handler.removeCallbacks(r);
						handler.removeCallbacks(r2);
				    }
					
					
					play.setImageResource(R.drawable.pause);	
					play.setTag("pause");
					
				
					activeView = play;		
					activePos = pos;
					activeMeterView = meter;
					// Saved before counting starts so any stop path can put the full length back.
					activeMeter = meter.getText().toString();
					
					handler.postDelayed(r2, meterStep);
					
					try {
							String song = MainActivity.mRootPath+ MainActivity.fileDirectory+values[pos];
							MainActivity.mPlayer.setDataSource(song);
							MainActivity.mPlayer.prepare();
							MainActivity.mPlayer.start();
							
							// The reset is timed by the player's own reported duration, so it
							// fires when the sound ends.
							handler.postDelayed(r, MainActivity.mPlayer.getDuration());
							
						} catch (Exception e) {
						}
				} else {
					
					// Both timers are cancelled before the row is restored, so no late tick
					// rewrites the meter text afterwards.
					handler.removeCallbacks(r);
					handler.removeCallbacks(r2);
					activeView.setTag("play");
					activeView.setImageResource(R.drawable.play);
					activeView = null;
					activePos = -1;	
					activeMeterView.setText(activeMeter);
					if(MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying()){
						MainActivity.mPlayer.stop();
						MainActivity.mPlayer.reset();
					}
					
				}

			}  
			return true;
		}
	   });
	  
	  
	  share.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){ 
				
				String song = MainActivity.mRootPath+ MainActivity.fileDirectory+values[pos];
				shareSound(song);

			}  
			return true;
		}
	   });
	  
	  
	  delete.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){ 

				String song = MainActivity.mRootPath+ MainActivity.fileDirectory+values[pos];
				File file = new File(song);
				// Only a successful delete stops playback, cancels both timers and has
				// MainActivity rebuild the list; context must be a MainActivity for that cast.
				boolean deleted = file.delete();
				if(deleted){
					
					if(MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying()){
						MainActivity.mPlayer.stop();
						MainActivity.mPlayer.reset();
					}
					
					handler.removeCallbacks(r);
					handler.removeCallbacks(r2);
					((MainActivity)context).openFileView();
				}
		
			}  
			return true;
		}
	   });
	  
	  
	  String file = values[position];
	  
	  // Only the part before the first dot is parsed, so the extension and anything after a
	  // further dot are dropped.
	  String[] fileSplit = file.split("\\.");
	  String fileName = fileSplit[0];
	  
	  // Saved sounds are named effect_year_month_day_hour_minute; any other name is shown whole
	  String[] nameSplit = fileName.split("_");
	  // Such rows leave time and meter empty, which is also what makes r2 return at once for them.
	  if(nameSplit.length < 6){
		  title.setText(fileName);
	  } else {
		  String effect = nameSplit[0];
		  String year = nameSplit[1];
		  String month = nameSplit[2];
		  String day = nameSplit[3];
		  String hour = nameSplit[4];
		  String minute = nameSplit[5];
		  
		  // Hour and minute are padded to two digits while day, month and year stay as written;
		  // e.g. parts effect, Y, M, D, 9, 5 give title effect and date 09:05 D/M/Y.
		  if(hour.length() == 1){
			  hour = "0"+hour;
		  }
		  
		  if(minute.length() == 1){
			  minute = "0"+minute;
		  }
		  
		  String date =  hour+":"+minute+" "+day+"/"+month+"/"+year; 
		  
		  
		  title.setText(effect);
		  time.setText(date);
		  meter.setText(CalculateText(duration));

	  }
	  	  
	  return rowView;
  }
}
