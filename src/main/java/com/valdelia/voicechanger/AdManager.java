/*
 * Fetches promotional content for other apps from a remote server and shows it along the bottom of
 * the main activity's layout. start() runs a background task that checks connectivity, reads a
 * per-language text file listing up to three app package names and a banner count, and downloads
 * their images. It then reads a second file giving a promotion code and one app name, and
 * downloads that app's three dialog images. Back on the UI thread it builds either a row of three
 * icons or rotating banners, and may ask the activity to show an end-of-session promo dialog. Taps
 * open the app's store page through appStoreURI, which the constructor sets.
 */
package com.valdelia.voicechanger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class AdManager {
	
	/**
	 * Set by downloadDialogImages; each stays null if its download fails, and the end dialog is
	 * only requested when all three are non-null.
	 */
	public static Bitmap promoteMain, promoteYes, promoteNo;
	public static String promoteAppName;
	/**
	 * First line of the dialog file; compared with the code the activity stored last time to
	 * detect a new promotion.
	 */
	public static int promoteCode;
	
	public static String appName="com.valdelia.voicechanger";
	/**
	 * Store prefixes chosen in the constructor; adPressed appends a package name to appStoreURI.
	 */
	public static String appStoreURI;
	public static String devStoreURI;
	
	MainActivity activity;
	
	/**
	 * Filled by downloadAllImages with square icons when bannerCount is 0, or with wide banner
	 * images otherwise.
	 */
	Bitmap app1, app2, app3;
	String app1Name, app2Name, app3Name;
	String serverURL = "http://www.promo-host.example/android/";
	String serverDialogURL = "http://www.promo-host.example/android/endDialog/";
	String filePrefix = "voicechanger_";
	String defaultFileName = "voicechanger_en.txt";
	
	/**
	 * bannerCount is 0 to 3 from the remote file, and 0 selects the three-icon layout;
	 * activeBanner is the 1-based banner shown on the next tick; bannerDuration is in seconds.
	 */
	int bannerCount = 0, activeBanner = 1, bannerDuration = 10;
	/**
	 * Only createBannerAppsLayout assigns these; changeBanner skips any that are still null.
	 */
	ImageView appView1 = null, appView2 = null, appView3 = null;
	
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed this AdManager.
	 */
	Handler handler = new Handler();

	/**
	 * Shows the current banner, then advances activeBanner cyclically and reschedules itself. With
	 * bannerCount 3: 1→2, 2→3, 3→4%3=1. With bannerCount 1 it stays at 1, because 2%1 is 0, which
	 * maps to bannerCount. The 10-second default gives a 10000 ms delay.
	 */
	Runnable r = new Runnable() {
	    public void run() {
	    	changeBanner(activeBanner);
	    	activeBanner++;
	    	activeBanner = activeBanner % bannerCount == 0? bannerCount : activeBanner % bannerCount;
	    	handler.postDelayed(this, bannerDuration * 1000);
	    }
	};
	 			
	public AdManager(MainActivity activity){
		this.activity = activity;
		// Runs at construction, so appStoreURI is ready before any ad can be tapped.
		checkGooglePlayInstalled();
	}
	
	public void start(){
		// An AsyncTask instance runs only once, so each call creates a new one.
		DownloadOperation downloadOperation = new DownloadOperation();
		downloadOperation.execute(null, null, null);
	}
	
	/**
	 * Three square icons of relativeHeight pixels, pinned left, centre and right in a bottom
	 * strip. With relativeHeight 120 the strip is 150 tall, with 60 px side padding and 30 px
	 * bottom padding.
	 */
	public void createAppsLayout(int relativeHeight){
		RelativeLayout mainRelative = (RelativeLayout)activity.findViewById(R.id.main);
		activity.appsRelative = new RelativeLayout(activity);
		activity.appsRelative.setPadding(relativeHeight/2, 0, relativeHeight/2, relativeHeight/4);

		ImageView appView1 = new ImageView(activity);
		appView1.setImageBitmap(app1);
		
		ImageView appView2 = new ImageView(activity);
		appView2.setImageBitmap(app2);
		
		ImageView appView3 = new ImageView(activity);
		appView3.setImageBitmap(app3);
		
		appView1.setOnClickListener(
			new View.OnClickListener() { 
			     public void onClick(View src) {
			    	 adPressed(app1Name);
			     }
		});
		
		appView2.setOnClickListener(
				new View.OnClickListener() { 
				     public void onClick(View src) {
				    	 adPressed(app2Name);
				     }
			});
		
		appView3.setOnClickListener(
				new View.OnClickListener() { 
				     public void onClick(View src) {
				    	 adPressed(app3Name);
				     }
			});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, relativeHeight / 4 + relativeHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(relativeHeight, relativeHeight);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(relativeHeight, relativeHeight);
		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(relativeHeight, relativeHeight);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		activity.appsRelative.setLayoutParams(lp);
		appView1.setLayoutParams(lp2);
		appView2.setLayoutParams(lp3);
		appView3.setLayoutParams(lp4);

		activity.appsRelative.addView(appView1);
		activity.appsRelative.addView(appView2);
		activity.appsRelative.addView(appView3);
		
		mainRelative.addView(activity.appsRelative);
	}
	
	/**
	 * Stacks up to bannerCount banners, each five times relativeHeight wide, in the same centred
	 * spot. Only the first starts visible, and the handler runnable later toggles which one shows.
	 */
	public void createBannerAppsLayout(int relativeHeight){
		RelativeLayout mainRelative = (RelativeLayout)activity.findViewById(R.id.main);
		activity.appsRelative = new RelativeLayout(activity);
		activity.appsRelative.setPadding(relativeHeight/2, 0, relativeHeight/2, relativeHeight/4);
				
		if(bannerCount > 0){
			appView1 = new ImageView(activity);
			appView1.setImageBitmap(app1);
			
			appView1.setOnClickListener(
					new View.OnClickListener() { 
					     public void onClick(View src) {
					    	 adPressed(app1Name);
					     }
				});	
			
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(relativeHeight * 5, relativeHeight);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			appView1.setLayoutParams(lp2);		
		}
		
		if(bannerCount > 1){
			appView2 = new ImageView(activity);
			appView2.setImageBitmap(app2);
			
			appView2.setOnClickListener(
					new View.OnClickListener() { 
					     public void onClick(View src) {
					    	 adPressed(app2Name);
					     }
				});
			
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(relativeHeight * 5, relativeHeight);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
			appView2.setLayoutParams(lp3);
		}
		
		if(bannerCount > 2){
			appView3 = new ImageView(activity);
			appView3.setImageBitmap(app3);
			
			appView3.setOnClickListener(
					new View.OnClickListener() { 
					     public void onClick(View src) {
					    	 adPressed(app3Name);
					     }
				});
			
			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(relativeHeight * 5, relativeHeight);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
			appView3.setLayoutParams(lp4);
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, relativeHeight / 4 + relativeHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		activity.appsRelative.setLayoutParams(lp);
				
		if(appView1 != null){
			activity.appsRelative.addView(appView1);
			appView1.setVisibility(View.VISIBLE);
		}
		
		if(appView2 != null){
			activity.appsRelative.addView(appView2);
			appView2.setVisibility(View.GONE);
		}
		
		if(appView3 != null){
			activity.appsRelative.addView(appView3);
			appView3.setVisibility(View.GONE);
		}
		
		mainRelative.addView(activity.appsRelative);
	}
	
	/**
	 * Opens the store page for the package name. Any failure, such as no activity able to handle
	 * the intent, is swallowed, so a tap simply does nothing.
	 */
	public void adPressed(String adAppName){
		try{
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(appStoreURI+adAppName));
		    activity.startActivity(i);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Makes exactly the given banner (1 to 3) visible and hides the others; any other number
	 * changes nothing.
	 */
	public void changeBanner(int banner){
		if(banner == 1){
			if(appView1 != null)
				appView1.setVisibility(View.VISIBLE);
			if(appView2 != null)
				appView2.setVisibility(View.GONE);
			if(appView3 != null)
				appView3.setVisibility(View.GONE);
		}
		else if(banner == 2){
			if(appView1 != null)
				appView1.setVisibility(View.GONE);
			if(appView2 != null)
				appView2.setVisibility(View.VISIBLE);
			if(appView3 != null)
				appView3.setVisibility(View.GONE);
		}
		else if(banner == 3){
			if(appView1 != null)
				appView1.setVisibility(View.GONE);
			if(appView2 != null)
				appView2.setVisibility(View.GONE);
			if(appView3 != null)
				appView3.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean checkInternetConnection(){
		
		ConnectivityManager connec = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
		
		// Counts a network that is still connecting as available.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
	
	public static boolean exists(String URLName){
	    boolean fileExists = false;
	    try {
	      // This setting is static and applies to HttpURLConnections created afterwards;
	      // OpenHttpConnection re-enables redirects per instance.
	      HttpURLConnection.setFollowRedirects(false);
	      HttpURLConnection con =
	         (HttpURLConnection) new URL(URLName).openConnection();
	      con.setRequestMethod("HEAD");
	      // Only a 200 to a HEAD request counts; a redirect or error code yields false, and so
	      // does any exception.
	      fileExists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	    }
	    catch (Exception e) {
	       e.printStackTrace();
	    }
	    return fileExists;
	  }
	
	public void readGameFile(){
		
		// Locale "en_US" gives "en", so the file requested is "voicechanger_en.txt"; if that URL
		// does not answer 200, the default file is used instead.
		String deviceLanguage= Locale.getDefault().toString();		
		String locFilename = filePrefix+deviceLanguage.substring(0, 2)+".txt";
		String fullFilePath = serverURL+locFilename;

		if(!exists(fullFilePath)){
			fullFilePath = serverURL + defaultFileName;
		}
		
		try {
			URL url = new URL(fullFilePath);		
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			// Expected layout: three package names, a banner count, then the banner duration in
			// seconds when the count is 1 to 3.
			app1Name = reader.readLine();
			app2Name = reader.readLine();
			app3Name = reader.readLine();
			String bannerString = reader.readLine();
			if(bannerString.equals("1")){
				bannerCount = 1;
			}else if(bannerString.equals("2")){
				bannerCount = 2;
			}else if(bannerString.equals("3")){
				bannerCount = 3;
			}
			if(bannerCount > 0)
				bannerDuration = Integer.parseInt(reader.readLine());
			
		} catch (Exception e) {
		}
	}
	
	public void readDialogGameFile(){
		
		String deviceLanguage= Locale.getDefault().toString();		
		String locFilename = filePrefix+deviceLanguage.substring(0, 2)+".txt";
		String fullFilePath = serverDialogURL+locFilename;

		if(!exists(fullFilePath)){
			fullFilePath = serverDialogURL + defaultFileName;
		}
		
		try {
			URL url = new URL(fullFilePath);		
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			// Dialog file: line one is an integer promotion code, line two the app name used as
			// the image prefix.
			promoteCode = Integer.parseInt(reader.readLine());
			promoteAppName = reader.readLine();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Must run after readGameFile, since it uses the names and bannerCount read there. It fetches
	 * "<name>.png" icons when there are no banners, or "<name>_banner.png" for each of the first
	 * bannerCount apps.
	 */
	public void downloadAllImages(){
		if(!"".equals(app1Name)){
			if(bannerCount == 0){
				app1 = downloadImage(serverURL+app1Name+".png");
				app2 = downloadImage(serverURL+app2Name+".png");
				app3 = downloadImage(serverURL+app3Name+".png");
			}
			if(bannerCount > 0)
				app1 = downloadImage(serverURL+app1Name+"_banner.png");
			if(bannerCount > 1)
				app2 = downloadImage(serverURL+app2Name+"_banner.png");
			if(bannerCount > 2)
				app3 = downloadImage(serverURL+app3Name+"_banner.png");
		}
	}
	
	public void downloadDialogImages(){
		// Must follow readDialogGameFile; the three images share the promoted app's name with
		// _main, _no and _yes suffixes.
		if(!"".equals(promoteAppName)) {
			promoteMain = downloadImage(serverDialogURL+promoteAppName+"_main.png");
			promoteNo = downloadImage(serverDialogURL+promoteAppName+"_no.png");
			promoteYes = downloadImage(serverDialogURL+promoteAppName+"_yes.png");
		}
	}
	
	/**
	 * Returns the body stream for a 200 response and null for any other status; any failure while
	 * connecting is rethrown as a generic IOException.
	 */
	private InputStream OpenHttpConnection(String urlString) 
	        throws IOException
	    {
	        InputStream in = null;
	        int response = -1;
	               
	        URL url = new URL(urlString); 
	        URLConnection conn = url.openConnection();
	                 
	        if (!(conn instanceof HttpURLConnection))                     
	            throw new IOException("Not an HTTP connection");
	        
	        try{
	            HttpURLConnection httpConn = (HttpURLConnection) conn;
	            httpConn.setAllowUserInteraction(false);
	            httpConn.setInstanceFollowRedirects(true);
	            httpConn.setRequestMethod("GET");
	            httpConn.connect(); 
	            response = httpConn.getResponseCode();                 
	            if (response == HttpURLConnection.HTTP_OK) {
	                in = httpConn.getInputStream();                                 
	            }                     
	        }
	        catch (Exception ex)
	        {
	            throw new IOException("Error connecting");            
	        }
	        return in;     
	    }
	
	/**
	 * Returns null when the request fails or the status is not 200; otherwise returns what
	 * BitmapFactory decodes.
	 */
	private Bitmap downloadImage(String URL)
    {        
        Bitmap bitmap = null;
        InputStream in = null;        
        try {
            in = OpenHttpConnection(URL);
            if(in != null){
            	bitmap = BitmapFactory.decodeStream(in);
            	in.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }              
        return bitmap;      
        
    }
	
	/**
	 * Runs the network steps off the UI thread in doInBackground, then builds views in
	 * onPostExecute on the UI thread.
	 */
	private class DownloadOperation extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			// Order matters: each download step reads the fields filled by the file read before
			// it.
			if(checkInternetConnection()){
				readGameFile();
				downloadAllImages();
				readDialogGameFile();
				downloadDialogImages();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused) {
			// Connectivity is checked again; if it is gone now, no views are built and the stored
			// promotion code is left unchanged.
			if(checkInternetConnection()){
				if(bannerCount > 0){
					createBannerAppsLayout(activity.widthInPixels/6);
					// First rotation after one full duration; banner 1 is already visible, so the
					// runnable's first tick re-shows it.
					handler.postDelayed(r, bannerDuration*1000);
				}else
					createAppsLayout(activity.widthInPixels/6);
				
				// The ad strip is hidden while the activity's list or file view is on screen.
				if(activity.listView != null && activity.listView.isShown() || activity.fileView != null && activity.fileView.isShown())
					activity.appsRelative.setVisibility(View.GONE);
				
				// A new code resets the activity's dialog choices and shows the dialog if all
				// images arrived. For an unchanged code it shows only when getAdChoice() is 0 and
				// getNoCount() is below 1. The current code is then stored either way.
				if(promoteCode != activity.getPromoteCode()){
					activity.resetDialogChoices();
					if(promoteMain != null && promoteYes != null && promoteNo != null)
						activity.createEndPromoDialog();
				}else{
					if(activity.getAdChoice() == 0 && activity.getNoCount() < 1 && promoteMain != null && promoteYes != null && promoteNo != null)
						activity.createEndPromoDialog();
				}
				activity.setPromoteCode(promoteCode);
			}
		}
	}
	

	
	private void checkGooglePlayInstalled(){
		try{
			// getPackageInfo throws when the Play Store package is absent, which selects the web
			// URLs below.
			activity.getPackageManager().getPackageInfo("com.android.vending", 0);
			appStoreURI = "market://details?id=";
			devStoreURI = "market://search?q=pub:SampleStudio";
      	}catch (Exception e){//google play not found		   
      		appStoreURI = "http://play.google.com/store/apps/details?id=";
      		devStoreURI = "http://play.google.com/store/search?q=pub:SampleStudio";
      	}
	}

}
