/*
 * Shows an ad landing page in a full-screen activity. onCreate reads the launch extras, builds the
 * view tree through initViews, sets cookies and loads the URL into the embedded web view, with a
 * loading animation centred over it. buildToolbar adds a bottom sliding drawer holding back,
 * refresh, stop and forward buttons, whose listeners receive this activity. Downloads from the
 * page either go to the system download manager or are handed to another app through a view
 * intent. The back key steps through page history before closeBrowser tears the views down, tells
 * the current ad view controller and finishes.
 */
package com.lantano.android.ads.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lantano.android.ads.AdManager;
import com.lantano.android.ads.LogUtil;
import com.lantano.android.ads.Utils;
import com.lantano.android.ads.controllers.AdViewController;
import com.lantano.android.ads.controllers.BaseController;
import com.lantano.android.ads.controllers.FullScreenControllerHub;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself as the web view's download listener in initViews, so every download the page
 * starts arrives at onDownloadStart below.
 */
public class AdBrowserView extends Activity implements DownloadListener {

	/**
	 * 内嵌网页视图
	 */
	AdWebView webView;
	
	/**
	 * 加载动画
	 */
	GifImageView loadingImage;
	
	/**
	 * 广告控制器
	 */
	private BaseController controller;
	
	/**
	 * 下载追踪地址
	 */
	private String downloadTrackUrl;
	/**
	 * 主线程handler
	 */
	Handler handler;
	/**
	 * 根布局，作为Activity的内容视图，包含内嵌页面布局和工具栏抽屉
	 */
	FrameLayout contentLayout;
	/**
	 * 包含内嵌页面的容器控件，以及自定义视图的容器控件
	 */
	private FrameLayout webContainer;
	/**
	 * 自定义视图的容器
	 */
	FrameLayout customViewContainer;
	/**
	 * WebView的父布局
	 */
	private FrameLayout webViewParent;
	/**
	 * WebChromeClient提供的自定义视图
	 */
	View customView;
	/**
	 * 自定义视图回调
	 */
	WebChromeClient.CustomViewCallback customViewCallback;
	
	/**
	 * 内嵌页面及加载动画的父布局
	 */
	protected RelativeLayout rootLayout;
	
	/**
	 * 工具栏布局
	 */
	LinearLayout toolbarLayout;
	/**
	 * 抽屉控件，通过拉动HandleBar，显示隐藏工具栏。
	 */
	AdSlidingDrawer slidingDrawer;
	/**
	 * 抽屉控件上的底部条
	 */
	ImageButton handleButton;
	
	/**
	 * 上一步按钮
	 */
	ImageButton backButton;
	/**
	 * 刷新按钮
	 */
	ImageButton refreshButton;
	/**
	 * 停止按钮
	 */
	ImageButton stopButton;
	/**
	 * 下一步按钮
	 */
	ImageButton forwardButton;
	
	/**
	 * Used as the background of both the toolbar and the drawer handle; buildToolbar reads
	 * whatever value it holds at call time.
	 */
	Drawable backgroundDrawable;
	
	/**
	 * Bitmaps for the toolbar buttons and handle; onDestroy recycles each one that is still live
	 * and then drops the reference.
	 */
	Bitmap backIcon;
	Bitmap forwardIcon;
	Bitmap refreshIcon;
	Bitmap goIcon;
	Bitmap handleIcon;
	
	Bitmap stopIcon;
	Bitmap finishIcon;
	
	private int navigationState = 0;
	/**
	 * 是否以打开网页模式启动，启动时关闭已打开的网页页面
	 */
	private boolean openWebPage = false;
	
	/**
	 * 是否为banner广告
	 */
	private boolean isBanner = false;
	
	/**
	 * 是否使用透明浏览器
	 */
	private boolean isTransparent = false;
	
	
	/**
	 * 页面加载完成标识
	 */
	private boolean pageLoaded = false;
	
	/**
	 * Cookie字符串，加载url前设置
	 */
	private String cookieString = "";
	
	final String backIconPath = "adchina_back.png";
	final String backgroundPath = "adchina_bg.png";
	final String finishIconPath = "adchina_finish.png";
	final String goIconPath = "adchina_go.png";
	final String handleCloseIconPath = "adchina_handleclose.png";
	final String handleOpenIconPath = "adchina_handleopen.png";
	final String refreshIconPath = "adchina_refresh.png";
	final String stopIconPath = "adchina_stop.png";
	
	/**
	 * Starts in dp; onCreate multiplies both by the screen density, so afterwards they hold
	 * pixels, e.g. density 2.0 gives 96.
	 */
	int toolbarHeight = 48;
	int toolbarButtonWidth = 48;
	
	int toolbarBackgroundColor = Color.DKGRAY;
	
	boolean dismissed = false;
	
	
	/**
	 * Builds the view tree lazily, so a second call (from onConfigurationChanged) reuses the
	 * existing root and web view and only re-creates the loading image if it was released.
	 * contentLayout must already exist, which onCreate guarantees before its own call.
	 */
	private void initViews(){
		Display display = this.getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		
		// The root is attached and set as the content view only once; doing it again would re-add
		// a child that already has a parent.
		if(rootLayout == null){
			rootLayout = new RelativeLayout(getApplicationContext());
			rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			contentLayout.addView(rootLayout);
			this.setContentView(contentLayout);
		}
		
		// Runs on every call, so the controller also hears onBrowserOpened again after a
		// configuration change.
		if(AdViewController.current != null){
			AdViewController.current.onBrowserOpened();
		}
		// Resulting tree: rootLayout > webContainer > [customViewContainer (hidden), webLayout >
		// webViewParent > webView]. The custom view container is added first and starts GONE, so
		// the page shows until a full-screen custom view is put into it.
		if(webView == null){
			webView = new AdWebView(this);
			if(isTransparent){
				// Fully transparent background for the istransparent launch mode, so the window
				// behind can show through the page.
				webView.setBackgroundColor(0x00000000);
			}
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);

			settings.setUseWideViewPort(true);

			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			webContainer = new FrameLayout(this);
			webContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			customViewContainer = new FrameLayout(this);
			customViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			customViewContainer.setVisibility(View.GONE);
			webContainer.addView(customViewContainer);
			
			LinearLayout webLayout = new LinearLayout(this);
			webLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			webViewParent = new FrameLayout(this);
			webViewParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			webLayout.addView(webViewParent);
			webViewParent.addView(webView);
			
			webContainer.addView(webLayout);
			
			rootLayout.addView(webContainer);
			
			// The page, chrome, download and touch handlers all receive this activity, giving them
			// access to its fields and closeBrowser.
			webView.setWebViewClient(new WebPageClient(this));
			// 设置WebChromeClient类
			webView.setWebChromeClient(new WebChromeHandler(this));
			
			webView.setDownloadListener(this);

			webView.setOnTouchListener(new WebTouchListener(this));
			
		}
		
		// The loading animation is a 64 dp square, converted to pixels for the current density.
		int loadingWidth = Utils.dip2px(this, 64);
		int loadingHeight = Utils.dip2px(this, 64);
		
		if(loadingImage == null){
			loadingImage = new GifImageView(getApplicationContext());
			rootLayout.addView(loadingImage);
			loadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Raised above webContainer, which was added to rootLayout earlier and would otherwise
			// cover it.
			loadingImage.bringToFront();

		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(loadingWidth,loadingHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingImage.setLayoutParams(lp);
		
		// A loading resource configured in AdManager wins only when its id is non-zero and the
		// resource exists; otherwise the default GIF is streamed from assets.
		if(AdManager.getLoadingImg() != 0 && Utils.isExists(this.getResources(), AdManager.getLoadingImg())){
			loadingImage.setGifResource(AdManager.getLoadingImg());
		}else{
			loadingImage.setGifStream(Utils.loadAssetsInputStream(getApplicationContext(), AdManager.getDefaultLoadingGifPath()));
		}
	}
	
	/**
	 * 设置Cookie
	 * @param url		内嵌页面地址
	 * @param cookies	一个或多个Cookie，用‘|||’分割
	 */
	private void setCookies(String url,String cookies){
		// split takes a regex, so the pipes are escaped to match the literal separator:
		// "a=1|||b=2" gives ["a=1", "b=2"]. The cookies argument must not be null, since split is
		// called on it directly.
		String[] cookieArray = cookies.split("\\|\\|\\|");
		
		for(int i=0;i<cookieArray.length;i++){
			String cookie = cookieArray[i];
			CookieSyncManager.createInstance(this);  
	        CookieManager cookieManager = CookieManager.getInstance();  
	        cookieManager.setAcceptCookie(true);  
	        // Empty pieces, such as the single "" that an empty cookies string splits into, are
	        // skipped; sync still runs once per piece.
	        if (cookie != null && cookie.length() > 0) {
	            cookieManager.setCookie(url, cookie);
	        }  
	        CookieSyncManager.getInstance().sync();  
		}
	}
	
	
	/**
	 * Builds a drawer anchored to the bottom edge, with the handle on the left and a toolbar four
	 * fifths of the screen wide. The drawer's left margin is the screen width minus one button
	 * width, so while closed only the handle sits at the right edge. The open and close listeners
	 * get these layout params to move the drawer. Example: screen 1080 px, button 96 px gives a
	 * 864 px toolbar and margin 984.
	 */
	final void buildToolbar(){
		toolbarLayout = new LinearLayout(this);
		
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		
		ViewGroup.LayoutParams ll2 = new ViewGroup.LayoutParams(screenWidth * 4 /5, toolbarHeight);
		toolbarLayout.setLayoutParams(ll2);
		toolbarLayout.setGravity(Gravity.CENTER_VERTICAL);
		toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
		toolbarLayout.setBackgroundDrawable(backgroundDrawable);
		
		
		// Each of the four cells has weight 1, so they split the toolbar width equally; 864 px
		// gives 216 px per button cell.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toolbarHeight, 1.0f);
		LinearLayout buttonLayout1 = new LinearLayout(this);
		LinearLayout buttonLayout2 = new LinearLayout(this);
		LinearLayout buttonLayout3 = new LinearLayout(this);
		LinearLayout buttonLayout4 = new LinearLayout(this);
		buttonLayout1.setLayoutParams(buttonLayoutParams);
		buttonLayout2.setLayoutParams(buttonLayoutParams);
		buttonLayout3.setLayoutParams(buttonLayoutParams);
		buttonLayout4.setLayoutParams(buttonLayoutParams);
		buttonLayout1.setGravity(Gravity.CENTER);
		buttonLayout2.setGravity(Gravity.CENTER);
		buttonLayout3.setGravity(Gravity.CENTER);
		buttonLayout4.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams  ibParams
		= new LinearLayout.LayoutParams(toolbarButtonWidth,toolbarHeight );
		backButton = new ImageButton(this);
		refreshButton = new ImageButton(this);
		stopButton = new ImageButton(this);
		forwardButton = new ImageButton(this);
		backButton.setLayoutParams(ibParams);
		refreshButton.setLayoutParams(ibParams);
		stopButton.setLayoutParams(ibParams);
		forwardButton.setLayoutParams(ibParams);
		backButton.setImageBitmap(backIcon);
		refreshButton.setImageBitmap(refreshIcon);
		stopButton.setImageBitmap(stopIcon);
		forwardButton.setImageBitmap(forwardIcon);
		backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		refreshButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		stopButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		forwardButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A zero colour makes the buttons transparent, so only the toolbar background shows behind
		// the icons.
		backButton.setBackgroundColor(0);
		refreshButton.setBackgroundColor(0);
		stopButton.setBackgroundColor(0);
		forwardButton.setBackgroundColor(0);
		buttonLayout1.addView(backButton);
		buttonLayout2.addView(refreshButton);
		buttonLayout3.addView(stopButton);
		buttonLayout4.addView(forwardButton);
		
		toolbarLayout.addView(buttonLayout1);
		toolbarLayout.addView(buttonLayout2);
		toolbarLayout.addView(buttonLayout3);
		toolbarLayout.addView(buttonLayout4);
		
		// Navigation is driven by touch listeners rather than click listeners; each one gets this
		// activity.
		backButton.setOnTouchListener(new NavButtonTouchListener(this));
		refreshButton.setOnTouchListener(new RefreshButtonTouchListener(this));
		stopButton.setOnTouchListener(new StopButtonTouchListener(this));
		forwardButton.setOnTouchListener(new ForwardButtonTouchListener(this));
		
		handleButton = new ImageButton(this);
		ViewGroup.LayoutParams ll3 = new ViewGroup.LayoutParams(toolbarButtonWidth,toolbarHeight );
		handleButton.setLayoutParams(ll3);
		handleButton.setImageBitmap(handleIcon);
		handleButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		handleButton.setBackgroundDrawable(backgroundDrawable);
		
		// The drawer is given the handle and the toolbar here and also receives both as children
		// below, handle first.
		slidingDrawer = new AdSlidingDrawer(this,toolbarLayout,handleButton);
		FrameLayout.LayoutParams sdlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, toolbarHeight);
		sdlp.gravity = Gravity.BOTTOM;
		sdlp.leftMargin = screenWidth - toolbarButtonWidth;
		slidingDrawer.setLayoutParams(sdlp);

		slidingDrawer.setClickable(true);
		
		slidingDrawer.setOnDrawerOpenListener(new DrawerOpenListener(this, sdlp));
		
		slidingDrawer.setOnDrawerCloseListener(new DrawerCloseListener(this, sdlp, screenWidth));
		
		slidingDrawer.addView(handleButton);
		slidingDrawer.addView(toolbarLayout);
		contentLayout.addView(slidingDrawer);
		
	}
	

	/**
	 * 关闭广告浏览器
	 * 
	 */
	final void closeBrowser() {
		// Order of teardown: blank the page, stop loading, clear the in-memory cache (false leaves
		// disk cache files), detach the view, then clear history and free memory before dropping
		// the reference.
		LogUtil.addLog("closeAdBrowserView");
		if(webView != null){
			webView.loadUrl("");
			webView.stopLoading();
			webView.clearCache(false);
			webViewParent.removeView(webView);
			webView.clearHistory();
			webView.freeMemory();
			webView = null;
		}
		if(loadingImage != null){
			loadingImage.setVisibility(View.GONE);
			loadingImage.release();
			loadingImage = null;
		}
		// A custom view still showing is removed and its container hidden before the chrome
		// callback is told it is gone.
		if(customView != null){
			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			customView = null;
			customViewContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
		}
		if(AdViewController.current != null){
			AdViewController.current.onBrowserClosed();
		}
		this.finish();
	}

	/**
	 * 设置广告控制器
	 * @param controller
	 */
	public final void setController(BaseController controller){
		this.controller = controller;
	}
	
	/**
	 * Rebuilds the layout for the new screen size. initViews reuses the existing views, the
	 * loading animation is released, and the old drawer is removed before buildToolbar creates one
	 * sized for the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		initViews();

		if(loadingImage != null){
			loadingImage.setVisibility(View.GONE);
			loadingImage.release();
			loadingImage = null;
		}
		contentLayout.removeView(slidingDrawer);
		buildToolbar();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string and is parsed here. Hardware acceleration is requested
		// only when AdManager enables it and the API level is 11 or higher.
		if (AdManager.hardwareAccelerationEnabled && Integer.valueOf(Build.VERSION.SDK)>=11) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Must come before setContentView, which happens later in initViews; Android rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(FullScreenControllerHub.getInstance() != null && FullScreenControllerHub.getInstance().getFullScreenListener() != null ){
			FullScreenControllerHub.getInstance().getFullScreenListener().onStartFullScreenLandPage();
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float f = dm.density;
		// Compound assignment casts the float product back to int, truncating: 48 at density 1.5
		// gives 72, at 1.33 gives 63.
		toolbarHeight *= f;
		toolbarButtonWidth *= f;
		
		LogUtil.addLog("进入 AdBrowserView");
		
		// Created before initViews, which adds the root layout to it and makes it the content
		// view.
		if(contentLayout == null){
			contentLayout = new FrameLayout(this);
			contentLayout.setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
		}
		handler = new MessageHandler(this);
		
		new PreloadThread(this).start();
		
		String browserUrl = "";
		Bundle extras = getIntent().getExtras();
		// Missing boolean extras read as false and missing string extras as null.
		if(extras != null){
			browserUrl = extras.getString("browserurl");
			openWebPage = extras.getBoolean("isopenweb");
			isBanner = extras.getBoolean("isbanner");
			isTransparent = extras.getBoolean("istransparent");
			downloadTrackUrl = extras.getString("downloadtrack");
			cookieString = extras.getString("cookieString");
			// In open-web-page mode any instance registered earlier is finished and this one takes
			// its place; onDestroy clears the registration only if it is still this instance.
			if(openWebPage){
				if(AdWebView.openWebPage != null){
					AdWebView.openWebPage.finish();
				}
				AdWebView.setOpenWebPage(this);
			}
		}
		
		// initViews must run first because it creates webView; cookies are set before loadUrl so
		// the first request already carries them.
		initViews();
		setCookies(browserUrl,cookieString);
		webView.loadUrl(browserUrl);
		LogUtil.addLog(browserUrl);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.addLog("adBrowseview onDestroy");
		// Pairs with the onStartFullScreenLandPage call made in onCreate.
		if(FullScreenControllerHub.getInstance() != null && FullScreenControllerHub.getInstance().getFullScreenListener() != null ){
			FullScreenControllerHub.getInstance().getFullScreenListener().onEndFullScreenLandpage();
		}
		if(backIcon != null && !backIcon.isRecycled()){
			backIcon.recycle();
			backIcon = null;
		}
		if(forwardIcon != null && !forwardIcon.isRecycled()){
			forwardIcon.recycle();
			forwardIcon = null;
		}
		if(refreshIcon != null && !refreshIcon.isRecycled()){
			refreshIcon.recycle();
			refreshIcon = null;
		}
		if(goIcon != null && !goIcon.isRecycled()){
			goIcon.recycle();
			goIcon = null;
		}
		if(handleIcon != null && !handleIcon.isRecycled()){
			handleIcon.recycle();
			handleIcon = null;
		}
		if(stopIcon != null && !stopIcon.isRecycled()){
			stopIcon.recycle();
			stopIcon = null;
		}
		
		if(finishIcon != null && !finishIcon.isRecycled()){
			finishIcon.recycle();
			finishIcon = null;
		}
		
		if(loadingImage != null){
			loadingImage.setVisibility(View.GONE);
			loadingImage.release();
			loadingImage = null;
		}
		
		// Cleared only while this browser is the registered one, not a later one that finished it.
		if(openWebPage && AdWebView.openWebPage == this){
			AdWebView.setOpenWebPage(null);
		}
	}
	
	/**
	 * Whole body sits in a try that only logs errors. The download manager path is taken only when
	 * the web view has no current URL, the API level is 9 or higher, the type is an APK and
	 * external storage is mounted. Every other download is handed out through a view intent. In
	 * either case the browser closes afterwards if the web view still has no URL.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		try{
			LogUtil.addLog("onDownloadStart");
			int api = Integer.valueOf(Build.VERSION.SDK);
			
			if(webView.getUrl() == null && api >= 9 &&
					mimetype.equalsIgnoreCase("application/vnd.android.package-archive") 
					&& Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
	
					try {
						// 通过反射使用DownloadManager下载
						Class<?> cls = Context.class;
						java.lang.reflect.Field f = cls.getField("DOWNLOAD_SERVICE");
						String serviceString = f.get(null).toString();
						Object dm1 = this.getSystemService(serviceString);

						Uri u = Uri.parse(url);

						ClassLoader cl = this.getClass().getClassLoader();

						Class<DownloadManager.Request> requstcls = (Class<DownloadManager.Request>) cl
								.loadClass("android.app.DownloadManager$Request");
						Constructor<DownloadManager.Request> request = requstcls.getConstructor(Uri.class);
						DownloadManager.Request requestobject = request.newInstance(u);

						Method m = requstcls.getMethod("setAllowedNetworkTypes", int.class);
						int NETWORK_MOBILE = requstcls.getField("NETWORK_MOBILE").getInt(null);
						int NETWORK_WIFI = requstcls.getField("NETWORK_WIFI").getInt(null);
						// Both flags are ORed in, so the download may use mobile data or Wi-Fi,
						// but roaming is turned off just after.
						int nettype = 0;
						nettype |= NETWORK_MOBILE;
						nettype |= NETWORK_WIFI;
						m.invoke(requestobject, nettype);

						Method m2 = requstcls.getMethod("setAllowedOverRoaming", boolean.class);
						m2.invoke(requestobject, false);
						// The MIME type set on the request comes from the URL's file extension,
						// not from the mimetype argument.
						String mimeString = (MimeTypeMap.getSingleton()).getMimeTypeFromExtension(MimeTypeMap
								.getFileExtensionFromUrl(url));
						Method m3 = requstcls.getMethod("setMimeType", String.class);
						m3.invoke(requestobject, mimeString);

						Method m4 = requstcls.getMethod("setShowRunningNotification", boolean.class);
						m4.invoke(requestobject, true);
						
						Method m5 = requstcls.getMethod("setVisibleInDownloadsUi", boolean.class);
						m5.invoke(requestobject, true);

						boolean sdCardExist = Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED);
						Method m6 = requstcls.getMethod("setDestinationInExternalPublicDir", String.class,
								String.class);

						// A yyyyMMddHHmmss timestamp keeps file names distinct. ".../Game.APK"
						// becomes "game" + timestamp + ".apk" (lowercased), ".../setup" becomes
						// "setup" + timestamp + ".apk", and a URL ending in "/" leaves just
						// timestamp + ".apk".
						Date now = new Date();
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
						String date = formatter.format(now);

						String filename = date + ".apk";
						if (url != null) {
							if (url.lastIndexOf("/") != -1) {
								String t = url.substring(url.lastIndexOf("/") + 1);
								if (t != null && t.length() > 0) {
									if (t.toLowerCase().contains(".apk")) {
										filename = t.toLowerCase().replace(".apk", date + ".apk");
									} else {
										filename = t + date + ".apk";
									}
								}
							}
						}

						// The destination is set only with storage mounted; otherwise the download
						// manager chooses one.
						if (sdCardExist) {
							// The filename parameter of a Content-Disposition overrides the URL name.
							// Only the text after its last '/' or '\' is kept, and "." and ".." are
							// rejected.
							if (contentDisposition != null && contentDisposition.length() > 0) {
								// Example: 'attachment; filename="app.apk"' gives "app.apk" after
								// the 9-character "filename=" prefix, the ';' cut and quote
								// removal; "a/b\c.apk" keeps "c.apk". Without "filename=" the
								// value becomes "" and the URL-based name stays.
								int at = contentDisposition.toLowerCase().indexOf("filename=");
								contentDisposition = at < 0 ? "" : contentDisposition.substring(at + 9).split(";")[0].replace("\"", "").trim();
								String name = contentDisposition.substring(Math.max(
										contentDisposition.lastIndexOf('/'), contentDisposition.lastIndexOf('\\')) + 1);
								if (name.length() > 0 && !name.equals(".") && !name.equals("..")) {
									filename = name;
								}
							}
							String downloadDir = "";

							if (api >= 9) {
								java.lang.reflect.Field field = Environment.class.getField("DIRECTORY_DOWNLOADS");
								downloadDir = field.get(null).toString();
							}
							// Falls back to a "download" folder under the SD path when the public
							// downloads directory name was not read.
							if (downloadDir.length() == 0) {
								downloadDir = Utils.getSDPath() + "/download";
							}
							m6.invoke(requestobject, downloadDir, filename);
						}
						Method m7 = requstcls.getMethod("setTitle", CharSequence.class);
						m7.invoke(requestobject, "下载应用");

						String classname = "android.app.DownloadManager";
						Class<DownloadManager> dmCls = (Class<DownloadManager>) cl.loadClass(classname);
						// enqueue returns the download ID, used to name the tracking file below.
						Method m8 = dmCls.getMethod("enqueue", (Class<?>) requstcls);
						long downloadid 
						= (Long)m8.invoke(dm1, requestobject);
						// 按下载ID记录加密后的下载追踪地址
						if(downloadTrackUrl != null && downloadTrackUrl.length() > 0){
							FileOutputStream fos = openFileOutput("ad_download_" 
									+ formatter.format(new Date()) + "_" + downloadid + ".txt", MODE_PRIVATE);
							byte[] b = Utils.encrypt(downloadTrackUrl);
							fos.write(b);
							fos.flush();
							fos.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				
			}else{
				// Fallback for every other download: another app opens the URL in a new task,
				// since the intent carries FLAG_ACTIVITY_NEW_TASK.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 视频文件指定MIME类型打开
				if(mimetype.equalsIgnoreCase("video/mp4")){
					intent.setDataAndType(uri, mimetype);
				}
				this.startActivity(intent);
	
			}
			// No current URL means the browser was opened straight onto the download and has no
			// page to show, so it closes.
			if(webView.getUrl() == null){
				closeBrowser();
			}
		}catch (Exception e) {
			Log.e("AdChinaError", e.toString());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back walks the page history first and closes the browser only when there is nothing to
		// go back to; either way the key is consumed. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(webView != null && webView.canGoBack()){
				webView.goBack();
			}else{
				closeBrowser();
			}
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
}
