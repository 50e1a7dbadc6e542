/*
 * Hosts the Unity player as the screen's content and connects it to a game-center SDK and a mobile
 * ad SDK. onCreate builds the player, starts login and requests a banner. The public methods such
 * as GameVideo1, ChaPing, Quit and YinSi are not called within this class, so outside callers
 * drive them. Results go back to Unity through UnityPlayer.UnitySendMessage. Ad views are layered
 * over the player with addContentView, and the YuanshengShow flag is shared between ChaPing and
 * the native-ad callbacks. Lifecycle, input and memory callbacks are forwarded to the player.
 */
package com.mf.icescream;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;
import com.mf.icescream.privacyview.PrivacyPolicyActivity;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityPlayerActivity extends Activity {
    /**
     * Created in onCreate and used as the whole content view; the lifecycle and input overrides
     * below all dereference it, so it must exist before they run.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Set to this in onCreate so anonymous listeners and Runnables can reach the activity as a
     * context.
     */
    public   Activity mActivity;
    /**
     * Log tag passed to every Log.e call in this class.
     */
    public String TAG="zzz";
    // 原生广告
    private NativeAd mNativeAd;
    //插屏广告
    private InterstitialAd mInterstitialAd;
    //激励视频广告
    private RewardVideoAd mRewardVideoAd;
    /**
     * First entry of the latest native-ad list; a null or empty list leaves the previous value in
     * place, and the validity check in onAdSuccess then decides whether it is rendered.
     */
    private INativeAdData mINativeAdData;
    /**
     * Holds the most recently inflated native-ad layout; the close listener hides the container
     * through this field.
     */
    public RelativeLayout nativeView;
    String VideoIndex;
    /**
     * Horizontal row that wraps the banner view so the banner can be placed over the Unity player.
     */
    private LinearLayout adMiniLayout;
    //横幅广告
    private BannerAd mBannerAd;
    private RelativeLayout mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, because a window feature cannot be requested after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        mActivity= this;
        // Lets a subclass rewrite the extra named unity, then stores the result back so later
        // reads of the intent see the rewritten value.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        // The player becomes the content view; banner and native views are later stacked on top
        // with addContentView, and focus is requested so key events reach it.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // 登录
        oppo_Login();
        //横幅广告
        ShowBanner();
    }
    //渠道回调
    public void Version(){
        // Sends an empty string to the method Qudao_Call on the Unity object named Canvas.
        UnityPlayer.UnitySendMessage("Canvas", "Qudao_Call", "");
    }

    // 登录
    public void oppo_Login(){
        // 登录接口
        GameCenterSDK.getInstance().doLogin(this, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
            }
        });

    }
    public  void YinSi(){
        Log.e(TAG, "打开隐私政策");
        // Uses mActivity as the context to open the privacy-policy screen above this one.
        Intent i = new Intent(mActivity, PrivacyPolicyActivity.class);
        startActivity(i);
    }
    public  void KeFu(){
        // Unlike GameVideo1 and ChaPing, this does not post to the UI thread, and a Toast needs a
        // thread with a Looper.
        Toast.makeText(this, "客服QQ号码：10000000", Toast.LENGTH_LONG).show();

    }
    public  void MoreGame(){
        Log.e(TAG, "打开更多精彩");
        GameCenterSDK.getInstance().jumpLeisureSubject();
    }

    public void Quit(){
        // finish and System.exit run only when the SDK calls exitGame, so the SDK decides whether
        // the game really closes.
        GameCenterSDK.getInstance().onExit(this, new GameExitCallback() {
            public void exitGame() {
                finish();
                System.exit(0);
            }
        });
    }
    public  void GameVideo1(String str){
        // The argument is only stored; the reward video is loaded by initData on the UI thread.
        VideoIndex=str;
        Log.e(TAG, "ShowVideo: " );
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                initData();
            }
        });

    }
 public  void ChaPing(){
     Log.e(TAG, "ShowPause: " );
     // The flag allows only one native ad request at a time. It is cleared before posting, so
     // repeated calls are ignored until a load failure, a load with nothing to show or the close
     // button sets it back to true.
     if (YuanshengShow){
         YuanshengShow=false;
         mActivity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 ShowYuansheng();
             }
         });
     }

    }
    // 显示原生图片
    private void showImage(String url, ImageView v) {
        ImageLoader.getInstance().displayImage(url, v);
    }

    /**
     * Starts true so the first ChaPing call is allowed to request a native ad.
     */
    boolean YuanshengShow=true;
    /**
     * Each call builds a fresh ImageLoader configuration and a new NativeAd, then loadAd; whether
     * anything appears is decided in onAdSuccess.
     */
    public  void ShowYuansheng(){
        Log.e(TAG, "showAd: " );
        // 原生广告使用自渲染布局，图片由 ImageLoader 加载
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        mNativeAd = new NativeAd(this, Constant.oppoNativeID, new INativeAdListener() {
            @Override
            public void onAdFailed(NativeAdError error) {
                Log.e(TAG, "onAdFailed: 加载原生广告失败,错误码"+ error);
                // A failed load resets the flag so ChaPing can request again.
                YuanshengShow=true;
            }

            @Override
            public void onAdSuccess(List<INativeAdData> adList) {
                Log.e(TAG, "onAdSuccess: ");
                if (adList != null && adList.size() > 0) {
                    mINativeAdData = adList.get(0);
                }
                //加载自定义布局
                nativeView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_native_advance_text_img_640_320, null);
                // Only data that exists and is still valid gets rendered. Otherwise the inflated
                // layout is never attached to the screen and the flag is reset.
                if (mINativeAdData != null && mINativeAdData.isAdValid()) {
                    //动态给自定义组件赋予广告素材信息
                    nativeView.findViewById(R.id.native_ad_container).setVisibility(View.VISIBLE);
                    // Only the first image of the list is shown; any further images are ignored.
                    if (mINativeAdData.getImgFiles() != null && mINativeAdData.getImgFiles().size() > 0) {
                        INativeAdFile imgFile = mINativeAdData.getImgFiles().get(0);
                        showImage(imgFile.getUrl(), nativeView.findViewById(R.id.img_iv));
                    }
                    if (mINativeAdData.getLogoFile() != null) {
                        showImage(mINativeAdData.getLogoFile().getUrl(), nativeView.findViewById(R.id.logo_iv));
                    }
                    ((TextView) nativeView.findViewById(R.id.title_tv)).setText(mINativeAdData.getTitle() != null ? mINativeAdData.getTitle() : "");
                    ((TextView) nativeView.findViewById(R.id.desc_tv)).setText(mINativeAdData.getDesc() != null ? mINativeAdData.getDesc() : "");
                    Button button = nativeView.findViewById(R.id.click_bn);
                    button.setText(mINativeAdData.getClickBnText() != null ? mINativeAdData.getClickBnText() : "");

                    // This listener only logs; the SDK's onAdClick is reported only from the
                    // container listener.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG, "onClick: "+v );

                        }
                    });
                    // Closing hides the container while nativeView stays attached, and resetting
                    // the flag lets ChaPing request again.
                    nativeView.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nativeView.findViewById(R.id.native_ad_container).setVisibility(View.GONE);
                            Log.e(TAG, "onClick: "+v );
                            YuanshengShow=true;
                        }
                    });
                    nativeView.findViewById(R.id.native_ad_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mINativeAdData.onAdClick(v);
                            Log.e(TAG, "onClick: "+v );
                        }
                    });
                    // Reports the impression for the container before the layout is attached to
                    // the screen.
                    mINativeAdData.onAdShow(nativeView.findViewById(R.id.native_ad_container));
                    // Full-size params anchored to the top, so the layout covers the Unity player.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.TOP;
                    addContentView(nativeView, lp);
                } else {
                    // Nothing to show, so a later ChaPing call may request again.
                    YuanshengShow=true;
                }
            }

            @Override
            public void onAdError(NativeAdError error, INativeAdData iNativeAdData) {
                // Only logs; the flag is left unchanged here.
                Log.e(TAG, "onAdError: 调用原生广告统计方法出错,错误码"+ error+iNativeAdData);
            }
        });
        mNativeAd.loadAd();
    }
    public void initData() {
        // The ad manager is initialised with default builder params on each call, before the
        // reward video object is created.
        InitParams params = new InitParams.Builder().build();
        MobAdManager.getInstance().init(mActivity, Constant.oppoID, params);
        mRewardVideoAd = new RewardVideoAd(this, Constant.oppoVideoID, new IRewardVideoAdListener() {
            @Override
            public void onAdSuccess() {
                //加载成功，展示广告
                mRewardVideoAd.showAd();
            }

            @Override
            public void onVideoPlayStart() {

            }

            @Override
            public void onVideoPlayError(String errorMsg) {
                Log.e(TAG, "onVideoPlayError: "+errorMsg );
            }

            @Override
            public void onVideoPlayComplete() {
                Log.e(TAG, "onVideoPlayComplete: 回调" );
                // The game is notified only when playback completes; onReward below only logs.
                UnityPlayer.UnitySendMessage("AndroidObj", "AdSuccessCallBack",
                        "");
            }

            @Override
            public void onAdFailed(String msg) {
                Log.e(TAG, "onAdFailed: 广告加载失败+再次调用" +msg);
                // Only this failure variant shows a toast; the variant with an int code only logs.
                Toast.makeText(mActivity, "视频加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.e(TAG, "onAdFailed: "+code+msg );
            }

            @Override
            public void onVideoPlayClose(long playTime) {
            }

            @Override
            public void onLandingPageOpen() {

            }

            @Override
            public void onLandingPageClose() {

            }

            @Override
            public void onAdClick(long playTime) {

            }

            @Override
            public void onReward(Object... args) {
                Log.e(TAG, "onVideoPlayComplete: 回调" );
            }
        });
        // The load is given a fetch timeout of 3000 and no other settings.
        RewardVideoAdParams videoParams = new RewardVideoAdParams.Builder()
                .setFetchTimeout(3000)
                .build();
        mRewardVideoAd.loadAd(videoParams);
    }

    private void init(){
        // Creates the interstitial and shows it from onAdReady as soon as loading finishes.
        mInterstitialAd = new InterstitialAd(this, Constant.oppoInit);
        mInterstitialAd.setAdListener(new IInterstitialAdListener() {
            @Override
            public void onAdReady() {
                mInterstitialAd.showAd();
            }
            @Override
            public void onAdFailed(String msg) {
            }
            @Override
            public void onAdFailed(int code, String msg) {
            }
            @Override
            public void onAdShow() {
            }
            @Override
            public void onAdClick() {
            }
            @Override
            public void onAdClose() {
            }
        });
        mInterstitialAd.loadAd();
    }

// banner
    public void ShowBanner(){
        // The row is placed centred at the top of the screen and wraps its content.
        adMiniLayout = new LinearLayout(this);
        adMiniLayout.setOrientation(LinearLayout.HORIZONTAL);
        mAdContainer = findViewById(R.id.ad_container);
        mBannerAd = new BannerAd(this, Constant.oppoBannerID);
        mBannerAd.setAdListener(new IBannerAdListener() {
            @Override
            public void onAdReady() {
            }
            @Override
            public void onAdFailed(String msg) {
                Log.e(TAG, "onAdFailed: "+msg );
            }
            @Override
            public void onAdFailed(int code, String msg) {
                Log.e(TAG, "onAdFailed: "+msg+msg );
            }
            @Override
            public void onAdShow() {
            }
            @Override
            public void onAdClick() {
            }
            @Override
            public void onAdClose() {
            }
        });
        // 获取广告view
        View adView = mBannerAd.getAdView();
        // The view is fetched before loadAd; if the SDK returns null at this point nothing is
        // attached, and loadAd still runs.
        if (adView != null) {
            FrameLayout.LayoutParams lp;
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            addContentView(adMiniLayout, lp);
            adMiniLayout.addView(adView);
        }
        // Loading starts after the view is attached, so the ad fills a view that is already on
        // screen.
        mBannerAd.loadAd();
    }
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override protected void onDestroy ()
    {
        super.onDestroy();

    }

    @Override protected void onPause()
    {
        super.onPause();

        // The player is paused after the superclass call; resume, start and stop follow the same
        // order.
        mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        super.onResume();

        mUnityPlayer.resume();

    }

    @Override protected void onStart()
    {
        super.onStart();

        mUnityPlayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();

        mUnityPlayer.stop();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level triggers lowMemory; other trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) // 15
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player; other actions take normal dispatch,
        // which calls onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Every key release is handed to the player and its result returned.
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)//监听返回键
    {
        // Back starts the SDK's exit flow and also calls the ad manager's exit at once, without
        // waiting for exitGame.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            GameCenterSDK.getInstance().onExit(this, new GameExitCallback() {
                public void exitGame() {
                    finish();
                    System.exit(0);
                }
            });
            MobAdManager.getInstance().exit(this);
        }
        // Returns false for every key, including back, so key-down events are never passed to the
        // player.
        return false;

    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // Touch events are forwarded to the player and its result returned.
        return mUnityPlayer.injectEvent(event);
    }

    // Pass generic motion events (mouse & joystick) to Unity
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Forwards the event unchanged and returns whether the player handled it.
        return mUnityPlayer.injectEvent(event);
    }

    // Override this in your custom UnityPlayerActivity to tweak Unity command line arguments
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // Returns the value unchanged, so a missing extra stays null and is put back as null.
        return cmdLine;
    }
}
