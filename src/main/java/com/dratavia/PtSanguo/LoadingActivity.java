/*
 * Shows the game's loading screen, checks an update server for a newer version and applies it
 * before opening the main game screen. onCreate builds a layout scaled from 1920x1080 reference
 * pixels, reads the stored version, then starts a background thread that fetches version JSON and
 * posts 301 to MHandler, whose handleMessage calls checkVersionResult. The server's code picks the
 * path: zero starts the game, a negative code downloads and installs a full APK, and a positive
 * code downloads a zip that is unpacked into Reg.storPath. LoadingUtil reports through
 * UpgradeCallback or DownloadCallback, which post progress to MHandler and errors to MainHandler
 * for retry dialogs.
 */
package com.dratavia.PtSanguo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.proxysdk.ProxySdk;
import com.dratavia.PTDeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏加载界面类
 */
public class LoadingActivity extends Activity{

    /**
     * Turns error codes into retry dialogs; since onCreate builds it, its messages run on the UI
     * thread even when sent from download or network threads.
     */
    private MainHandler mMainHandler;
	private static String TAG = "xxx";
	/**
	 * Static copy of the version in use; setVersionInfo shows it and getLocalVersion returns it.
	 * It holds a placeholder until getLocalVersionMessage sets it.
	 */
	private static String VersionName="version";
	/**
	 * Starts as the literal "channel" so getChannelForJNI can tell it was never loaded; onCreate
	 * replaces it with the manifest meta-data value, which may be null.
	 */
	private static String channel = "channel";
	/**
	 * Static so the static setVersionInfo can reach it; it is null until initView runs.
	 */
	private static TextView versionTextView;
	private TextView channelTextView;
	private TextView dataTextView;
	private TextView totalTextView;
	private static String tag = "xxx";
	/**
	 * Name of the preferences file holding the applied version and the pending zip's name and
	 * version; clearSharedPreferences deletes the XML file of this name.
	 */
	private String versionFile = "versionfile";
	private String currVersion = "1.1";
	/**
	 * This and tempFileName record the last zip download started, reloaded from preferences so
	 * littleUpgrade can tell when the same file is requested again.
	 */
	private String tempFileVersion = "0.0";
	private String tempFileName = "tempfile";
	private String manifestVersion;
	private String targetVersion;
	/**
	 * Base query string; getVersionMessage appends channel, version and a time parameter.
	 */
	private String versionHttp = "http://update.example/update/?";
	private SharedPreferences sharedPreferences;
	/**
	 * Shared scale factor; onCreate sets radx and rady to the same value so layouts keep their
	 * reference proportions.
	 */
	public static double radx;
	public static double rady;  
	RelativeLayout mRelativeLayout;
	/**
	 * Holds the animation's left margin in pixels, not a time.
	 */
	private int mTime = 0;
    private ImageView mAnimationView;
    private AnimationDrawable mAnimation;
    private Handler handler;//用于接收服务器过来的版本信息
    private String upgrade;
	private String md5;
	/**
	 * Upgrade kind from the server reply: 0 none, below 0 full APK, above 0 zip. It stays at its
	 * previous value, initially 0, when the reply lacks the key.
	 */
	private int code;
	/**
	 * Kept so a SPACE_NOT_ENOUGH retry can unzip the same file again without downloading it.
	 */
	private String finishedResourcePath;
	/**
	 * Every text view's size is mFontSize times mScaleDensity, e.g. 10 * 1.6 = 16.
	 */
	public static float mFontSize=10;	
	public static float mScaleDensity = 1;
	private MyProgressBar myProgressBar;
	private Context mContext;
    private SildeShowWidget mViewFlipper;
    private ArrayList<ImageData> imageSource;
    private int imageCount = 4;
    private int mX,mY;
    private int moveFlag=0;
    private int index=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   	
    	// Stores this activity in a static field of PTDeviceUtils before any other setup.
    	PTDeviceUtils.mActivity = this;
    	channel = getChannel();//读取manifest文件中的channel
    	manifestVersion = getVersionName();
    	
    	// The manifest version is also the default currVersion when preferences hold no stored
    	// version.
    	currVersion = manifestVersion;
    	
    	mContext = this;
    	// Static context used by getChannelForJNI, which has no instance to call through.
    	staticContext = this;
    	// Zip files and unpacked resources go to ptupgrade and APKs to ptapk, both in the app's
    	// data directory beside its files directory.
    	Reg.storPath = this.getFilesDir().getParentFile().toString()+"/ptupgrade/";
    	Reg.storApkPath = this.getFilesDir().getParentFile().toString()+"/ptapk/";
    	Log.i(tag,"Reg.storPath :"+Reg.storPath);
    	// Must come before setContentView at the end of setup; Android throws if a window feature
    	// is requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metric = new DisplayMetrics();     
        LoadingActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metric); 
        mX = metric.widthPixels;
        mY = metric.heightPixels;
        // Both factors become the smaller ratio, e.g. 1280x720 gives 0.6667 for both, while
        // 1920x1200 gives 1.0 and 1.111, so both become 1.0.
        radx = mX / 1920.0;  
        rady = mY / 1080.0;  
        radx = radx > rady?rady:radx;
        rady = radx;
        Log.i("size ", "radx"+" ------->"+radx);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Later rules override earlier ones: scaledDensity 1.5 gives 2/1.5+0.3 = 1.633, any screen
        // smaller than the reference forces 0.9, and that case with scaledDensity 1 forces 1.6.
        if (metrics.scaledDensity!=2) {
        	mScaleDensity = (float) (2/metrics.scaledDensity+0.3);
		}
        if (radx < 1) {
        	mScaleDensity = 0.9f;
		}
        if (radx < 1 && metrics.scaledDensity ==1) {
        	mScaleDensity = 1.6f;
		}  
        // initView must run first because it creates mRelativeLayout, which initCardView adds the
        // slide show to.
        initView();
        initCardView();
        setContentView(mRelativeLayout);
        // Both handlers exist before the version request starts, because its background thread
        // posts to one of them.
        handler = new MHandler();
        mMainHandler = new MainHandler();

        // The stored version is read before the request because the request URL sends currVersion.
        getLocalVersionMessage();
        requestVersionMessage();
    }
    
    private void prepareData() {
        // Ten entries, each pairing a picture and a name drawable with a text and a title string,
        // passed in this order to the slide show.
        imageSource = new ArrayList<ImageData>();
        ImageData datum = new ImageData(R.drawable.sunce, R.drawable.suncename, R.string.sunceinfo,R.string.sunceinfoname);
        ImageData datum1 = new ImageData(R.drawable.xiaoqiao, R.drawable.xiaoqiaoname, R.string.xiaoqiao,R.string.xiaoqiaoname);
        ImageData datum2 = new ImageData(R.drawable.wenchou, R.drawable.wenchouname, R.string.wenchouinfo,R.string.wenchouinfoname);
        ImageData datum3 = new ImageData(R.drawable.caocao, R.drawable.caocaoname, R.string.caocaoinfo,R.string.caocaoinfoname);
        ImageData datum4 = new ImageData(R.drawable.yanliang, R.drawable.yanliangname, R.string.yanlianginfo,R.string.yanlianginfoname);
        ImageData datum5 = new ImageData(R.drawable.lvbu, R.drawable.lvbuname, R.string.lvbuinfo,R.string.lvbuinfoname);
        ImageData datum6 = new ImageData(R.drawable.daqiao, R.drawable.daqiaoname, R.string.daqiao,R.string.daqiaoname);
        ImageData datum7 = new ImageData(R.drawable.liubei, R.drawable.liubeiname, R.string.liubei,R.string.liubeiname);
        ImageData datum8 = new ImageData(R.drawable.sunquan, R.drawable.sunquanname, R.string.sunquan,R.string.sunquanname);
        ImageData datum9 = new ImageData(R.drawable.yuanshu, R.drawable.yuanshuname, R.string.yuanshu,R.string.yuanshuname);
        imageSource.add(datum);
        imageSource.add(datum1);
        imageSource.add(datum2);
        imageSource.add(datum3);
        imageSource.add(datum4);
        imageSource.add(datum5);
        imageSource.add(datum6);
        imageSource.add(datum7);
        imageSource.add(datum8);
        imageSource.add(datum9);
    }
    public void initCardView() {
        prepareData();
        // 1550x800 reference pixels scaled, e.g. about 1033x533 at radx 0.6667, anchored
        // bottom-centre with 180 scaled pixels below it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (1550.0*radx), (int) (800*rady));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        layoutParams.setMargins(0, 0, 0, (int) (180*rady));
        mViewFlipper = new SildeShowWidget(this, imageSource);
        mViewFlipper.setLayoutParams(layoutParams);
        mRelativeLayout.addView(mViewFlipper);
        // Replaces the initial 4 with the real count, 10.
        imageCount = imageSource.size();
        mViewFlipper.startSildeShow();
    }
    //删除本地保存的版本信息文件，防止出现版本信息错乱
    private void clearSharedPreferences(){
    	Log.i(TAG,"getFilesDir:" + getFilesDir().toString());
    	// Builds the path of the versionFile preferences XML inside the package's shared_prefs
    	// directory.
    	File f = new File("/data/data/"+this.getPackageName()+"/shared_prefs",versionFile+".xml");
    	//删除版本信息文件
    	if(f.exists()){
    		Log.i(tag,"clear SharedPreferences");
        	f.delete();
        	// SharedPreferences keeps values cached in memory, so deleting the file alone would
        	// leave old values readable; clear().commit() empties that cache as well.
        	sharedPreferences.edit().clear().commit();
    	}
    	//删除升级包文件，保证升级包无垃圾文件占用存储空间
    	LoadingUtil.deleteAllFilesOfDir(Reg.storPath);
    	
    }
    //设置动画的位置
    private void setAnimationPosition(int step){
        // The left margin grows 7.7 reference pixels per percent, e.g. step 0 gives 480 and step
        // 50 gives 480+385 = 865 before scaling.
        mTime = (int) ((480.0+step*7.7)*radx);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                (int) (140.0*radx),
                (int) (70.0*rady));
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        mLayoutParams.setMargins(mTime,0,0,(int) (mY*0.11));
        Log.i("animation ", "rady :"+(mTime-radx*480.0)+"    step:"+step);
    	// A view can have only one parent and addView throws if it already has one, so the view is
    	// removed before being added with the new parameters.
    	if(mAnimationView.isShown()){
            mRelativeLayout.removeView(mAnimationView);
        }
        if (!mAnimationView.isShown()) {
        	mRelativeLayout.removeView(mAnimationView);
		}
        mRelativeLayout.addView(mAnimationView,mLayoutParams);
    }
    
    //初始化方法
    private void initView(){
         mRelativeLayout = new RelativeLayout(this);
         mRelativeLayout.setBackgroundResource(R.drawable.binglin_bg);
         //添加分割线
         TextView tx = new TextView(mContext);
         tx.setBackgroundResource(R.drawable.loadingbg);
         RelativeLayout.LayoutParams mRelativelayoutParams1 = new RelativeLayout.LayoutParams(
                 (int) (mX*0.534895),(int) (mY*0.048666));
         mRelativelayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
         mRelativelayoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
         mRelativelayoutParams1.setMargins(0,0,0,(int) (mY*0.06607407));
        //添加动画
        mRelativeLayout.addView(tx,mRelativelayoutParams1);
        mAnimationView = new ImageView(mContext);
        mAnimationView.setBackgroundResource(R.anim.loading);
        // The animation starts here, and setAnimationPosition(0) then places it at the start of
        // the bar; both need mAnimationView and mRelativeLayout created first.
        mAnimation = (AnimationDrawable) mAnimationView.getBackground();
	    mAnimation.start();
	    setAnimationPosition(0);
        //添加进度条
	    myProgressBar = new MyProgressBar(mContext,null,R.style.ProgressBar_Mini);
	    myProgressBar.setIndeterminate(false);
	    myProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_mini));
	    RelativeLayout.LayoutParams mRelativelayoutParams = new RelativeLayout.LayoutParams(
                (int) (mX*0.4166666), (int) (mY*0.0100011));
	    mRelativelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mRelativelayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mRelativelayoutParams.setMargins(0,0,0,(int) (mY*0.0858855));
	    
        mRelativeLayout.addView(myProgressBar,mRelativelayoutParams);
        
        versionTextView = new TextView(mContext);
        versionTextView.setText("正在检测版本,请稍后 ...");
        TextPaint tp = versionTextView.getPaint();   
        tp.setFakeBoldText(true);   
        versionTextView.setGravity(Gravity.CENTER);
        versionTextView.setTextSize(mFontSize*mScaleDensity);
        versionTextView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams mRelativelayoutParams2 = new RelativeLayout.LayoutParams(
                (int) (540.0*radx), (int) (40*rady));
        mRelativelayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mRelativelayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mRelativelayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        // Version text starts at 570 scaled pixels; the size text at 990 is right-aligned and the
        // total at 1110 follows it, so they read as one line such as "12.3M   / 50.0M".
        mRelativelayoutParams2.setMargins((int) (570*radx),0,0,(int) (40*rady));
        mRelativeLayout.addView(versionTextView,mRelativelayoutParams2);
        
        dataTextView = new TextView(mContext);
        dataTextView.setText("");
        TextPaint tp4 = dataTextView.getPaint();   
        tp4.setFakeBoldText(true);   
        dataTextView.setTextSize(mFontSize*mScaleDensity);
        dataTextView.setTextColor(Color.WHITE);
        dataTextView.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams mRelativelayoutParams3 = new RelativeLayout.LayoutParams(
                (int) (130.0*radx), (int) (40*rady));
        mRelativelayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mRelativelayoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mRelativelayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        mRelativelayoutParams3.setMargins((int) (990*radx),0,0,(int) (40*rady));
        mRelativeLayout.addView(dataTextView,mRelativelayoutParams3);
        
        totalTextView = new TextView(mContext);
        totalTextView.setText("");
        TextPaint tp5 = totalTextView.getPaint();   
        tp5.setFakeBoldText(true);   
        totalTextView.setTextSize(mFontSize*mScaleDensity);
        totalTextView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams mRelativelayoutParams5 = new RelativeLayout.LayoutParams(
                (int) (200.0*radx), (int) (40*rady));
        mRelativelayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mRelativelayoutParams5.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mRelativelayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        mRelativelayoutParams5.setMargins((int) (1110*radx),0,0,(int) (40*rady));
        mRelativeLayout.addView(totalTextView,mRelativelayoutParams5);
        channelTextView = new TextView(mContext);
        channelTextView.setText(channel);
        channelTextView.setTextSize(mFontSize*mScaleDensity);
        channelTextView.setTextColor(Color.WHITE);   
        RelativeLayout.LayoutParams mRelativelayoutParams4 = new RelativeLayout.LayoutParams(
                (int) (300.0*radx), (int) (40*rady));
        mRelativelayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        mRelativelayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        mRelativelayoutParams4.setMargins(0,0,0,0);
        // The channel name sits in the bottom-left corner with no margins.
        mRelativeLayout.addView(channelTextView,mRelativelayoutParams4);       
    }
    public static void setVersionInfo(String info){
    	// Example: with VersionName "1.1" and info "1.2" the text reads "更新:1.1 ----> 1.2". It
    	// needs initView to have created versionTextView.
    	String msg = "更新:"+VersionName+" ----> "+info;
    	versionTextView.setText(msg);
    }
    
	/* 错误提示框 */
    protected void dialog(String error_title, String error_message, final int errorNo) {
 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(error_message);
            builder.setTitle(error_title);
            // Retry dispatch: version-check errors repeat the request, NET_ERROR and
            // DOWNLOAD_SPACE_NOT_ENOUGH call startLoad(true), file, MD5, write and range errors
            // call startLoad(false), and SPACE_NOT_ENOUGH unzips finishedResourcePath again.
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if (errorNo == LoadingUtil.NO_DOWNLOAD_URL) {
                		requestVersionMessage();
					}
                	else if(errorNo == LoadingUtil.NET_ERROR){
                		startLoad(true);
                	}
                	else if(errorNo == LoadingUtil.NET_ERROR_VERSIONMESSAGE){
                		requestVersionMessage();
                	}
                	else if(errorNo == LoadingUtil.FILE_ERROR){		
                		startLoad(false);
                	}
                	else if(errorNo == LoadingUtil.MD5_NOT_CORRECT){
                		startLoad(false);
                	}
                	else if(errorNo == LoadingUtil.SPACE_NOT_ENOUGH){
                		unzipFile(finishedResourcePath);
					}
                	else if(errorNo == LoadingUtil.DOWNLOAD_SPACE_NOT_ENOUGH){
                		startLoad(true);
					}
                	else if(errorNo == LoadingUtil.WRITE_ERROR){
                		startLoad(false);
					}
                	else if(errorNo == LoadingUtil.FILE_RANGE_ERROR){
                		startLoad(false);
					}
                    dialog.dismiss();
                }
            });

            // Cancel closes the loading screen, so the game is not started.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LoadingActivity.this.finish();

                }
            });
            // Skipped while finishing, since Android can throw when a dialog is shown for an
            // activity whose window is going away.
            if (!isFinishing()) {
                builder.create().show();
			}

    }
    //获取本地版本信息
    protected void getLocalVersionMessage(){
        sharedPreferences = this.getSharedPreferences(versionFile, Context.MODE_PRIVATE);
        // With no stored version, currVersion, the manifest version, is the default.
        String localVersion = sharedPreferences.getString("version", currVersion);
        // A positive result means the manifest version is newer than the stored one; the stored
        // data and downloaded files are then discarded and the manifest version is used.
        if (VersionUtil.compareVersion(manifestVersion,localVersion)>0) {
			currVersion = manifestVersion;
			clearSharedPreferences();
		} else {
			// Otherwise the stored version wins; finishUpgrade can raise it above the manifest
			// version after a zip upgrade.
			currVersion = localVersion;
		}
        VersionName = currVersion;
        tempFileVersion = sharedPreferences.getString("tempFileVersion", tempFileVersion);
        tempFileName = sharedPreferences.getString("tempFileName", tempFileName);
        Log.i(tag,"current version:"+currVersion);
        Log.i(tag,"tempFileVersion:"+tempFileVersion);
    }
    private void requestVersionMessage(){
        // The network call runs off the UI thread; its outcome goes back through the handlers, so
        // checkVersionResult and dialogs run on the UI thread.
        new Thread(new Runnable(){
            @Override
            public void run(){
                if(getVersionMessage()){
                	//大于等于300表示版本信息已获取
                	handler.sendEmptyMessage(301);
                }
                else{
                	mMainHandler.sendEmptyMessage(LoadingUtil.NET_ERROR_VERSIONMESSAGE);
                }
            }
        }).start();
    	
    }
    //向服务器请求版本信息
	protected boolean getVersionMessage(){
		boolean success = false;
		// Example result: base + "&channel=X&version=1.1&t=" plus the current time string, which
		// differs between calls.
		String url = versionHttp+"&channel="+channel+"&version="+currVersion+"&t="+Util.getCurrentTimeStr();
		HttpClient httpclient;
		String rChannel = LoadingUtil.getChannel(mContext);
		
		// The channel reported by LoadingUtil, not the manifest field, chooses between the proxy
		// SDK's client and a plain DefaultHttpClient.
		if(rChannel!=null && "unicomproxy".equals(rChannel)){
		    httpclient = ProxySdk.getInstance().getProxyHttpClient("203.0.113.28", 10011);
		}
		else{
		    httpclient = new DefaultHttpClient();
		}
		//构造超时参数
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        HttpGet httpget = new HttpGet(url);
        String result = "";
        //得到何服务器的HTTP连接结果
        try {
            HttpResponse response = httpclient.execute(httpget);
            // Any status but 200 returns false, which leads to the NET_ERROR_VERSIONMESSAGE
            // dialog.
            if(response.getStatusLine().getStatusCode() == 200){
                result = EntityUtils.toString(response.getEntity());
            }else{
            	Log.i(tag, "dddddddd:"+"22");
                return success;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return success;
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        } finally {
            // Runs on every path, including the early returns, so each call's client is shut down.
            httpclient.getConnectionManager().shutdown();
        }
        try {
            // An empty or non-JSON body throws JSONException and returns false.
            JSONObject jsonObj = new JSONObject(result);
            // Each key is optional; a missing key leaves the field from an earlier call or its
            // default.
            if(jsonObj.has("upgrade"))
            	upgrade = jsonObj.getString("upgrade");

            if(jsonObj.has("md5"))
            	md5 = jsonObj.getString("md5");
            
            if(jsonObj.has("code"))
            	code = jsonObj.getInt("code");
            
            if(jsonObj.has("targetVersion"))
            	targetVersion = jsonObj.getString("targetVersion");
            
            Log.i(tag,"targetVersion:"+targetVersion);
            Log.i(tag,"code:"+code);
            Log.i(tag,"upgrade:"+upgrade);
            Log.i(tag,"md5:"+md5);
        } catch (JSONException e) {
            e.printStackTrace();
            return success;
        }

		// True even when no key was present; with code still 0 the game then starts without an
		// update.
		return true;
	}
    private int getVersionValue(String version){
    	// Only the part before the first dot counts: "2.3.1" gives 2, "10" gives 10, null or empty
    	// gives 0, and a non-numeric part throws NumberFormatException.
    	int value = 0;
    	if(version==null||version.isEmpty()){
    		return 0;
    	}
    	int first =  version.indexOf(".");
    	String svalue = first < 0 ? version : version.substring(0, first);
    	value = Integer.parseInt(svalue);
    	return value;
    }
    //根据版本判断是否升级
    private void checkVersionResult(){
    	int mv = getVersionValue(manifestVersion);
    	int tv = getVersionValue(targetVersion);
    	Log.i(tag,"mv,tv:"+mv+","+tv);
    	// An installed major version above the target cancels any upgrade, e.g. manifest "3.0",
    	// target "2.5", code 1 gives 3 > 2, so code becomes 0.
    	if(code!=0 && mv>tv){   		
    		code = 0;
    	}
    	if(code==0){//无需升级
    		// With no upgrade, leftover APK downloads are deleted before the game starts.
    		LoadingUtil.deleteAllFilesOfDir(Reg.storApkPath);
    		Log.i(tag,"no update");
    		startMainActivity();
    	}else if(code<0){//需要大包升级
    		setVersionInfo(targetVersion);
    		Log.i(tag,"big update");
    		// The local name comes from the upgrade URL, so an earlier download of the same URL is
    		// found again.
    		storName = LoadingUtil.getFileName(upgrade);
    		String filePath = Reg.storApkPath+storName;
    		//检查本地文件是否存在
    		if(checkExistFile(filePath,md5)){
    			_onUpgradeDownloadFinished(filePath);
    		}
    		else{
				bigUpgrade();
				clearSharedPreferences();
			}
    	}else if(code>0){//需要下载zip文件进行升级
    		setVersionInfo(targetVersion);
    		// The zip path also clears the APK directory, since a zip upgrade means no APK is
    		// needed.
    		LoadingUtil.deleteAllFilesOfDir(Reg.storApkPath);
    		Log.i(tag,"little update");
    		Log.i(tag,"storPath:"+Reg.storPath);
    		storName = LoadingUtil.getFileName(upgrade);
    		String filePath = Reg.storPath+storName;
    		if(checkExistFile(filePath,md5)){
    			_onDownloadFinished(filePath);
    		}
    		else{
				littleUpgrade();
			}
    	}   	
    }
	
    private boolean checkExistFile(String filePath,String _md5){
		// A file counts as present only if its MD5 matches; a matching "_tmp" file is renamed to
		// the final name and counts too.
		boolean exist = true;
		File f = new File(filePath);
		if(f.exists() && MD5checksum.checkMD5(_md5,filePath)){
			exist = true;
		}else{
			//校验通过的临时文件可直接使用
			File f2 = new File(filePath+"_tmp");
			if(f2.exists() && MD5checksum.checkMD5(_md5,filePath+"_tmp")){
				f2.renameTo(f);
				exist = true;
			}
			else{
				exist = false;
			}
		}
		return exist;
	}
	private String storName;
	private void littleUpgrade(){
		// Example: stored "1.2" and "res.zip" with target "1.2" and storName "res.zip" calls
		// startLoad(true); any other pair calls startLoad(false) and the new pair is saved.
		if(tempFileVersion.equals(targetVersion) && tempFileName.equals(storName)){
    		startLoad(true);
    	}
    	else{
			startLoad(false);
			tempFileName = storName;
	    	tempFileVersion = targetVersion;
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("tempFileVersion", targetVersion);
			editor.putString("tempFileName", storName);
			editor.commit();
		}
	}
	private void bigUpgrade(){
		// A full APK always downloads into storApkPath with the true flag and UpgradeCallback,
		// independent of code.
		startLoad(upgrade, Reg.storApkPath, md5, true, new UpgradeCallback());
	}
	private void finishUpgrade(){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Saving the target as the version makes the next launch report it and send it in the
		// request, unless the manifest is newer.
		editor.putString("version", targetVersion);
		currVersion = targetVersion;
		VersionName = targetVersion;
		editor.commit();
		try{
			// Pauses the calling thread 100 ms after the commit before starting the game.
			Thread.sleep(100);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		startMainActivity();
	}
	private void startMainActivity() {
		// This screen finishes first; the intent is limited to this package and finds the activity
		// by the "dratavia.main" action.
		finish();
        Intent intent = new Intent(); 
        intent.setPackage(getPackageName()); 
        intent.setAction("dratavia.main"); 
        startActivity(intent); 
	}
    protected void startLoad(boolean goon){
    	String res = null;
    	String stor = null;
    	String md5 = null;
    	Callback callBack = null;   	
    	// code's sign chooses callback and destination: APKs go to storApkPath with
    	// UpgradeCallback, zips to storPath with DownloadCallback.
    	if(code<0){
    		callBack = new UpgradeCallback();
    		res = upgrade;
    		stor = Reg.storApkPath;
    		md5 = this.md5;
    	}
    	else if(code>0){
    		callBack = new DownloadCallback();
    		res = upgrade;
    		stor = Reg.storPath;
    		md5 = this.md5;
    	}    	
    	// Each attempt builds a new LoadingUtil with its own callback.
    	LoadingUtil lu = new LoadingUtil(callBack,this);
		lu.startDownload(res, stor,md5,goon);
	}
	protected void startLoad(String res,String stor,String md5,boolean goon,Callback callBack){   	
		LoadingUtil lu = new LoadingUtil(callBack,this);
		lu.startDownload(res, stor,md5,goon);		
	}
	//获取Manifest文件中渠道号
 	private static Context staticContext;
	private String getChannel(){
 		String channel = null;
 		try{
 			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
 			// Reads the "channel" meta-data entry; a failed package lookup leaves null.
 			channel = appInfo.metaData.getString("channel");
 			Log.d(TAG, " channel == " + channel);
 		}catch(PackageManager.NameNotFoundException exception){ }	        
 		return channel;
    }
    //获取Manifest文件中版本名
    private String getVersionName(){
    	String version = null;
        try{
            PackageManager pm = this.getPackageManager();
            PackageInfo    pi = pm.getPackageInfo(this.getPackageName(),0);
            version = pi.versionName;
            Log.d(TAG, " versionName == " + version);
        }catch(PackageManager.NameNotFoundException exception){ }
        return version;
    }
    private int getVersionCode(){
    	// Returns 0 when the package lookup fails.
    	int code = 0;
        try{
            PackageManager pm = this.getPackageManager();
            PackageInfo    pi = pm.getPackageInfo(this.getPackageName(),0);
            code = pi.versionCode;
            Log.d(TAG, " versionCode == " + code);
        }catch(PackageManager.NameNotFoundException exception){
        	Log.d(TAG, " versionCode == " + 0);
        }
        return code;
    }
  //提供给游戏的接口
    public static String getLocalVersion(){	
    	// Static entry point for game code; returns the version shown on screen, possibly newer
    	// than the manifest after a zip upgrade.
    	return VersionName;
    }
    //提供给游戏的接口
    public static String getChannelForJNI(){
    	// Loads the channel from LoadingUtil only if it still holds the initial placeholder; a
    	// null from onCreate is returned as is.
    	if("channel".equals(channel)){
    		channel = LoadingUtil.getChannel(staticContext);
    	}
    	return channel;
    }
    public static double roundUp(double f, int n){
        // Rounds up at n decimals, e.g. roundUp(3.14159, 1) gives ceil(31.4159)/10 = 3.2.
        double p = Math.pow(10.0, n);
        return Math.ceil(f * p) / p;
    }
    /**
     * Callback for full-APK downloads; it matches DownloadCallback except a finished file goes to
     * installation instead of unzipping.
     */
    public class UpgradeCallback implements Callback {

		@Override
		public void onDownloadFailed(int errorNo) {
			_onDownloadFailed(errorNo);
		}

		@Override
		public void onDownloadFinished(String filePath) {
			_onUpgradeDownloadFinished(filePath);
		}

		@Override
		public void onCancel() {
			_onCancel();
		}

		@Override
		public void onReTry() {
			_onReTry();
		}
		@Override
		public void onCompressFinished() {
			_onCompressFinished();
		}
        @Override
        public void onDownloading(float startPos, float totalSize) {
            Log.e("onDownloading"  ,"  "+startPos);
            // Converts bytes to a percentage with one decimal, e.g. 512000 of 2048000 gives 0.25,
            // round(250)/10 = 25.0, and 0.12345 gives 12.3, passed on as 12.
            float progress = startPos/totalSize;
            progress = Math.round(progress*1000)/10.0f;
            _onDownloading((int) progress,startPos,totalSize);
            Log.e("onDownloading"  ,"  "+progress);
            
        }
		
	}
    /**
     * Callback for zip downloads; a finished file is unpacked by _onDownloadFinished.
     */
    public class DownloadCallback implements Callback {

		@Override
		public void onDownloadFailed(int errorNo) {
			_onDownloadFailed(errorNo);
		}

		@Override
		public void onDownloadFinished(String filePath) {
			_onDownloadFinished(filePath);
		}

		@Override
		public void onCancel() {
			_onCancel();
		}

		@Override
		public void onReTry() {
			_onReTry();
		}
		@Override
		public void onCompressFinished() {
		    _onCompressFinished();
		}
		@Override
        public void onDownloading(float startPos, float totalSize) {
            Log.e("onDownloading"  ,"  "+startPos);
            float progress = startPos/totalSize;
            progress = Math.round(progress*1000)/10.0f;
            _onDownloading((int) progress,startPos,totalSize);
            Log.e("onDownloading"  ,"  "+progress);
            
        }
		
	}
    public void _onDownloading(int progress,float currentSize,float totalSize){
		// The message goes through handler so the views change on the UI thread; sizes are bytes
		// turned into MiB, e.g. 5242880 gives 5.0.
		Message message = handler.obtainMessage();
		message.what = MHandler.PROGRESS_NU;
		Bundle bundle = new Bundle();  
		bundle.putInt("progress", progress);
		bundle.putDouble("currentSize", currentSize/1024/1024);
		bundle.putDouble("totalSize", totalSize/1024/1024);
		message.setData(bundle);  
		message.sendToTarget(); 		
	}
    public void _onDownloadFailed(int errorNo){
    	 Log.i(TAG, "_onDownloadFailed,errorNo:"+errorNo);
        // Each known code is forwarded unchanged to mMainHandler; any other code shows no dialog.
        if(errorNo==LoadingUtil.NO_DOWNLOAD_URL){
            mMainHandler.sendEmptyMessage(LoadingUtil.NO_DOWNLOAD_URL);
        }else if(errorNo==LoadingUtil.NET_ERROR){
            mMainHandler.sendEmptyMessage(LoadingUtil.NET_ERROR);
        }else if(errorNo==LoadingUtil.FILE_ERROR){
            mMainHandler.sendEmptyMessage(LoadingUtil.FILE_ERROR);
        }else if(errorNo==LoadingUtil.MD5_NOT_CORRECT){
            mMainHandler.sendEmptyMessage(LoadingUtil.MD5_NOT_CORRECT);
        }else if(errorNo==LoadingUtil.SPACE_NOT_ENOUGH){
            mMainHandler.sendEmptyMessage(LoadingUtil.SPACE_NOT_ENOUGH);
        }else if(errorNo==LoadingUtil.DOWNLOAD_SPACE_NOT_ENOUGH){
            mMainHandler.sendEmptyMessage(LoadingUtil.DOWNLOAD_SPACE_NOT_ENOUGH);
        }else if(errorNo==LoadingUtil.WRITE_ERROR){
            mMainHandler.sendEmptyMessage(LoadingUtil.WRITE_ERROR);
        }else if(errorNo==LoadingUtil.FILE_RANGE_ERROR){
            mMainHandler.sendEmptyMessage(LoadingUtil.FILE_RANGE_ERROR);
        }
    	
	}
    public void _onDownloadFinished(String filePath){
    	//200到299之间表示开始解压
    	handler.sendEmptyMessage(210);   	
		Log.i(TAG, "onDownloadFinished:"+filePath);
		finishedResourcePath = filePath;
    	unzipFile(filePath);	
	}
    
    public void _onUpgradeDownloadFinished(String filePath){
        Log.i(TAG, "installing..."+filePath);
        // Passes the APK to Util.installApk and closes this screen without starting the game.
        Util.installApk(this,filePath);
        this.finish();
    }
    private void unzipFile(String filePath) {
        long unCompressSize = Util.getZipUnCompressSize(filePath);
        long availableInternalMemorySize = MountManager.getAvailableInternalMemorySize();
        Log.i(tag, "unCompressSize："+unCompressSize);
        Log.i(tag, "availableInternalMemorySize："+availableInternalMemorySize);
        // Compares the zip's uncompressed size with free internal storage; too little space posts
        // SPACE_NOT_ENOUGH, whose retry calls this method again.
        if (availableInternalMemorySize < unCompressSize) {
        	Log.i(tag, "解压缩空间不足，请重试");
        	mMainHandler.sendEmptyMessage(LoadingUtil.SPACE_NOT_ENOUGH);
		}else {
            int unzipresult = LoadingUtil.unZip(filePath, Reg.storPath, null);
            Log.i(TAG, "finish unzip");
            // A negative result from LoadingUtil.unZip counts as success: -10 is posted, matching
            // no MHandler branch, then finishUpgrade saves the version and starts the game.
            if(unzipresult<0){
                handler.sendEmptyMessage(-10);       
                finishUpgrade();
            }else{
                mMainHandler.sendEmptyMessage(LoadingUtil.FILE_ERROR);
                Log.i(tag, "zip文件损坏，请重试");
            }
            // The zip is deleted after either outcome, so a FILE_ERROR retry calls
            // startLoad(false) to download it again.
            LoadingUtil.deleteFile(filePath);
		}
    }
    public void _onCancel(){
	}
	public void _onReTry(){
	}
	public void _onCompressFinished(){
	}
	//处理下载进度、版本检测结果和解压提示
	class MHandler extends Handler{
		public static final int PROGRESS_NU = 2;
		public static final int DOWNLOAD_VERSION_INF_OK = 1;
		/**
		 * Lets the total size be written only by the first progress message this handler receives.
		 */
		public int count=0;

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			case PROGRESS_NU:
				Bundle b=msg.getData(); 
				int progress  = b.getInt("progress");
				double currentSize = b.getDouble("currentSize");
				double totalSize = b.getDouble("totalSize");			
				myProgressBar.setProgress(progress);	
				// The animation follows the bar, moving 7.7 reference pixels per percent.
				setAnimationPosition(progress);
				dataTextView.setText(roundUp(currentSize,1)+"M");
				if (count==0) {
					  totalTextView.setText("   / "+roundUp(totalSize,1)+"M");
					  count = 1;
				}
				  Log.e("PROGRESS_NU"  ,"2  "+progress);	
				break;
			default:
				// Codes 300 and above mean the version reply has arrived; 200 to 299 mean
				// unpacking starts; other codes do nothing.
				if(msg.what>=300){
					checkVersionResult();
				}
				else if(msg.what>=200){
					dataTextView.setText(" ");
					totalTextView.setText("正在解压...");
				}
			break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Its case constants must equal the LoadingUtil codes senders use, since the switch matches
	 * these while every sender passes LoadingUtil's values.
	 */
	class MainHandler extends Handler {
        public static final int NO_DOWNLOAD_URL = 1;
        public static final int NET_ERROR = 2;
        public static final int FILE_ERROR = 3;
        public static final int MD5_NOT_CORRECT = 4;
        public static final int SPACE_NOT_ENOUGH = 5;
        public static final int NET_ERROR_VERSIONMESSAGE = 6;
        public static final int DOWNLOAD_SPACE_NOT_ENOUGH = 7;
        public static final int WRITE_ERROR = 8;
        public static final int FILE_RANGE_ERROR = 9;
        @Override
        public void handleMessage(Message msg) {
            // Each case shows a dialog whose retry button calls dialog's dispatch with the same
            // code; unknown codes are ignored.
            switch (msg.what) {
                case NO_DOWNLOAD_URL:
                    dialog("错误1","网络有错误,请检查网络并重试。客服QQ:10000000", LoadingUtil.NO_DOWNLOAD_URL);
                    break;

                case NET_ERROR:
                    dialog("错误2","网络有错误,请检查网络并重试。客服QQ:10000000", LoadingUtil.NET_ERROR);
                    break;

                case FILE_ERROR:
                    dialog("错误","zip文件损坏，请重试", LoadingUtil.FILE_ERROR);
                    break;

                case MD5_NOT_CORRECT:
                    dialog("错误","文件校验错误！", LoadingUtil.MD5_NOT_CORRECT);
                    break;

                case SPACE_NOT_ENOUGH:
                    dialog("错误","解压缩空间不足，请释放一些空间后重试！", LoadingUtil.SPACE_NOT_ENOUGH);
                    break;
                case NET_ERROR_VERSIONMESSAGE:
                	dialog("错误3","网络有错误,请检查网络并重试。客服QQ:10000000", LoadingUtil.NET_ERROR_VERSIONMESSAGE);
                	break;
                case DOWNLOAD_SPACE_NOT_ENOUGH:
                	dialog("错误","下载空间不足，请释放一些空间后重试！", LoadingUtil.DOWNLOAD_SPACE_NOT_ENOUGH);
                	break;
                case WRITE_ERROR:
                	dialog("错误","写入文件失败，尝试重启设备或Root", LoadingUtil.WRITE_ERROR);
                	break;
                case FILE_RANGE_ERROR:
                	dialog("错误","读取文件范围出错，请重试或重装", LoadingUtil.FILE_RANGE_ERROR);
                	break;
            }
        }
    }
    
}
