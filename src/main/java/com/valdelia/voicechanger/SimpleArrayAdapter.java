/*
 * Builds one row per effect label with a play and a save button, and drives playback and saving
 * through MainActivity rather than playing sound itself. Only one row is active at a time:
 * activeView and activePos record its play button and position. Starting a row posts r on this
 * adapter's handler for the effect's estimated length, and r resets the row when that time is up.
 * Saving shows MainActivity's save dialog, asks MainActivity to save the effect and posts
 * MainActivity's own runnable after the same length. Every getView call builds a new row.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SimpleArrayAdapter extends ArrayAdapter<String> {
	
  private final Context context;
  private final String[] values;
  
  private int colorCount = 5;
  
  /**
   * r is posted to and removed from this handler only, so removeCallbacks here cancels the pending
   * reset.
   */
  Handler handler = new Handler();
  ImageView activeView = null;
  int activePos = -1;  

  public SimpleArrayAdapter(Context context, String[] values) {
    super(context, R.layout.rowlayout, values);
    this.context = context;
    this.values = values;
  }
  
  // Resets the active row once its sound has finished playing
  public final Runnable r = new Runnable() {
	   // Skipped while MainActivity.released is set; otherwise it makes the same callPlaySound
	   // call for the active position that the pause branch makes to stop a row.
	   public void run() {
		   if(!MainActivity.released){
			   if(activeView != null){
					activeView.setTag("play");
					activeView.setImageResource(R.drawable.play);
					((MainActivity)context).callPlaySound(activePos);
					activeView = null;
			    }
		   }
		   
	   }
	};
  
 
  @Override
  @SuppressLint("ViewHolder")
  public View getView(int position, View convertView, ViewGroup parent) {
	  
	  RelativeLayout rowView = new RelativeLayout(context);
	  rowView.setId(position);
	  
	  // e.g. a screen height of 1920 gives a 240 px row, margin 24, text 64, buttons 120 and
	  // button margin 16.
	  int height = MainActivity.heightInPixels/8;
	  int margin = height/10;
	  int textSize = height*8/30;
	  int imageSize = height/2;
	  int imageMargin = height/15;
	  
	  RelativeLayout labelLayout = new RelativeLayout(context);
	  labelLayout.setId(202);
	  TextView textView = new TextView(context); 
	  textView.setId(203);
	  textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	  textView.setTextColor(Color.WHITE);
	  textView.setTypeface(MainActivity.tf); 
	  textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
	  
	  
	  ImageView save = new ImageView(context);
	  save.setId(204);
	  save.setImageResource(R.drawable.save);
	  save.setContentDescription(context.getString(R.string.save));
	  
	  ImageView play = new ImageView(context);
	  play.setId(205);
	  play.setImageResource(R.drawable.play);
	  play.setContentDescription(context.getString(R.string.play));
	  play.setTag("play");
	  
	  RelativeLayout.LayoutParams labelLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
	  labelLayoutLP.setMargins(margin, 0, 0, 0);
	  labelLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  
	  
	  RelativeLayout.LayoutParams textViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  textViewLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  textViewLP.addRule(RelativeLayout.CENTER_VERTICAL);

	  RelativeLayout.LayoutParams saveLP = new RelativeLayout.LayoutParams(imageSize, imageSize);
	  saveLP.setMargins(imageMargin, 0, imageMargin, 0);
	  saveLP.addRule(RelativeLayout.CENTER_VERTICAL);
	  saveLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	  RelativeLayout.LayoutParams playLP = new RelativeLayout.LayoutParams(imageSize, imageSize);
	  playLP.addRule(RelativeLayout.CENTER_VERTICAL);
	  // Save sits on the right edge and play to its left, so save's id must be set before this
	  // rule reads it.
	  playLP.addRule(RelativeLayout.LEFT_OF, save.getId());
	  
	 
	  labelLayout.setLayoutParams(labelLayoutLP);
	  textView.setLayoutParams(textViewLP);
	  save.setLayoutParams(saveLP);
	  play.setLayoutParams(playLP);
	  
 	
	  labelLayout.addView(textView);
	  rowView.addView(labelLayout);
	  
	  rowView.addView(save);
	  rowView.addView(play);
	  
	  // e.g. position 12 gives 12 % 5 = 2 and the color3 background.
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
	
	  final String label = values[position];
	  long time = 0;
	  
	  // Playback length of each effect, derived from the recording length
	  if(position == 0){
		  time = MainActivity.recordTime;
	  } else if(position == 1){
		  time = MainActivity.recordTime*2;
	  } else if(position == 2){
		  time = MainActivity.recordTime+3;
	  } else if(position == 3){
		  time = MainActivity.recordTime*2;
	  } else if(position == 4){
		  // Ratios use integer division; e.g. recordTime 3000 gives 1800 here and 3333 at position
		  // 8, while position 2 adds 3 instead of scaling.
		  time = MainActivity.recordTime*3/5;
	  } else if(position == 5){
		  time = MainActivity.recordTime;
	  } else if(position == 6){
		  time = MainActivity.recordTime;
	  } else if(position == 7){
		  time = MainActivity.recordTime;
	  } else if(position == 8){
		  time = MainActivity.recordTime*10/9;
	  } else if(position == 9){
		  time = MainActivity.recordTime;
	  } else if(position == 10){
		  time = MainActivity.recordTime;
	  } else if(position == 11){
		  time = MainActivity.recordTime;
	  } else if(position == 12){
		  time = MainActivity.recordTime/2;
	  } else if(position == 13){
		  time = MainActivity.recordTime;
	  } else if(position == 14){
		  time = MainActivity.recordTime;
	  } else if(position == 15){
		  time = MainActivity.recordTime*5/9;
	  } else if(position == 16){
		  time = MainActivity.recordTime;
	  } else if(position == 17){
		  time = MainActivity.recordTime*3/2;
	  } else if(position == 18){
		  time = MainActivity.recordTime;
	  }  else if(position == 19){
		  time = MainActivity.recordTime;
	  } else if(position == 20){
		  time = MainActivity.recordTime;
	  } else if(position == 21){
		  time = MainActivity.recordTime;
	  } else if(position == 22){
		  time = MainActivity.recordTime*2;
	  } else if(position == 23){
		  // Any position above 23 keeps time 0, so its reset and save timers run without delay.
		  time = ((MainActivity)context).timeBattery;
	  } 
	  
	 	
	  final long timeValue = time;
	  final int pos = position;
	  
	  
	  save.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){  
				// Taps are ignored while MainActivity.saving is set; the save passes the position
				// plus 100 and the label, and MainActivity's r is posted after the effect's
				// length.
				if(!MainActivity.saving){
					MainActivity.saving = true;
					((MainActivity)context).saveDialog.show();
					
					((MainActivity)context).callSaveSound(pos+100, label);
					((MainActivity)context).handler.postDelayed(((MainActivity)context).r, timeValue);
					 
				}
				
			}  
			return true;
		}
	   });
	  
	 
	  play.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){ 
				
				// Compared by reference; it matches because every setTag here passes the same
				// interned literal.
				if(play.getTag() == "play"){
					// Switching rows first restores the other row's icon, calls callPlaySound for
					// its position and cancels its reset, so only one reset timer is pending.
					if(activeView != null){
						activeView.setTag("play");
						activeView.setImageResource(R.drawable.play);
						((MainActivity)context).callPlaySound(activePos);
						handler.removeCallbacks(r);
				    }
					
					play.setTag("pause");
					play.setImageResource(R.drawable.pause);
					
					((MainActivity)context).callPlaySound(pos);
					activeView = play;
					
					activePos = pos;
					handler.postDelayed(r, timeValue);

				} else {
					// Pause makes the same callPlaySound(pos) call used to start, then clears the
					// active row and cancels r.
					play.setTag("play");
					play.setImageResource(R.drawable.play);
					((MainActivity)context).callPlaySound(pos);
					activeView = null;
					activePos = -1;
					handler.removeCallbacks(r);
				}
				
				Log.i("play",""+pos);
				
			} 
			return true;
		}
	   });
	  
	 textView.setText(values[position]);
	  
	  return rowView;
	  
  }
  
}
