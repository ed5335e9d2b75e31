/*
 * Shows a popup over an Activity that holds either a fixed banner image or a news icon that
 * expands into a web page, whose height and page name come from a version-check server. init reads
 * the saved version, height, page name and open state from preferences, builds the popup with the
 * banner, then createURL starts a background request. Its reply either stores new values or keeps
 * the saved ones, and builds the news views. adv_view, adv_bunner_view and adv_view_off only set
 * mode, position and viewFlag, then post drawRunnable, which shows or dismisses the popup. News
 * mode shows nothing until a reply has set checkClear.
 */
package game.syronor.newsview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class syronorAdvPop {
	
	/**
	 * Every page the web view loads is this base plus access_html, and weblink treats any URL
	 * starting with it as its own page.
	 */
	private final String syronor_web_url = "https://www.adserver.example/ad/";
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	
	/**
	 * The preferences file holds the four keys below across launches, and the editor commits after
	 * each change.
	 */
	private SharedPreferences pref = null; 
	private SharedPreferences.Editor editor = null;
	private final static String KEY_ADV_VER = "ADV_VER_KEY"; 
	private final static String KEY_WEB_HEIGHT = "HIGHT_VER_KEY"; 
	private final static String KEY_HTML_NAME = "HTML_NAME_KEY"; 
	/**
	 * init reads this key with a default of true, so the first news view appears already expanded.
	 */
	private final static String KEY_OPEN_FLAG = "OPEN_FLAG"; 
	
	private final static int MODE_NEWS = 0;
	private final static int MODE_BANNER = 1;
	private String adv_ver = "";
	/**
	 * Height in pixels of the web area, taken from the server reply. It also sizes the close
	 * button and scales the icon frames, and it stays 0 until a reply or a saved value sets it.
	 */
	public int webHight = 0;
	private String access_html = "";
	
	private Activity _this = null;
	private PopupWindow popView;
	private RelativeLayout popLayout;
	private animeView newsButton;
	private RelativeLayout advViewLayout;
	private ImageView imgclosebtn;
	private RelativeLayout advReLayout;
	private WebView set_web;
	private WebViewClient wvc;
	private WebChromeClient wcc;
	private ProgressBar pbar;
	private LinearLayout pbarLayout;
	private ImageView imageBanner;
	private String _la;
	/**
	 * viewFlag records whether the caller wants the popup shown. checkClear becomes true once a
	 * reply has produced usable news views.
	 */
	private boolean viewFlag = false;
	private boolean checkClear = false;
	private boolean openFlag;
	private syronor_advUpdate advup;
	private int mode = MODE_NEWS;
	private int newsX = 0;
	private int newsY = 0;
	private int viewX = 0;
	private int viewY = 0;
	private int bannerX = 0;
	private int bannerY = 0;
	private int bannerSizeW = 0;
	private int bannerSizeH = 0;
	
	
	/**
	 * Picks "ja" when the default locale's language contains "ja", and "en" for every other
	 * language.
	 */
	public syronorAdvPop(Activity activity) {
		Locale locale = Locale.getDefault();		
		String language = locale.getLanguage();
		if(language.indexOf("ja") == -1){		
			language = "en";
		}
		else language = "ja";
		
		init(activity,language);
	}
	/**
	 * The language is used as given, both to choose the banner image and as the la query
	 * parameter.
	 */
	public syronorAdvPop(Activity context,String la) {
		
		init(context,la);
	}
	

	
	/**
	 * Sizes popLayout to full width by webHight and adds the icon and the ad layout beside the
	 * banner already in it. openFlag decides which of the two is visible, and updateFlag starts
	 * the icon animation only in the collapsed state.
	 */
	private void add_advView_popwindow(boolean updateFlag) {
		int hight = webHight;
		if(popLayout == null)return;

		popLayout.setLayoutParams(new FrameLayout.LayoutParams(FP,hight));

		RelativeLayout.LayoutParams newsBtnParam = new RelativeLayout.LayoutParams(WC, WC);
		newsBtnParam.setMargins(0, 0, 0, 0);
		popLayout.addView(newsButton, newsBtnParam);
		popLayout.addView(advViewLayout);
		if(openFlag) {
			newsButton.setVisibility(View.GONE);
			advViewLayout.setVisibility(View.VISIBLE);
		}
		else {
			newsButton.setVisibility(View.VISIBLE);
			advViewLayout.setVisibility(View.GONE);
			if(updateFlag)newsButton.flagOn();
		}
	}

	/**
	 * Walks a view tree depth first and clears images, drawables and backgrounds so that bitmaps
	 * are no longer referenced. ImageButton extends ImageView, so both branches do the same
	 * clearing.
	 */
	public static final void cleanupView(View view)
	{
		if(view instanceof ImageButton){
			ImageButton img = (ImageButton)view;
			img.setImageDrawable(null);
		}
		else if(view instanceof ImageView){
			ImageView img = (ImageView)view;
			img.setImageDrawable(null);
		}
		else if(view instanceof SeekBar){
			SeekBar img = (SeekBar)view;
			img.setProgressDrawable(null);
			img.setThumb(null);
		}
		view.setBackground(null);
		if(view instanceof ViewGroup)
		{
			ViewGroup sub = (ViewGroup)view;
			int mm = sub.getChildCount();
			for(int nn=0;nn<mm;nn++){
				cleanupView(sub.getChildAt(nn));
			}
		}
	}
	
	/**
	 * Builds the icon, the close button, the web view and the spinner, arranged as advViewLayout
	 * holding advReLayout (spinner, web view) and imgclosebtn. It runs from updateOK on the main
	 * thread.
	 */
	private void create_newsView(boolean update) {		
		newsButton  = new animeView(_this) {

			@Override
			public void touch() {

				// openFlag is saved before resizing, so a restart comes back in the same expanded
				// state.
				openFlag = true;
				editor.putBoolean(KEY_OPEN_FLAG, openFlag);
				editor.commit();

				if (popView != null) {
					if (popView.isShowing()) {
						_this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									newsButton.setVisibility(View.GONE);
									advViewLayout.setVisibility(View.VISIBLE);

									// Docks the popup at the bottom of the real display, for
									// example real height 1920 and webHight 300 give y 1620.
									Point realSize = getRealSize(_this);
									int _UP = realSize.y;

									popView.setWidth(FP);
									popView.setHeight(WC);
									popView.setWindowLayoutMode(FP, WC);
									popView.update(0, _UP - webHight, WC, WC);
									set_web.loadUrl(syronor_web_url + access_html);
								} catch (Exception e) {}
							}
						});
					}
				}

			}

		};
		advViewLayout 
			= new RelativeLayout(_this);
		advViewLayout.setLayoutParams(new ViewGroup.LayoutParams(FP,WC));
		advViewLayout.setBackgroundColor(Color.argb(0,0,0,0));				
		advViewLayout.setGravity(Gravity.RIGHT);
		advViewLayout.setVisibility(View.GONE);

		
		imgclosebtn = new ImageView(_this);
		imgclosebtn.setImageResource(R.drawable.close_tab);
		RelativeLayout.LayoutParams closeLay 
		= new RelativeLayout.LayoutParams((webHight/3*2),(webHight/3));
		closeLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		imgclosebtn.setLayoutParams(closeLay);
		imgclosebtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed, but only ACTION_UP collapses the view.
				if(event.getAction() != MotionEvent.ACTION_UP) return true;

				openFlag = false;
				editor.putBoolean(KEY_OPEN_FLAG, openFlag);
				editor.commit();

				if (popView != null) {
					if (popView.isShowing()) {
						_this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									newsButton.setVisibility(View.VISIBLE);
									advViewLayout.setVisibility(View.GONE);
									popView.setWidth(WC);
									popView.setHeight(WC);
									popView.setWindowLayoutMode(WC, WC);
									// Collapses back to the icon at the position last given to
									// adv_view.
									popView.update(newsX, newsY, WC, WC);
								} catch (Exception e) {}
							}
						});
					}
				}
				return true;
			}
		});			

		
		
		Point realSize = getRealSize(_this);
		int _X = realSize.x;
		
		
		advReLayout 
			= new RelativeLayout(_this);
		// White panel of real display width by webHight. pbarLayout is added before set_web, so
		// the transparent web view lies over the spinner.
		advReLayout.setLayoutParams(new ViewGroup.LayoutParams(_X,webHight));
		advReLayout.setBackgroundColor(Color.argb(255,255,255,255));				
		advReLayout.setGravity(Gravity.CENTER);
				
		
		set_web = new WebView(_this);

        set_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		set_web.setBackgroundColor(Color.argb(0,0,0,0));		
		set_web.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));

		wvc = new WebViewClient()
		{

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// The newer overload forwards to the older one so that the spinner is hidden on
				// either API level.
				onReceivedError(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString() );
			}

			// Own pages load in the view; any other link opens in an external app
			public boolean weblink(String url)
			{

				// Returning true stops the web view from loading the URL itself. For its own pages
				// that happens only when offline.
				if (url.startsWith(syronor_web_url))
				{
					if (pbar != null) pbar.setVisibility(View.VISIBLE);
					if(!isOnline(_this)){
						return true;
					}
					return false;
				}
				else
				{
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					_this.startActivity(myIntent);
					set_web.stopLoading();
					return true;

				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				return weblink(url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return weblink(request.getUrl().toString());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
		};
		wcc = new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{

			}
		};
		WebSettings webset = set_web.getSettings();
		webset.setJavaScriptEnabled(true);
		webset.setUseWideViewPort(true);
		// Cached copies are used even when stale, which is why updateOK clears the cache when a
		// new version arrives.
		webset.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		set_web.setVerticalScrollbarOverlay(true);
		// WebViewにスクロールバーが不要な場合、横方向のスクロールバーを表示しないようにします
		set_web.setHorizontalScrollBarEnabled(false);
		
		set_web.setWebChromeClient(wcc);
		set_web.setWebViewClient(wvc);
		// Loads the page at once so it is ready before expanding. touch and drawRunnable load it
		// again when they show it.
		set_web.loadUrl(syronor_web_url+access_html);
		
		
		pbarLayout  = new LinearLayout (_this);
		pbarLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
		pbarLayout.setBackgroundColor(Color.argb(0,0,0,0));
		pbarLayout.setGravity(Gravity.CENTER);
		pbar = new ProgressBar (_this);
		pbar.setBackgroundColor(Color.argb(0,0,0,0));
		pbar.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));
				
		pbarLayout.addView(pbar);
		advReLayout.addView(pbarLayout);
		advReLayout.addView(set_web);
		advViewLayout.addView(advReLayout);
		advViewLayout.addView(imgclosebtn);
		add_advView_popwindow(update);
	}
	
	/**
	 * _X is the smaller display side, so the banner fits in either orientation. Its height is
	 * 75/640 of that width, for example 1080 gives 1080/640*75 = 126.5625, truncated to 126.
	 */
	private void create_popwindow() {
		Point realSize = getRealSize(_this);
		int _Y = realSize.y;
		int _X = realSize.x;
		if(_Y < _X) _X = _Y;
		//////////////////////////////////////////////////////////////////////////////////
		popView = new PopupWindow(_this.getWindow().getDecorView());
		// With clipping off, the popup may be placed at coordinates beyond the screen edges.
		popView.setClippingEnabled(false);

		popLayout  = new RelativeLayout (_this);
		ViewGroup.LayoutParams allParam_layout = new ViewGroup.LayoutParams(WC, WC);
		popLayout.setLayoutParams(allParam_layout);
		popLayout.setBackgroundColor(Color.argb(0,0,0,0));

		int image_res = 0;
		if(_la.equals("ja")){
			// getIdentifier returns 0 when no drawable has that name, so the code falls back to
			// the resource compiled into R.
			image_res = _this.getResources().getIdentifier("kemcobanner_up", "drawable", _this.getPackageName());
			if(image_res == 0){
				image_res = R.drawable.kemcobanner;
			}
		}
		else{
			image_res = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable", _this.getPackageName());
			if(image_res == 0){
				image_res = R.drawable.kemcobanner_en;
			}
		}
		imageBanner = new ImageView(_this);
		imageBanner.setImageResource(image_res);
		imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int orgw = 640;
		int banner_h = (int)((float)_X/orgw * 75.0f);
		RelativeLayout.LayoutParams newsBtnParam = new RelativeLayout.LayoutParams(_X, banner_h);
		
		newsBtnParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		bannerSizeW = _X;
		bannerSizeH = banner_h;
		newsBtnParam.setMargins(0, 0, 0, 0);				
		popLayout.addView(imageBanner, newsBtnParam);
		
		popView.setContentView(popLayout);
		
	}
	
	/**
	 * Display.getRealSize reports the full display, including areas taken by system bars.
	 */
	public static Point getRealSize(Activity activity){
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point point = new Point(0,0);
	    display.getRealSize(point);
	    return point;
	}

	/**
	 * Preferences must be loaded before createURL, because the request sends adv_ver. popView must
	 * exist before the reply, because updateOK calls popView.isShowing().
	 */
	private void init(Activity context,String la) {
		_this = context;
		_la = la;
		pref
		  = _this.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
		editor = pref.edit();
		adv_ver = pref.getString(KEY_ADV_VER, "");
		webHight = pref.getInt(KEY_WEB_HEIGHT, 0);
		access_html = pref.getString(KEY_HTML_NAME, "");
		openFlag = pref.getBoolean(KEY_OPEN_FLAG, true);
		
		create_popwindow();
		
		createURL();

		
	}

	/**
	 * Returns false when there is no active network.
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm =
			(ConnectivityManager)activity. getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean rc = false;
		if (ni != null) {
			rc = ni.isConnected(); //接続済みのかどうかが得られる
		}
		return rc;
	}

	/**
	 * The check starts only while connected. Offline, no news views are built and checkClear stays
	 * false, so only banner mode can show anything.
	 */
	private void createURL() {
		ConnectivityManager cm =
				(ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null && ni.isConnected()) {
			//ネットワーク有効

			if (advup != null) {
				advup = null;
			}

			advup = new syronor_advUpdate() {
				@Override
				public void updateOK(String txt) {
					if (txt != null) {
						// An update reply is comma separated with version, height and page name at
						// indexes 1 to 3. For example "UPDATE,5,300,news.html" sets adv_ver "5",
						// webHight 300 and access_html "news.html". With fewer fields the views
						// are still built from the old values, but checkClear is not set.
						if (txt.indexOf("UPDATE") != -1) {
							//データの更新
							String[] values = txt.split(",", 0);
							if (values.length > 3) {
								//バージョン保存
								adv_ver = values[1];
								webHight = Integer.parseInt(values[2]);
								access_html = values[3];
								editor.putString(KEY_ADV_VER, adv_ver);
								editor.putInt(KEY_WEB_HEIGHT, webHight);
								editor.putString(KEY_HTML_NAME, access_html);
								editor.commit();

								if(set_web != null){set_web.clearCache(true);}

								checkClear = true;
							}
							create_newsView(true);

						} else if (txt.indexOf("OK") != -1) {
							//ＯＫ・・・レイアウトのみ
							if (!adv_ver.equals("")) {
								create_newsView(false);
								checkClear = true;
							}
						}


						// If the caller asked to show the popup before this reply arrived, the
						// earlier drawRunnable showed nothing, so it is posted again now.
						if (checkClear) {
							if (viewFlag) {
								if (!popView.isShowing()) {
									_this.runOnUiThread(drawRunnable);
								}
							}
						}
					}
				}
			};
			// doInBackground runs on a worker thread, and onPostExecute then calls updateOK on the
			// main thread.
			advup.execute("start");
		}
		
	}


	/**
	 * drawRunnable is posted only on the change from hidden to shown. While the popup is already
	 * shown, new coordinates are stored but not applied.
	 */
	public void adv_bunner_view(int x,int y) {
		
		mode = MODE_BANNER;

		bannerX = x;
		bannerY = y;
		
		if(!viewFlag)
		{
			viewFlag = true;
			if(popView != null){
				_this.runOnUiThread(drawRunnable);
			}
		}
	}
	

	public void adv_view() {
		adv_view(0,0,0,0,true);
	}
	
	public void adv_view(int x,int y) {
		adv_view(x,y,0,0,true);
	}
	public void adv_view(int x,int y,int vx,int vy) {
		adv_view(x,y,vx,vy,false);
	}
	/**
	 * defaultPosition, or either coordinate below 0, stores -1 for both, and drawRunnable then
	 * docks the page at the bottom. x and y place the collapsed icon.
	 */
	public void adv_view(int x,int y,int vx,int vy,boolean defaultPosition) {
		
		mode = MODE_NEWS;

		newsX = x;
		newsY = y;


		if(defaultPosition || vx < 0 || vy < 0){
			viewX = -1;
			viewY = -1;
		}
		else{
			viewX = vx;
			viewY = vy;
		}

		if(!viewFlag)
		{
			viewFlag = true;
			if(popView != null){
				_this.runOnUiThread(drawRunnable);
			}
		}
	}

	public void adv_view_off() {
		adv_view_off(false);
	}
	
	/**
	 * Clears viewFlag and posts drawRunnable, which dismisses the popup.
	 */
	public void adv_view_off(boolean check) {
		
		if(viewFlag)
		{
			viewFlag = false;
			if(popView != null){
				_this.runOnUiThread(drawRunnable);
			}
		}
	}
	
	/**
	 * Posted to the decor view after every show, so the popup updates again once layout has run.
	 */
	public final Runnable drawRunnableReview = new Runnable() {

		public void run() {
			if(popView != null)
				popView.update();
		}
	};
	
	/**
	 * Re-applies the immersive flags on every run, then shows according to mode or dismisses
	 * according to viewFlag.
	 */
	public final Runnable drawRunnable = new Runnable() {

		public void run() {

			_this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			if(viewFlag){
				if(mode == MODE_NEWS)
				{
					if(popView != null) {
						if (checkClear) {
							if(openFlag) {
								newsButton.setVisibility(View.GONE);
								advViewLayout.setVisibility(View.VISIBLE);
								imageBanner.setVisibility(View.GONE);

								// Here the decor view size is used instead of getRealSize, for
								// example decor height 1080 with webHight 300 gives y 780.
								Point realSize = new Point(_this.getWindow().getDecorView().getWidth(),
										_this.getWindow().getDecorView().getHeight());
								int _UP = realSize.y;

								int UP_APP = _UP;
								int posX;
								int posY;

								if(viewX < 0 && viewY < 0) {
									//デフォルト
									UP_APP -= webHight;
									posX = 0;
									posY = UP_APP;
								}
								else{
									posX = viewX;
									posY = viewY;
								}

								popView.setWidth(FP);
								popView.setHeight(WC);
								popView.setWindowLayoutMode(FP, WC);
								// showAtLocation returns without effect when the popup is already
								// showing, so the touch handlers move a visible popup through
								// update instead.
								popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, posX, posY);
								set_web.loadUrl(syronor_web_url + access_html);
							}
							else {

								newsButton.setVisibility(View.VISIBLE);
								advViewLayout.setVisibility(View.GONE);
								imageBanner.setVisibility(View.GONE);

								popView.setWidth(WC);
								popView.setHeight(WC);
								popView.setWindowLayoutMode(WC, WC);
								popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, newsX, newsY);
							}
						}
					}
					
				}
				else if(mode == MODE_BANNER){
					if(popView != null)
					{
						if(newsButton != null)
						newsButton.setVisibility(View.GONE);

						if(advViewLayout != null)
						advViewLayout.setVisibility(View.GONE);

						if(imageBanner != null) {
							int image_res = 0;
							Locale locale = Locale.getDefault();
							String language = locale.getLanguage();
							// Banner mode picks its image from the current default locale rather
							// than from _la.
							if(!(language.indexOf("ja") == -1)){
								image_res = _this.getResources().getIdentifier("kemcobanner_up", "drawable", _this.getPackageName());
								if(image_res == 0){
									image_res = R.drawable.kemcobanner;
								}
							}
							else{
								image_res = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable", _this.getPackageName());
								if(image_res == 0){
									image_res = R.drawable.kemcobanner_en;
								}
							}
							imageBanner.setImageResource(image_res);
							imageBanner.setVisibility(View.VISIBLE);
						}

						// Uses the size computed in create_popwindow.
						popView.setWidth(bannerSizeW);
						popView.setHeight(bannerSizeH);
						popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, bannerX , bannerY);
					}
				}

				_this.getWindow().getDecorView().post(drawRunnableReview);
			}
			else{
				if(popView.isShowing()){
					popView.dismiss();
				}
			}
		}
	};
	
	/**
	 * Icon that cycles nine frames every 100 ms while animeFlag is set. create_newsView overrides
	 * touch to expand the page.
	 */
	public class animeView extends ImageView 
	{	
		private loop animeLoop;
		public ImageView viewMain = this;
		private boolean animeFlag = false;
		private Bitmap[] news_icon = new Bitmap[9];
		
		private int index = 0;
		
		public void touch() {
			
		}
		
		public animeView(Context context) {
			super(context);
			
			
			// webHight*2/3 is integer arithmetic before the float division. For example 300 gives
			// 200, then 200/64*0.125 = 0.390625, so a 256-pixel frame becomes 100 pixels.
			float multiplier = webHight * 2 / 3 / 64.0f * 0.125f;

			Resources app_res = context.getResources();

			Bitmap newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_1);
			news_icon[0] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_2);
			news_icon[1] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_3);
			news_icon[2] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_4);
			news_icon[3] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_5);
			news_icon[4] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_6);
			news_icon[5] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_7);
			news_icon[6] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_8);
			news_icon[7] = scaledBitmap(newsBit, multiplier);
			newsBit = BitmapFactory.decodeResource(app_res, R.drawable.news_icon_01_9);
			news_icon[8] = scaledBitmap(newsBit, multiplier);
			
			this.setImageBitmap(news_icon[index]);
			
		}
		
		/**
		 * Stops the loop and leaves the current frame on screen.
		 */
		public void flagOff()
		{
			animeFlag = false;
			if(animeLoop != null){
				animeLoop.stop();
				animeLoop = null;
			}
		}
		/**
		 * sleep shows the next frame at once and schedules the following tick.
		 */
		public void flagOn()
		{
			animeFlag = true;
			if(animeLoop == null) animeLoop = new loop();
			animeLoop.sleep(100);
		}
		
		/**
		 * Stops the loop and recycles all frames, so the view must not draw these bitmaps
		 * afterwards.
		 */
		public void free()
		{
			animeFlag = false;
			if(animeLoop != null){
				animeLoop.stop();
				animeLoop = null;
			}
			for (int ii = 0; ii < news_icon.length; ii++) {
				if (news_icon[ii] != null) {
					news_icon[ii].recycle();
					news_icon[ii] = null;
				}
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		/**
		 * The loop stops while the button is out of a window and starts again when it is shown.
		 */
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if(animeFlag) flagOn();
		}
		
		/**
		 * Scaled sizes are truncated to whole pixels.
		 */
		public Bitmap scaledBitmap(Bitmap bmp, float multiplier)
		{
			int bmp_w = (int)(bmp.getWidth() *  multiplier);
			int bmp_h = (int)(bmp.getHeight() *  multiplier);
			return Bitmap.createScaledBitmap(bmp,bmp_w ,bmp_h ,true);
		}

		/**
		 * ACTION_DOWN stops the animation and then calls touch. Returning true consumes every
		 * event.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(animeFlag) flagOff();
				touch();
			}
			return true;
		}

		/**
		 * The loop runs through message 0: handleMessage calls sleep again until stop removes the
		 * pending message or the button is no longer in a window.
		 */
		public class loop extends Handler{
			@Override
			public void handleMessage(Message msg)
			{
				if(viewMain.isAttachedToWindow()) sleep(100);
			}
			
			/**
			 * Removing message 0 before sending keeps at most one tick pending, so repeated flagOn
			 * calls do not speed up the loop.
			 */
			public void sleep(long delayMills)
			{	
				if(animeFlag){
					index++;
					// Wraps from the last frame (index 8) back to 0.
					if(index >= news_icon.length) index = 0;	
					if(news_icon[index] != null) viewMain.setImageBitmap(news_icon[index]);
				}
				
				viewMain.invalidate();
				
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMills);
			}
			
			public void stop( )
			{	
				removeMessages(0);	
			}
		}
	}

	/**
	 * One-shot task. returnStr is written on the worker thread and read in onPostExecute.
	 */
	private class syronor_advUpdate extends AsyncTask<String, Integer, Long>
	{
		private final String syronor_ver_check = "https://www.adserver.example/ad/get_ver.php?";
		public String returnStr = "";

		/**
		 * Joins the response lines without separators, with 5-second connect and read limits. An
		 * IOException, which includes HTTP error codes raised by getInputStream, leaves the result
		 * "".
		 */
		public String getData(String urlText) {

			String result ="";
			HttpURLConnection con=null;
			try {
				URL url=new URL(urlText);
				con=(HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setInstanceFollowRedirects(false);
				con.connect();

				InputStream in=con.getInputStream();
				InputStreamReader reader=new InputStreamReader(in);
				BufferedReader bufReader =new BufferedReader(reader);
				StringBuilder sb=new StringBuilder();
				String line="";
				while((line=bufReader.readLine())!=null){
					sb.append(line);
				}
				result=sb.toString();
				in.close();

			} catch(IOException e){
				if (con != null){con.disconnect();}
			}
			finally {
				if (con != null){con.disconnect();}
			}
			return result;
		}
	
		@Override
		protected Long doInBackground(String... hvalue) {
			int _X;
			int _Y;

			DisplayMetrics metrics = new DisplayMetrics();
			_this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float dp = metrics.scaledDensity;
			_X = metrics.widthPixels;
			_Y = metrics.heightPixels;
			String enc_url = "";
			try {
				enc_url = URLEncoder.encode(Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			// Sends version, package name, encoded device model, language, scaled density, and
			// width and height in pixels; the y parameter carries the width and t the height.
			returnStr = getData( syronor_ver_check+"v="+adv_ver+"&pname="+_this.getPackageName()+"&dev="+enc_url+"&la="+_la+"&y="+ _X + "&t="+_Y+"&dp="+dp);
			
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			updateOK(returnStr);
		}
		
		/**
		 * Does nothing here. createURL overrides it to handle the reply.
		 */
		public void updateOK(String txt)
		{

		}
	}
}
