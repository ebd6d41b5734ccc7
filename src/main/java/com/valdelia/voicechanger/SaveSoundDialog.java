/*
 * Wraps a title-less Dialog with a transparent background, whose content is inflated from
 * recordsound_dialog; the owning activity must be a MainActivity. show makes the dialog
 * non-cancelable before showing it, so back presses and outside taps do not close it. dismiss
 * swallows any exception, and isShowing forwards to the dialog.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

public class SaveSoundDialog {
    Dialog dialog;
    Context context;
    ViewGroup view;
    MainActivity activity;
	
	public SaveSoundDialog(Activity act){
		activity = (MainActivity)act;
   	 	context = activity.getApplicationContext();
   	 	dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		view = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.recordsound_dialog,  null);
		dialog.setContentView(view);
      	
	}
	
	public void show(){
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void dismiss(){
		
		try{
			dialog.dismiss();
		} catch(Exception e){}
		
	}
	
	public boolean isShowing(){
		return dialog.isShowing();
	}
	
}
