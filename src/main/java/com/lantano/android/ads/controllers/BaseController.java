/*
 * Serves as the shared base for ad controllers: it requests an ad, parses the server's reply into
 * reusable string buffers, and acts on user clicks. The start method starts an AdRequestThread
 * along with the shared location and record threads, and stop signals the request thread and
 * closes the logger. The request thread's query string comes from buildRequestUrl or
 * buildRequestUrlForAd. parseResponse turns a gzip-compressed JSON reply into the buffers and
 * adType that subclasses read. Location requests to the server's lbs endpoint write longitude,
 * latitude and refresh time into GlobalVars. Messages posted with sendMessage reach the subclass's
 * handleMessage through a Handler built in the constructor.
 */
package com.lantano.android.ads.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lantano.android.ads.AdEngine;
import com.lantano.android.ads.AdLogger;
import com.lantano.android.ads.AdManager;
import com.lantano.android.ads.AdReceiveState;
import com.lantano.android.ads.AdRecord;
import com.lantano.android.ads.AdType;
import com.lantano.android.ads.Gender;
import com.lantano.android.ads.GlobalVars;
import com.lantano.android.ads.LbsLocation;
import com.lantano.android.ads.LogUtil;
import com.lantano.android.ads.RecordThread;
import com.lantano.android.ads.Utils;
import com.lantano.android.ads.views.AdBrowserView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseController implements Handler.Callback {
    
    
    
    
    /**
     * Runs only when the debug config file exists, and it turns on debug, log and log-display
     * modes before the file is read. Those modes stay on even if reading fails. Each line is read
     * as key:value, split at the first colon. The key must match exactly, while the value is
     * trimmed. For example, "testurl: abc " sets testUrl to "abc". A line without a colon is
     * skipped.
     */
    public static void loadDebugSettings()
    {
    	File file = new File(GlobalVars.debugConfigPath);
    	
    	if(file.exists())
    	{
    		
    		AdManager.setDebugMode(true);
    	    AdManager.setLogMode(true);
    	    AdManager.setmLogShow(true);
    		FileInputStream stream;
			try {
				
				stream = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(stream);
				
				// The buffer is sized from the file length in bytes, and a single read call fills
				// it.
				char[] buffer = new char[(int)file.length()];
				reader.read(buffer);
				reader.close();
				
				String text = new String(buffer).replace("\r", "");// \r\n截断
				String [] lines = text.split("\n");
				
				for(int i = 0; i < lines.length; ++i)
				{
					String s = lines[i];
					int pos = s.indexOf(':');
					if(pos < 0 || pos >=  s.length())
					{
						continue;
					}
					
					String key = s.substring(0, pos);
					String value = s.substring(pos+1);
					
					if(key.equals("testurl"))
					{
						GlobalVars.testUrl = value.trim();
					}
					else if(key.equals("bannerAdSpaceId"))
					{
						AdManager.setAdspaceId(value.trim());
					}
					else if(key.equals("videoPreAdSpaceId"))
					{
						AdManager.setVideoAdspaceId(value.trim());
					}
					else if(key.equals("fullScreenAdSpaceId"))
					{
						AdManager.setFullScreenAdspaceId(value.trim());
					}
				}
				
			} catch (FileNotFoundException  ex) {

			} catch (IOException ex) {

			}
    	}
    }
    
    /**
     * Marks the time-span entries that are being measured.
     */
    protected final String timeSpanTag = ".time_span."; // 计算时间段
    
    protected Context context;
    protected Handler handler;
    
    /**
     * Records whether the controller should currently receive ads. start resets it to EReceiveAd
     * when the controller is already running.
     */
    protected AdReceiveState receiveState = AdReceiveState.EReceiveAd;// 接收广告状态
    /**
     * Stays EAdNONE until parseResponse maps the reply's type string to a value.
     */
    protected AdType adType = AdType.EAdNONE;// 广告类型
    
    /**
     * The ad-field buffers are reused across responses. resetBuffers clears them and parseResponse
     * appends fresh values, so each parse starts from empty text.
     */
    protected StringBuffer version = new StringBuffer();
    protected StringBuffer type = new StringBuffer();
    protected StringBuffer imgWidth = new StringBuffer();
    protected StringBuffer imgHeight = new StringBuffer();
    protected StringBuffer clickUrl = new StringBuffer();
    protected StringBuffer reportBaseUrl = new StringBuffer();
    protected StringBuffer itemUrl = new StringBuffer();
    protected StringBuffer clickTrackUrl = new StringBuffer();
    protected StringBuffer fcParams = new StringBuffer();
    protected StringBuffer refreshTime = new StringBuffer();
    protected StringBuffer imageUrl = new StringBuffer();
    protected StringBuffer spaceAttr = new StringBuffer();
    protected StringBuffer spaceCode = new StringBuffer();
    protected StringBuffer spaceType = new StringBuffer();
    protected StringBuffer text = new StringBuffer();

    protected String extraInfo = "";
    protected StringBuffer btnType = new StringBuffer();
    protected StringBuffer btnX = new StringBuffer();
    protected StringBuffer btnY = new StringBuffer();
    protected StringBuffer btnWidth = new StringBuffer();
    protected StringBuffer btnHeight = new StringBuffer();
    protected StringBuffer btnClickUrl = new StringBuffer();
    protected StringBuffer btnDownUrl = new StringBuffer();
    protected StringBuffer btnSmsNumber = new StringBuffer();
    protected StringBuffer btnSmsBody = new StringBuffer();
    protected StringBuffer btnCall = new StringBuffer();
    
    protected StringBuffer fsUrl = new StringBuffer();
    protected StringBuffer fsClickUrl = new StringBuffer();
    protected StringBuffer fsImpUrl = new StringBuffer();
    protected StringBuffer fsClkUrl = new StringBuffer();
    
    protected StringBuffer videoUrl = new StringBuffer();
    protected StringBuffer startTime = new StringBuffer();
    protected StringBuffer endTime = new StringBuffer();
    protected StringBuffer countTime = new StringBuffer();
    protected StringBuffer trackRate = new StringBuffer();
    protected StringBuffer appPackage = new StringBuffer();
    
    /**
     * started and stopped are flipped together by start and stop. A second start while running
     * leaves all threads alone.
     */
    protected boolean started = false;
    protected boolean stopped = false;
    
    /**
     * Holds the values that go into the request URL. resetBuffers leaves these untouched, so they
     * carry over between responses.
     */
    protected StringBuffer deviceId = new StringBuffer();
    protected StringBuffer deviceIdType = new StringBuffer();
    protected StringBuffer phoneBrand = new StringBuffer();
    protected StringBuffer phoneModel = new StringBuffer();
    protected StringBuffer adSpaceId = new StringBuffer();
    
    /**
     * Both flags are cleared on every fresh start and on stop.
     */
    protected boolean adRequested = false;
    protected boolean adFailed = false;
    
    protected boolean transparent = true;
    
    /**
     * Raw LinkedLists of queued items, emptied by resetBuffers before each new response is parsed.
     */
    protected LinkedList pendingAds = new LinkedList();
    protected LinkedList pendingImages = new LinkedList();
    protected LinkedList pendingTexts = new LinkedList();
    
    protected AdRecord adRecord = null;

    /**
     * Set by requestLbsConfig when the server reports gps as 0. It chooses between the third-party
     * and local location paths in reportLocation.
     */
    protected boolean gpsEnabled = false;
    
    protected AdRequestThread requestThread;
    
    protected AdLogger logger;
    
    /**
     * Reported to the server as aw and ah. Both stay 0 until setAdWidth or setAdHeight is called.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    
    public BaseController(Context ctx){
    	

        context = ctx;
        adRecord = new AdRecord(ctx);
        // Handler(Callback) binds to the Looper of the thread running this constructor. Messages
        // from sendMessage are therefore handled on that thread by the subclass's handleMessage.
        handler = new Handler(this);
        // Stores the network code on AdManager, where both request-URL builders read it as the mnc
        // parameter.
        AdManager.mnc = Utils.getMnc(context);
        AdEngine.initAdEngine(ctx);
    }
    
    
    /**
     * 设置广告宽度
     * @param width
     */
    public final void setAdWidth(int width)
    {
    	adWidth = width;
    }
    
    /**
     * 设置广告高度
     * @param height
     */
    public final void setAdHeight(int height)
    {
    	adHeight = height;
    }
   
    
    public final void sendMessage(int what, Object msgObj){
        // Can be called from any thread, such as the request thread. The handler delivers the
        // message to handleMessage on the constructing thread's Looper.
        Message msg = new Message();
        msg.what = what;
        msg.obj = msgObj;
        
        handler.sendMessage(msg);
    }
    
    /**
     * Empty hook that subclasses override to take the view they are attached to.
     */
    public void onViewAttached(View view)
    {
        
    }
    
    /**
     * Empty hook that subclasses override to take the request thread.
     */
    public void onThreadAttached(AdRequestThread thread)
    {
        
    }
    
    /**
     * 设置接收广告状态
     */
    public final void setReceiveState(AdReceiveState state)
    {
        receiveState = state;
    }
    
    
    /**
     * Empty hook for subclasses to show log text.
     */
    public void onLogMessage(String msg){
        
    }

    public void onDebugMessage(String msg){
        
    }
    
    /**
     * 获取设备标识：优先IMEI，其次MAC地址
     */
    static void initDeviceId(BaseController controller)
    {
        // The device ID type code sent as the ut parameter is 2 for an IMEI and 0 for a MAC
        // address. When neither is available, deviceId is left empty and the type is still 0.
        String imei = Utils.getIMEI(controller.context);
        if (imei != null)
        {
            controller.deviceId.setLength(0);
            controller.deviceId.append(imei);
            controller.deviceIdType.setLength(0);
            controller.deviceIdType.append(2);
        }
        else
        {
            String macAddress = Utils.getMacAddress(controller.context);
            if (macAddress != null)
            {
                controller.deviceId.setLength(0);
                controller.deviceId.append(macAddress);
                controller.deviceIdType.setLength(0);
                controller.deviceIdType.append(0);
            }
            else
            {
                controller.deviceId.setLength(0);
                controller.deviceIdType.setLength(0);
                controller.deviceIdType.append(0);
            }
        }
    }
    
    static void reportLocation(BaseController controller, LbsLocation location)
    {
        // In third-party mode, a ThirdPartyLocationThread starts and the location JSON is also
        // posted right away. That post runs requestLbsJson, a blocking network call on the calling
        // thread.
        if (controller.gpsEnabled)
        {
            new ThirdPartyLocationThread(controller, location).start();
            String json = location.toJson();
            requestLbsJson(location.locationType, json);
        }
        else
        {
            new LocalLocationThread(controller, location).start();
        }
    }
    
    /**
     * 获取Lbs刷新时间及是否支持第三方服务
     */
    static void requestLbsConfig(BaseController controller)
    {
        // Asks the server with type 2 for the LBS refresh time and the third-party flag. If
        // requestLbs returns null, the method returns at once and the current settings are kept.
        JSONObject received = null;
        try {
            LogUtil.addLog("requestLbs type = 2");
            InputStream inputStream = requestLbs(2, "", "");
            if (inputStream == null)
            {
                return;
            }
            BufferedReader xmlReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer lbsJson = new StringBuffer();
            String s;
            // Lines are joined without separators. This is fine for JSON, where line breaks carry
            // no meaning.
            while((s = xmlReader.readLine()) != null) {
                lbsJson.append(s);
            }
            xmlReader.close();
            LogUtil.addLog(lbsJson.toString());
            received = new JSONObject(lbsJson.toString());
        } catch (Exception e) {
            LogUtil.addLog("getLbsRTJson异常，设置默认刷新时间");
            GlobalVars.refreshTime = 15;
            e.printStackTrace();
        }
        
        // When the first block leaves received null, this check throws and falls into the catch
        // below, so refreshTime ends up as 15.
        try {
            if (received.has("rt"))
            {
                LogUtil.addLog("getLbsRTJson rt = " + (GlobalVars.refreshTime = received.getInt("rt")));
            }
        } catch (Exception e) {
            LogUtil.addLog("getLbsRTJson异常，设置默认刷新时间");
            GlobalVars.refreshTime = 15;
            e.printStackTrace();
        }
        
        // A gps value of 0 enables third-party mode and any other number disables it. If the key
        // is missing or received is null, gpsEnabled keeps its current value.
        try {
            if (received.has("gps"))
            {
                if (received.getInt("gps") == 0)
                {
                    controller.gpsEnabled = true;
                }
                else
                {
                    controller.gpsEnabled = false;
                }
            }
            LogUtil.addLog(controller.gpsEnabled ? "是" : "不支持第三方服务");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static void sendLbsJson(String lct, String json)
    {
        requestLbsJson(lct, json);
    }
    
    /**
     * Sends a blocking POST and returns the response body stream only on HTTP 200. Any other
     * status or any exception gives null. Callers read the stream and close it.
     */
    private static InputStream requestLbs(int type, String json, String lct)
    {	
    	InputStream stream = null;

    	try
    	{
    	    URL url = null;
    	    // The endpoint depends on debug mode, which loadDebugSettings can turn on.
    	    if(AdManager.getDebugMode())
            {
    	        url = new URL("http://192.168.21.232:9200/lbs.htm");
            }
            else
            {
                url = new URL("http://adserver.example/lbs.htm");
            }
    		HttpURLConnection urlConnection =(HttpURLConnection) url.openConnection();
    		urlConnection.setDoOutput(true);
    		urlConnection.setDoInput(true);
    		urlConnection.setUseCaches(false);
    		urlConnection.setRequestMethod("POST");
    		
    		String formatData = "type=%s&json=%s&lct=%s";
    		// For example, type 2 with empty json and lct gives the body "type=2&json=&lct=".
    		// Values are inserted as given, without URL encoding.
    		String body = String.format(formatData, String.valueOf(type),json,lct);
    		
    		byte[] entity = body.getBytes("utf-8");
    		
    		// Connection: close asks the server not to keep the socket open after this single
    		// request.
    		urlConnection.setRequestProperty("Connection", "close");
    		urlConnection.setRequestProperty("Charset", "UTF-8");
    		
    		OutputStream outputStream = urlConnection.getOutputStream();
    		outputStream.write(entity);
    		outputStream.close();
    		
    		if(200 == urlConnection.getResponseCode())
    		{
    			stream = urlConnection.getInputStream();
    		}
    	}catch (Exception e) {

    	}
    	
    	
    	return stream;
    }
    
    /**
     * Returns null when the key is missing or is not an object, so callers must check before use.
     */
    private static JSONObject getJsonObject(JSONObject obj, String name){
        JSONObject subObj = null;
        
        try {
            subObj = obj.getJSONObject(name);
        } catch (JSONException e) {
            // ignore exceptions here
        }
        return subObj;
    }
    
	/**
	 * Returns "" for a null object, a missing key, or a value that cannot be read as a string.
	 * Callers can therefore append the result without checking.
	 */
	private static String getStringOrEmpty(JSONObject obj, String name){
		String str = "";
		
		try {
		    str = (obj != null ? obj.getString(name) : "");
        } catch (Exception e) {
            // ignore exceptions here
        }
        return str;
    }
	
	/**
	 * Reads the whole gzip stream into memory in 1 KB chunks, then returns a stream over the
	 * bytes. Input that is not gzip makes the GZIPInputStream constructor throw IOException.
	 */
	private static InputStream decompress(InputStream compressedStreaming) throws IOException
    {
        final GZIPInputStream gZIPInputStream = new GZIPInputStream(compressedStreaming); 
        byte[] buffer = new byte[1024];
        int offset = -1;
        ByteArrayOutputStream decompressedStreaming = new ByteArrayOutputStream();
        while ((offset = gZIPInputStream.read(buffer)) != -1) 
        {
            decompressedStreaming.write(buffer, 0, offset);
        }
        byte[] decompressed = decompressedStreaming.toByteArray();
        InputStream bci = new ByteArrayInputStream(decompressed);
        decompressedStreaming.flush();
        decompressedStreaming.close();
        gZIPInputStream.close();
        return new DataInputStream(bci);
    }
	
    /**
     * The reply must be gzip-compressed UTF-8 JSON. An empty body only logs its length, and every
     * field and adType keep their earlier values. A body that is not valid JSON throws
     * JSONException before resetBuffers runs, so the old values also survive.
     */
    protected final void parseResponse(InputStream inputStream) throws IOException, JSONException
    {
    	InputStream source = inputStream;
    	InputStream buffer = decompress(source);
        BufferedReader xmlReader = new BufferedReader(new InputStreamReader(buffer, "utf-8"));
        StringBuffer line = new StringBuffer();
        String s;

        while((s = xmlReader.readLine()) != null) {
            line.append(s);
        }
        
        if (line.length() == 0)
        {
            LogUtil.addLog("获得服务器返回模板长度为0");
        }
        else
        {
            LogUtil.addLog("获得服务器返回模板长度为" + line.length());
            
            JSONObject root = new JSONObject(line.toString());
            	
            	 // Clearing comes first because every field below is appended rather than set.
            	 resetBuffers();

                 type.append(getStringOrEmpty(root,"type"));
                 imgWidth.append(getStringOrEmpty(root,"imgw"));
                 imgHeight.append(getStringOrEmpty(root,"imgh"));
                 String imgt = getStringOrEmpty(root,"imgt");
                 // For the img, fs and html5 container types, the real media type comes from imgt.
                 // For example, type "img" with imgt "png" becomes "png" and maps to EAdPNG. Type
                 // "html5" yields EAdHTML5 only when imgt is also "html5". An empty imgt leaves
                 // type empty and gives EAdNONE.
                 if ((type.toString().compareToIgnoreCase("img") == 0) || (type.toString().compareToIgnoreCase("fs") == 0) || (type.toString().compareToIgnoreCase("html5") == 0)) {
                     type.setLength(0);
                     type.append(imgt);
                 }
                 clickUrl.append(getStringOrEmpty(root,"cu"));
                 reportBaseUrl.append(getStringOrEmpty(root,"rbu"));
                 itemUrl.append(getStringOrEmpty(root,"itu"));
                 clickTrackUrl.append(getStringOrEmpty(root,"ctu"));
                 fcParams.append(getStringOrEmpty(root,"fc"));
                 refreshTime.append(getStringOrEmpty(root,"rt"));
                 imageUrl.append(getStringOrEmpty(root,"imgu"));

                 JSONObject btnElement = getJsonObject(root,"btn");

                 // The button fields are filled only when a btn object is present, so after the
                 // reset they stay empty otherwise.
                 if (btnElement != null) {
                     btnType.append(getStringOrEmpty(btnElement,"type"));
                     btnX.append(getStringOrEmpty(btnElement,"x"));
                     btnY.append(getStringOrEmpty(btnElement,"y"));
                     btnWidth.append(getStringOrEmpty(btnElement,"w"));
                     btnHeight.append(getStringOrEmpty(btnElement,"h"));
                     btnClickUrl.append(getStringOrEmpty(btnElement,"curl"));
                     btnDownUrl.append(getStringOrEmpty(btnElement,"down"));
                     btnSmsNumber.append(getStringOrEmpty(btnElement,"smsn"));
                     btnSmsBody.append(getStringOrEmpty(btnElement,"smsc"));
                     btnCall.append(getStringOrEmpty(btnElement,"call"));
                 }
                 
                 videoUrl.append(getStringOrEmpty(root,"vdu"));
                 startTime.append(getStringOrEmpty(root,"st"));
                 endTime.append(getStringOrEmpty(root,"et"));
                 countTime.append(getStringOrEmpty(root,"ct"));
                 trackRate.append(getStringOrEmpty(root,"tsr"));

                 LogUtil.addLog("img = " + imageUrl.toString());
                 LogUtil.addLog("img wh = " + imgWidth.toString() + "X" + imgHeight.toString());
                 // Logs the parsed values in an XML-shaped layout. logger must already be set,
                 // because it is called directly here.
                 logger.debug("Xml from Adserver:");
                 logger.debug("<?xml version=\"1.0\"?>");
                 logger.debug(Utils.concatString("<ac ver=\"", version, "\">"));
                 
                 logger.debug(Utils.concatString("    <type>", type.toString(), "</type>"));
                 logger.debug(Utils.concatString("    <cu>", clickUrl.toString(), "</cu>"));
                 logger.debug(Utils.concatString("    <rbu>", reportBaseUrl.toString(), "</rbu>"));
                 logger.debug(Utils.concatString("    <itu>", itemUrl.toString(), "</itu>"));
                 logger.debug(Utils.concatString("    <ctu>", clickTrackUrl.toString(), "</ctu>"));
                 logger.debug(Utils.concatString("    <fc>", fcParams.toString(), "</fc>"));
                 logger.debug(Utils.concatString("    <rt>", refreshTime.toString(), "</rt>"));
                 logger.debug(Utils.concatString("    <sa>", spaceAttr.toString(), "</sa>"));
                 logger.debug(Utils.concatString("    <sc>", spaceCode.toString(), "</sc>"));
                 logger.debug(Utils.concatString("    <sptype>", spaceType.toString(), "</sptype>"));
                 logger.debug(Utils.concatString("    <txt>", text.toString(), "</txt>"));
                 
                 logger.debug(Utils.concatString("    <img type=\"", type.toString(), "\">", imageUrl.toString(), "</img>"));
                 logger.debug("    <video type=\"\"></video>");
                 logger.debug(Utils.concatString("    <btn type=\"", btnType + "\" x=\"", btnX, "\" y=\"", btnY, "\" w=\"", btnWidth, "\" h=\"", btnHeight, "\">"));
                 logger.debug(Utils.concatString("    <curl>", btnClickUrl.toString(), "</curl>"));
                 logger.debug(Utils.concatString("    <down>", btnDownUrl.toString(), "</down>"));
                 logger.debug(Utils.concatString("    <sms>", btnSmsNumber.toString(), ":" + btnSmsBody.toString(), "</sms>"));
                 logger.debug(Utils.concatString("    <call>", btnCall.toString(), "</call>"));                          
                 logger.debug("    </btn>");

                 logger.debug("    <fsad>");
                 logger.debug(Utils.concatString("    <fsurl>", fsUrl.toString(), "</fsurl>"));
                 logger.debug(Utils.concatString("    <fscurl>", fsClickUrl.toString(), "</fscurl>"));
                 logger.debug(Utils.concatString("    <fsimp>", fsImpUrl.toString(), "</fsimp>"));
                 logger.debug(Utils.concatString("    <fsclk>", fsClkUrl.toString(), "</fsclk>"));                          
                 logger.debug("    </fsad>");
                 
                 logger.debug("</ac>");

                 // The comparison ignores case, so "PNG" and "png" both map to EAdPNG. Any
                 // unlisted type gives EAdNONE.
                 if (type.toString().compareToIgnoreCase("txt") == 0)
                     adType = AdType.EAdTXT;
                 else if (type.toString().compareToIgnoreCase("jpg") == 0)
                     adType = AdType.EAdJPG;
                 else if (type.toString().compareToIgnoreCase("png") == 0)
                     adType = AdType.EAdPNG;
                 else if (type.toString().compareToIgnoreCase("gif") == 0)
                     adType = AdType.EAdGIF;
                 else if (type.toString().compareToIgnoreCase("html5") == 0)
                     adType = AdType.EAdHTML5;
                 else if (type.toString().compareToIgnoreCase("ihtml5") == 0)
                     adType = AdType.EAdIHTML5;
                 else
                     adType = AdType.EAdNONE;

            }
    }
    
    /**
     * 打开浏览器
     * @param url
     */
    public final void openBrowser(String url, String cookies)
    {
        // url must not be null because length is called on it. An empty url or a null context does
        // nothing.
        if (url.length() > 0 && context != null)
        {       
            Uri uri = Uri.parse(url);

            Intent intent = new Intent();

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("browserurl", uri.toString());
            // The download-tracking URL is reportBaseUrl with "12,0,0,0" and the ma parameters
            // added. For example, a base of "r?e=" gives "r?e=12,0,0,0&ma=...".
            intent.putExtra("downloadtrack", Utils.concatString(reportBaseUrl.toString(), "12", ",0,0,0",getMaParams()));
            intent.putExtra("cookieString", cookies);
            
            intent.setClass(context, AdBrowserView.class);
            context.startActivity(intent);
        }
    }
    
    /**
     * 打开浏览器
     * @param url
     */
    public final void openBrowser(String url, String cookies, AdViewController adview)
    {
        if (url.length() > 0 && context != null)
        {       
            Uri uri = Uri.parse(url);

            // Notifies the banner controller before the browser starts. It also passes the
            // banner's transparency and marks the page as a banner.
            AdViewController.onBrowserOpened(adview);
            Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("browserurl", uri.toString());
            intent.putExtra("istransparent", adview.transparent);
            intent.putExtra("isbanner", true);
            intent.putExtra("downloadtrack", Utils.concatString(reportBaseUrl.toString(), "12", ",0,0,0",getMaParams()));
            intent.putExtra("cookieString", cookies);
            
            intent.setClass(context, AdBrowserView.class);
            context.startActivity(intent);
        }
    }
    
    /**
     * 发送短信
     * 
     * @param num 目标接收者
     * @param body 短信内容
     */
    public final void sendSms(String num, String body)
    {
        try
        {
            // ACTION_SENDTO with an smsto URI only opens a prefilled message composer and does not
            // send the message. Any failure, such as a missing handler app, is caught and logged.
            String uriSms = "smsto:" + num;
            
            Uri uri = Uri.parse(uriSms);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            smsIntent.putExtra("sms_body", body);
            context.startActivity(smsIntent);
            
        }
        catch (Exception e)
        {
            Log.e("AdSdkError", Utils.concatString("Failed to sendSms, err = ", e));
        }
    }
    
    /**
     * 拨打电话
     * 
     * @param num 电话号码
     */
    public final void makeCall(String num)
    {
        try
        {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // Failures are caught and logged.
            Uri uri = Uri.parse("tel:" + num);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
            
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
        }
        catch (Exception e)
        {
            Log.e("AdSdkError", Utils.concatString("Failed to makeCall, err = ", e));
        }
    }
    

    /**
     * Empty visibility hooks that subclasses override.
     */
    public void onShow()
    {
        
    }
    
    public void onHide()
    {
        
    }
    
    /**
     * 子类实现
     */
    protected void onStopped()
    {
        
    }
    
    public final AdLogger getLogger()
    {
        return logger;
    }

    /**
     * Fields not listed here, such as deviceId, adSpaceId, appPackage, spaceAttr and spaceCode,
     * keep their values across parses. transparent goes back to true for each new ad.
     */
    protected void resetBuffers() {

        version.setLength(0);
        type.setLength(0);
        imgWidth.setLength(0);
        imgHeight.setLength(0);
        imageUrl.setLength(0);
        clickUrl.setLength(0);
        reportBaseUrl.setLength(0);
        itemUrl.setLength(0);
        clickTrackUrl.setLength(0);
        fcParams.setLength(0);
        refreshTime.setLength(0);
        text.setLength(0);
        spaceType.setLength(0);
        pendingAds.clear();
        pendingImages.clear();
        pendingTexts.clear();
        
        btnType.setLength(0);
        btnX.setLength(0);
        btnY.setLength(0);
        btnWidth.setLength(0);
        btnHeight.setLength(0);
        btnClickUrl.setLength(0);
        btnDownUrl.setLength(0);
        btnSmsNumber.setLength(0);
        btnSmsBody.setLength(0);
        btnCall.setLength(0);
        
        fsUrl.setLength(0);
        fsClickUrl.setLength(0);
        fsImpUrl.setLength(0);
        fsClkUrl.setLength(0);
        
        videoUrl.setLength(0);
        startTime.setLength(0);
        endTime.setLength(0);
        countTime.setLength(0);
        trackRate.setLength(0);
        
        transparent = true;
    }
    
    /**
     * Subclasses override this to supply the fc request parameter. The base value is the empty
     * string.
     */
    protected String getFcParam(){
        return "";
    }
    
    
    /**
     * Returns the file contents, or null if any step fails. The buffer is sized from the length of
     * the named file in bytes, and a single read fills it. Both streams are closed in finally
     * whether the read succeeds or not.
     */
    protected final String readFcFile(String fileName)
    {
        FileInputStream fis = null;
        InputStreamReader in = null;
        
        try {

            // 读取配置文件获取FC参数
            int sz = (int)context.getFileStreamPath(fileName).length();
            
            char[] cbuf = new char[sz];

            fis = context.openFileInput("adchinaFC.fc");
            in = new InputStreamReader(fis);
            in.read(cbuf);
            return new String(cbuf);
        } catch (Exception e) {
            
            logger.info(Utils.concatString("Exceptions in getFcParams 1, err = ", e.toString()));

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                logger.info(Utils.concatString("Exceptions in getFcParams 2, err = ", e.toString()));
            }
        }

        return null;
    }
    
    
    /**
     * Reloads the ID from AdManager so each request URL uses the current global ad space ID.
     */
    protected void resetAdSpaceId()
    {
        adSpaceId.setLength(0);
        adSpaceId.append(AdManager.getAdspaceId());
    }
    
    
    /**
     * Builds eight comma-separated fields, each URL-encoded, and then encodes the whole string
     * again behind "&ma=". So the commas reach the server as %2C. Gender is 2 for female and 1 for
     * anything else. On any exception the method logs and returns "", and the URL then carries no
     * ma parameter.
     */
    protected final String getMaParams(){
    	
    	String maParams = "";
    	
    	try{
    		String encode = "utf-8";
    		String version = Utils.concatString("Android ", android.os.Build.VERSION.RELEASE);
        	maParams = String.format("%s,%s,%s,%s,%s,%s,%s,%s",
        		URLEncoder.encode("2.6.5", encode),
        		URLEncoder.encode(version, encode),
        		URLEncoder.encode(phoneModel.toString(), encode),
        		URLEncoder.encode(phoneBrand.toString(), encode),
        		URLEncoder.encode(AdManager.getResolution(), encode),
        		AdManager.getGender()==Gender.EFemale ? "2" : "1",
        		URLEncoder.encode(AdManager.getPostalCode(), encode),
        		URLEncoder.encode(AdManager.getBirthday(), encode)
        	);
        	maParams = Utils.concatString("&ma=", URLEncoder.encode(maParams, encode));
    	}catch (Exception ex) {
    		String msg = Utils.concatString("Failed to getMaParams, err = ", ex.toString());
    		logger.info(msg);
    		Log.e("AdSdkError", msg);
		}
    	return maParams;
    }
    
    
    /**
     * Builds the ad query string, which ends with the ma parameters. An fc value containing a
     * space is dropped to "". adSpaceId is refreshed from AdManager before formatting. cb gets a
     * new random number on each call. Most values are URL-encoded, but adSpaceId and fc are
     * inserted as they are.
     */
    protected final String buildRequestUrl() throws UnsupportedEncodingException
    {
        String fc = getFcParam();
        
        if (fc != null && -1 != fc.indexOf(" "))// 对非法字符处理
        {
            fc = "";
        }
        logger.info(Utils.concatString("FC:", fc));
        
        resetAdSpaceId();
        
    	// lon and lat come from GlobalVars, which requestLbsJson updates. Both are 0 until the
    	// server returns a location.
    	return Utils.concatString(String.format("pv=1&sp=%s,0,0,0,0,1,1,10&ec=utf-8&cb=%d&fc=%s&ts=1262152690.23&stt=4&mpid=100&ut=%s&muid=%s&g=4&an=%s&ct=%s&bn=%s&pad=0&lon=%s&lat=%s&aw=%s&ah=%s&net=%s&mnc=%s&aaid=%s&tl=json&at=2", adSpaceId, Integer.valueOf(Utils.GetRandomNumber()), fc,
                URLEncoder.encode(deviceIdType.toString(),"utf-8"), URLEncoder.encode(deviceId.toString(),"utf-8"),
                URLEncoder.encode(AdManager.getAppName().toString(),"utf-8"), URLEncoder.encode(AdManager.getContentTargeting().toString(),"utf-8"),
                URLEncoder.encode(Build.BRAND,"utf-8"),URLEncoder.encode(String.valueOf(GlobalVars.longitude).toString(),"utf-8"), URLEncoder.encode(String.valueOf(GlobalVars.latitude).toString(),"utf-8"),
                URLEncoder.encode(String.valueOf(adWidth).toString(),"utf-8"),URLEncoder.encode(String.valueOf(adHeight).toString(),"utf-8"),
                URLEncoder.encode(Utils.getActiveNetworkType(context),"utf-8"),URLEncoder.encode(AdManager.mnc,"utf-8"),
                URLEncoder.encode(String.valueOf(appPackage),"utf-8")), getMaParams());
    }
    
    /**
     * 构造广告请求
     * @throws UnsupportedEncodingException
     */
    protected final String buildRequestUrlForAd() throws UnsupportedEncodingException
    {
    	// Builds exactly the same query string as buildRequestUrl, through the same steps.
    	String fc = getFcParam();
        
        if (fc != null && -1 != fc.indexOf(" "))// 对非法字符处理
        {
            fc = "";
        }
        
        logger.info(Utils.concatString("FC:", fc));
        
        resetAdSpaceId();
        
        // appPackage is filled by start. Before that, this part of the string is empty.
        return Utils.concatString(String.format("pv=1&sp=%s,0,0,0,0,1,1,10&ec=utf-8&cb=%d&fc=%s&ts=1262152690.23&stt=4&mpid=100&ut=%s&muid=%s&g=4&an=%s&ct=%s&bn=%s&pad=0&lon=%s&lat=%s&aw=%s&ah=%s&net=%s&mnc=%s&aaid=%s&tl=json&at=2", adSpaceId, Integer.valueOf(Utils.GetRandomNumber()), fc, 
                URLEncoder.encode(deviceIdType.toString(),"utf-8"), URLEncoder.encode(deviceId.toString(),"utf-8"),
                URLEncoder.encode(AdManager.getAppName().toString(),"utf-8"), URLEncoder.encode(AdManager.getContentTargeting().toString(),"utf-8"),
                URLEncoder.encode(Build.BRAND,"utf-8"),URLEncoder.encode(String.valueOf(GlobalVars.longitude).toString(),"utf-8"), URLEncoder.encode(String.valueOf(GlobalVars.latitude).toString(),"utf-8"),
                URLEncoder.encode(String.valueOf(adWidth).toString(),"utf-8"),URLEncoder.encode(String.valueOf(adHeight).toString(),"utf-8"),
                URLEncoder.encode(Utils.getActiveNetworkType(context),"utf-8"),URLEncoder.encode(AdManager.mnc,"utf-8"),
                URLEncoder.encode(String.valueOf(appPackage),"utf-8")), getMaParams());
    }
    
    /**
     * 请求Lbs经纬度
     */
    
    private static void requestLbsJson(String lct,String json)
    {
    	// Posts a location with type 1 and blocks the calling thread. An et value of 0 copies lon
    	// and lat into GlobalVars when present. An et of 1 only logs, and any other et value is
    	// ignored. A null stream, meaning a failed or non-200 request, leaves the globals
    	// unchanged.
    	try {
    		LogUtil.addLog("requestLbs type = 1");
    		InputStream inputStream = requestLbs(1,json,lct);
    		
    		if(inputStream != null)
    		{
    		    BufferedReader xmlReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer lbsJson = new StringBuffer();
                String s;
                while((s = xmlReader.readLine()) != null) {
                	lbsJson.append(s);
                }
                xmlReader.close();
                LogUtil.addLog(lbsJson.toString());
                JSONObject received = new JSONObject(lbsJson.toString());
                if(received.has("et"))
                {
                    int errorNo = received.getInt("et");
                    if(errorNo == 1)
                    {
                    	LogUtil.addLog("Lbs getLbsJson 异常");
                    }
                    else if(errorNo == 0)
                    {
                        if(received.has("lon"))
                        {
                        	GlobalVars.longitude =  received.getDouble("lon");
                        }
                        if(received.has("lat"))
                        {
                        	GlobalVars.latitude =  received.getDouble("lat");
                        }
                    }
                }
                else
                {
                	LogUtil.addLog("can't get lbsJson content from server");
                }
    		}
    	
		} catch (IOException e) {
			LogUtil.addLog("Lbs getLbsJson 异常");
			e.printStackTrace();
		} catch (JSONException e) {
			LogUtil.addLog("Lbs getLbsJson 异常");
			e.printStackTrace();
		}
    }
    
    
    /**
     * 启动客户端
     */
    public final void start()
    {
        
    	LogUtil.addLog(this.getClass().getSimpleName() + " start");
    	
    	long time = System.currentTimeMillis();
    	
    	Log.v("time","begin start time = " + time);
        
        // A second call while running only resets the receive state, and starts no new threads.
        if (started)
        {
            setReceiveState(AdReceiveState.EReceiveAd);
            return;
        }
        
        stopped = false;
        
        adRequested = false;
        adFailed = false;
        
        try {
        	
        	// The package name is sent as the aaid request parameter. If lookup fails, appPackage
        	// keeps its previous content.
        	PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        	appPackage.setLength(0);
        	appPackage.append(pi.packageName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // Each fresh start creates a new request thread, which calls back into this controller.
        requestThread = new AdRequestThread(this);
        
        requestThread.start();
        
        started = true;
        
        if(AdManager.isEnableLbs())
        {
        	if(Utils.checkedPermission(context,"android.permission.ACCESS_FINE_LOCATION"))
    		{
    			// Only one LBS thread is kept, in GlobalVars and shared by all controllers. A new
    			// one starts only when none exists or the last one has stopped. Location
    			// permission must be granted.
    			if(GlobalVars.lbsThread == null || !GlobalVars.lbsThreadRunning)
    			{
    				GlobalVars.lbsThread = new LbsThread(this);
    				GlobalVars.lbsThread.start();
    			}
    		}
        }
        
        // The record thread is likewise shared and started only when none is running.
        if(GlobalVars.recordThread == null || !GlobalVars.recordThreadRunning)
		{
        	GlobalVars.recordThread = new RecordThread(context, adRecord);
        	GlobalVars.recordThread.start();
		}
        
        long finishTime = System.currentTimeMillis();
    	
    	Log.v("time","begin end time = " + finishTime);
    	Log.v("time","betwen time = " + (finishTime - time));
    }
    
    /**
     * 停止客户端
     */
    public final void stop()
    {
        LogUtil.addLog(this.getClass().getSimpleName() + " stop");
        
        stopped = true;
        started = false;
        
        adRequested = false;
        adFailed = false;
        
        try {
        	
        	if(requestThread != null && requestThread.isAlive())
        	{
        		// Only sets the thread's stop flag and drops the reference. The thread may still
        		// be running when this returns. The logger is flushed and closed here, and any
        		// exception is swallowed.
        		requestThread.stopRequested = true;
        		requestThread = null;
        	}
        	if (logger != null) {
	               logger.flush();
	               logger.close();
	        }
		} catch (Exception e) {

		}

        // Subclass cleanup runs last, after the request thread is flagged and the logger is
        // closed.
        onStopped();
    }

    /**
     * Also closes the logger when the controller is garbage-collected, for cases where stop was
     * never called.
     */
    @Override
    protected void finalize()
    {
        if (logger != null) {
            logger.flush();
            logger.close();
        }
    }
    
    /**
     * Returns the live buffer rather than a copy. Callers see it cleared and refilled on each
     * parseResponse.
     */
    public final StringBuffer getImgWidth()
    {
    	return imgWidth;
    }
    
    public final StringBuffer getImgHeight()
    {
    	return imgHeight;
    }
    
}
