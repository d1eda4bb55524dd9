package com.vellerel.xckdreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity that scrapes the comic site for the newest comic number and shows comics one at a time
 * in a WebView. Views and comic state are static, so they are shared by every instance of this
 * activity.
 */
public class CyanideReader extends Activity {


	private static ImageButton nextButton;
	private static ImageButton prevButton;
	private static ImageButton hoverButton;
	private static Button favButton;
	private static WebView comicWebView;
	
	//Fav database
	private SharedPreferences cyfav;
	private Vector<String> favVector;
	private ListView menuList;
	
	
	
	//Generic
	private static String comicTitle=null;
	private static String hoverText=null;
	private static String comicLink=null;
	private static String prevComicLink=null;
	/**
	 * Starting value only; startUp overwrites it with the newest number before the first reload.
	 */
	private static int comicNumber=827;
	private static int highestComic=0;
	private static String siteBase="http://www.explosm.net/comics/";
	/**
	 * Built from the starting number once; comicReload rebuilds it for every load.
	 */
	private static String connector=siteBase+Integer.toString(comicNumber);
	private static Vector<String> imagetitles=new Vector<String>();
	private static Vector<String> imagetext=new Vector<String>();
	private static Vector<String> imagelinks=new Vector<String>();
	
	
	//Cyanide
	private static Document doc=null;
	private static Document home=null;
	private static Elements media =null;
	private static Elements links=null;
	private static String prevcomic="";

	private static TextView title=null;
	private boolean inFavs=false;
	
	
	private static ProgressDialog pd;
	
	
	
	
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}


/**
 * Saves the title, hover text, comic position and newest number so a recreated activity can reopen
 * the same comic.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	savedInstanceState.putString("savedTitle",comicTitle);
	savedInstanceState.putString("savedHover",hoverText);
    savedInstanceState.putInt("savedComic", comicNumber);
    savedInstanceState.putInt("savedHighest", highestComic);
    savedInstanceState.putString("savedPrev", prevcomic);

}

@Override
public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	comicTitle = savedInstanceState.getString("savedTitle");
	hoverText=savedInstanceState.getString("savedHover");
    comicNumber = savedInstanceState.getInt("savedComic");
    highestComic = savedInstanceState.getInt("savedHighest");
    prevcomic = savedInstanceState.getString("savedPrev");
}



//Handles the comic page and images
	public void comicReload() throws IOException{
		//turns buttons off
		if (comicNumber==highestComic){
			// Next is hidden on the newest comic and Prev on comic 15, the lowest number the app allows.
			nextButton.setVisibility(View.INVISIBLE);
		} else{
			nextButton.setVisibility(View.VISIBLE);
		}
		if (comicNumber==15){
			prevButton.setVisibility(View.INVISIBLE);
		} else{
			prevButton.setVisibility(View.VISIBLE);
		}
		
		//Stores previous comic link
		prevComicLink=comicLink;
		
		//Gets page, image links, title, and hover
		
		//clears old vectors
		imagetitles.clear();
		imagetext.clear();
		imagelinks.clear();
		//Connects to the comic and parses the links
		connector=siteBase+Integer.toString(comicNumber);
		System.out.println(connector);
		 doc = Jsoup.connect(connector).get();
		media= doc.select("[src]");
		
			// Only an img whose alt text contains "webcomic" after its first character counts; if
			// several match, the last one wins.
			for(Element src: media){
				if(src.tagName().equals("img")&&src.attr("alt").indexOf("webcomic")>0){
					hoverText=src.attr("alt");
					comicLink=src.attr("src");
				}
			}
			if (comicLink!=null){
				Log.i(comicLink,comicLink);
			}
		
		comicWebView.clearView();
		comicWebView.setInitialScale(99);
		comicWebView.getSettings().setBuiltInZoomControls(true);
	
		
		
		// This compares references, not string contents. It is true when no matching image was
		// found on this page and the old link was carried over.
		if(comicLink==prevComicLink){
		// The progress dialog is dismissed here because no page load will run, so onPageFinished
		// will not fire to close it.
		pd.dismiss();
		final AlertDialog ab=new AlertDialog.Builder(this).create();
		ab.setTitle("Error");
		ab.setMessage("That comic number does not exist, try another one (this happens sometimes when they switch up numbering, don't panic)");
		ab.setButton("Ok", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){}
			}
			);
		ab.show();
		comicWebView.clearView();
		pd.dismiss();
		}else if(comicLink!=null){
		comicWebView.loadUrl(comicLink);
		}else{
			// With no image link found, the whole comic page is shown instead.
			comicWebView.loadUrl(connector);
		}
		// The title and favourite button are updated on every path, including the error path.
		comicTitle="Cyanide and Happiness ("+Integer.toString(comicNumber)+")";
		title.setText(comicTitle);
		if (cyfav.contains(Integer.toString(comicNumber))){
			favButton.setText("-");
			Log.i("Fav","Found Favorite");
		}else{
			favButton.setText("+");
			Log.i("Fav","No Favorite");
		}
	
	}

	//Sets up and calls reload
	public void comicReload2(){
		
	// The dialog is shown first; the reload is then posted to the main-thread handler with a
	// one-second delay so the dialog can draw before the blocking fetch. The thread only posts the
	// task, and comicReload itself runs on the main thread.
	pd=ProgressDialog.show(this, "Getting Comic", "Loading", true, true);
		Thread t = new Thread() {
  			public void run() {
  				mHandler.postDelayed(mUpdateResults,1000l);}
  					};
  				t.start();	

				
	
	}

	
	//THread handler allows for using a progress dialogue to show that the app is loading
final Handler mHandler=new Handler();
/**
 * A failed fetch closes the progress dialog and tells the user.
 */
final Runnable mUpdateResults=new Runnable(){
	public void run(){
		
		try {
			comicReload();
		} catch (IOException e) {
			e.printStackTrace();
			pd.dismiss();
			Toast.makeText(getApplicationContext(), "Failed to connect", Toast.LENGTH_SHORT).show();
		}
	}
};


//Adds favorite
public void addFav(){
	// The comic number is used as both key and value, so the favourites list can be rebuilt from
	// the values alone.
	final SharedPreferences.Editor faveditor=cyfav.edit();
	faveditor.putString(Integer.toString(comicNumber), Integer.toString(comicNumber));
	favButton.setText("-");
	faveditor.commit();
	Toast.makeText(getApplicationContext(), "Comic Added to Favorites", Toast.LENGTH_SHORT).show();
	
}
//Removes favorite
public void removeFav(){
	final SharedPreferences.Editor faveditor=cyfav.edit();
	faveditor.remove(Integer.toString(comicNumber));
	favButton.setText("+");
	faveditor.commit();
	Toast.makeText(getApplicationContext(), "Comic Removed from Favorites", Toast.LENGTH_SHORT).show();
	
}

//Activates menu, inflates rmenu
@Override
public boolean onCreateOptionsMenu(Menu menu){
	MenuInflater inflater=getMenuInflater();
	inflater.inflate(R.menu.rmenu, menu);
	return true;
}

//Decides whether menu options will be active
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem random=menu.findItem(R.id.random);
	MenuItem newest=menu.findItem(R.id.newest);
	MenuItem back=menu.findItem(R.id.back);
	MenuItem choose=menu.findItem(R.id.choose);
	MenuItem reload=menu.findItem(R.id.reload);
	MenuItem favorites=menu.findItem(R.id.favorites);
	MenuItem save=menu.findItem(R.id.save);
	MenuItem about=menu.findItem(R.id.about);
	// While the favourites list is showing, the comic views are not on screen, so only back and
	// about stay enabled.
	if (inFavs==true){
	random.setEnabled(false);
	newest.setEnabled(false);
	back.setEnabled(true);
	choose.setEnabled(false);
	reload.setEnabled(false);
	favorites.setEnabled(false);
	about.setEnabled(true);
	save.setEnabled(false);
	}else{
		
	random.setEnabled(true);
	newest.setEnabled(true);
	back.setEnabled(true);
	choose.setEnabled(true);
	reload.setEnabled(true);
	favorites.setEnabled(true);
	about.setEnabled(true);
	save.setEnabled(true);
	}
	
	return true;
}



//Handles menu selections
public boolean onOptionsItemSelected(MenuItem item){
	switch(item.getItemId()){
	//go to homescreen
	
	case R.id.back:
		 Intent myIntent=new Intent(getApplicationContext(),HomeScreen.class);
     	startActivityForResult(myIntent,0);
     	return true;
//			Reloads current comic
	case R.id.reload:
		comicReload2();
		return true;
//goto a random comic and update comic number
	case R.id.random:
		Random random=new Random();
		// keeps the pick between 15 and the newest comic
		comicNumber=random.nextInt(Math.max(highestComic-14,1))+15;
		comicReload2();
		return true;
//Gets the latest comic and updates comic number
	case R.id.newest:
		comicNumber=highestComic;
		comicReload2();
		return true;
//choose a comic number
	case R.id.choose:

		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		String alertMessage="Max: "+Integer.toString(highestComic)+"  Lowest: 15";
		alert.setTitle("Enter Comic Number");
		alert.setMessage(alertMessage);
		final EditText input=new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				String value=input.getText().toString();
				Integer comicPicked;
				try {
					comicPicked=Integer.parseInt(value);
				} catch (NumberFormatException e) {
					comicPicked=null;
				}
				// A blank or non-numeric entry parses to null and is rejected the same way as a
				// number outside 15 to highestComic.
				if (comicPicked!=null&&comicPicked<=highestComic&&comicPicked>=15){
					comicNumber=comicPicked;
					comicReload2();
				}else{
					Toast.makeText(getApplicationContext(), "That comic does not exist", Toast.LENGTH_SHORT).show();
				}
			}
			});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){}
			}
			);
		alert.show();
		// This case breaks instead of returning, so it falls through to the super call after the
		// switch.
		break;
		case R.id.about:
			final AlertDialog ad=new AlertDialog.Builder(this).create();
			ad.setTitle("About");
			ad.setMessage("Developed by: Jordan Vale, 2010");
			ad.show();
			return true;
	case R.id.favorites:
		Vector<String> favorites=new Vector<String>();//creates a temporary vector list
		Map<String, ?> keys=cyfav.getAll();//gets all shared preferences and returns as type map
		for (Entry<String, ?> fav:keys.entrySet()){
			final String k=(String) fav.getValue();//takes the stored string and adds to temp vector
			favorites.add(k);
		
		}//end for loop
		
		favVector=favorites;//Sets the vector that will be used to display favorites
		if (favVector.size()==0){//If no favorites will add new line saying so to vector
			favVector.add("No Favorites");
		}
		setContentView(R.layout.favlist);//sets activity to favlist
		inFavs=true;//used to make sure menu is correct
		menuList = (ListView) findViewById(R.id.FavListView);//finds listview
		 final String[] items= new String[favVector.size()];//creates a list to convert vector into
		favVector.copyInto(items);//converts vector to list
		// Sorting is by string, so "100" comes before "99".
		Arrays.sort(items);//sorts list, more easily readable, allows for finding of comic easier
		 ArrayAdapter<String> adapt=new ArrayAdapter<String>(this,R.layout.fav_item,items);//creates view adapter for list
		 menuList.setAdapter(adapt);//sets list of menu Listview
		 menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position,long id) {
				String selected=items[position];
				// This compares references with the literal that was added to the list above.
				if (selected!="No Favorites"){
				comicNumber=Integer.parseInt(selected);
				// The main layout is restored and setup rebinds all the views, because the
				// favourites screen replaced them.
				setContentView(R.layout.main);
				setup();
				comicReload2();
				
				}
			}}); //end setonitemclicklistenr
		return true;
	case R.id.save:
		Bitmap picToSave = null;
		  
		URL imageURL = null;
		  try {
		   imageURL = new URL(comicLink);
		  } catch (MalformedURLException e1) {
		   e1.printStackTrace();
		   Toast.makeText(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT).show();
		   return true;
		  }
		  try {
		   HttpURLConnection connection 
		    = (HttpURLConnection)imageURL.openConnection();
		   connection.setDoInput(true);
		   connection.connect();
		   
		   InputStream imageStream = connection.getInputStream();
		   picToSave = BitmapFactory.decodeStream(imageStream);
		   imageStream.close();
		   connection.disconnect();
		  } catch (IOException e1) {
		   e1.printStackTrace();
		  }
		  // A failed download or decode leaves nothing to write, so an earlier file stays.
		  if (picToSave==null){
		   Toast.makeText(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT).show();
		   return true;
		  }
		  // The file is written as JPEG at quality 90, whatever format the server sent.
		  String filename="/sdcard/cy"+Integer.toString(comicNumber)+".jpg";
		 FileOutputStream out;
		 boolean saved=false;
			try {
				out = new FileOutputStream(filename);
				saved=picToSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		 
	
		  Toast.makeText(getApplicationContext(), saved ? "Saved"+filename : "Save failed",Toast.LENGTH_SHORT).show();
		return true;
	}//end switch
	return super.onOptionsItemSelected(item);
}


//sets up latest comic number
	public  void startUp(){

		//parses front page, gets comic number for latest
		try {
			home = Jsoup.connect("http://www.explosm.net/comics/").get();
			Log.i("connect to home","completed");
		} catch (IOException e) {
			Log.i("connect to home","failed");
			Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show();
			return;
		}
		links=home.select("[href]");
		
		for (Element lin:links){
			// Takes the href of the last link whose text contains "Previous" after its first
			// character.
			if(lin.text().indexOf("Previous")>0){
				prevcomic=lin.attr("href");
				Log.i("Comic",prevcomic);
			}
		}
		Integer loopmax=prevcomic.length();
		String parsednum="";
		// This skips the first 8 characters and the trailing character. For example,
		// "/comics/999/" gives "999", so the newest comic is 1000.
		for(int i=8;i<loopmax-1;i++){
			parsednum=parsednum+String.valueOf(prevcomic.charAt(i));
		}
		// An empty or non-numeric result leaves comicNumber unchanged, as in SMBCReader.
		try {
			comicNumber=Integer.parseInt(parsednum)+1;
		} catch (NumberFormatException e) {
			Log.i("Comic","no previous comic number");
		}
		System.out.println(comicNumber);
		highestComic=comicNumber;
}
		
		
//sets up buttons, function can be recalled to return out of fav page
	public void setup(){
		// setup is also called when leaving the favourites list, so this resets the menu state.
		inFavs=false;//used to show favorites list
		
		//sets preference name
		cyfav=this.getSharedPreferences("cyprefs", MODE_PRIVATE);	
		
		
		//Buttons
		favButton=(Button)findViewById(R.id.FavButton);
	     comicWebView=(WebView)findViewById(R.id.webview);
	     nextButton=(ImageButton)findViewById(R.id.NextButton);
	     prevButton=(ImageButton)findViewById(R.id.PrevButton);
	     hoverButton=(ImageButton)findViewById(R.id.hoverButton);
	     title=(TextView)findViewById(R.id.TitleView);
	     
	//Web view error setup
	     final AlertDialog ad=new AlertDialog.Builder(this).create();
	     comicWebView.setWebViewClient(new WebViewClient(){
	     
	    	// Keeps link navigation inside this WebView instead of handing it to a browser.
	    	public boolean shouldOverrideUrlLoading(WebView view, String url){
	    		view.loadUrl(url);
	    		return true;
	    	}

	    	
	    	@Override 
    	public void onPageFinished(WebView view, String url){
	    		pd.dismiss();
	    	}
	    		
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
	    	     pd.dismiss();
	    	     ad.setTitle("Error");
	    	     ad.setMessage(description);
	    	     ad.show();
	    	   }
	    	    });//end can't connect dialog
	    	//keeps user from looking at comics in a browser, rather than through the app
	    	   
		
		
		//Next Button
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		// Next does nothing on the newest comic; Prev relies only on its button being
	    		// hidden at 15.
	    		if (comicNumber!=highestComic){
	    			comicNumber=comicNumber+1;
	    			comicReload2();	    			
	    		}}});  //end nextbutton
	    	   
		
		
	    	   
	    	   
	    	   
	    //Previous Button
	    	   prevButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			public void onClick(View v) {
	    			comicNumber=comicNumber-1;
	    			comicReload2();}}); //end Previous comic button
	    	   
	    	   
	    	   
	    	   
	    //Favorites Button
	    	   favButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			// This compares references with the "+" literal set by comicReload and
	    			// removeFav.
	    			if (favButton.getText()=="+"){
	    				addFav();
	    			}else{
	    				removeFav();
	    			}
	    	   }});//end Favorites
	    	   
	    //Hover Text
	    	   final AlertDialog hoverTextAlert = new AlertDialog.Builder(this).create();
	    	   hoverButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hoverTextAlert.setTitle("Hover Text");
						hoverTextAlert.setMessage(hoverText);
						hoverTextAlert.show();
		    	   }});//end hovertext
	}//End setup()

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reader fetches on the main thread, which newer platforms forbid unless allowed here.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
        setContentView(R.layout.cymain);
        // The order matters: startUp finds the newest number, setup binds the views, and the
        // reload needs both.
        startUp();
        setup();
        comicReload2();
        }//End onCreate
    
}//END CyanideReader
