/*
 * Runs the launch screen: a full-screen raw video over a splash bitmap, followed by start-up
 * checks that end by opening IndexActivity and finishing this activity. When the video completes,
 * createFiles prepares cache and storage folders. A worker thread then compares a server version
 * string with the installed versionCode. A mismatch shows an update dialog; otherwise checkQQNum
 * reads a server flag and may show a QQ-number prompt on up to three launches, tracked by marker
 * folders. Worker threads hand UI work back through the shared handler, and most failure paths
 * lead to goToIndexActivity.
 */
package com.alnevio.ucancool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.ImageBitmap;
import com.alnevio.ucancool.other.Load;
import com.alnevio.ucancool.other.Save;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
	VideoView view;
	private ImageView img;
	/**
	 * Splash bitmap decoded from R.raw.splash. This activity owns it and recycles it in onDestroy,
	 * or right away when decoding runs out of memory.
	 */
	private Bitmap bm;
	/**
	 * Created while the activity is constructed on the main thread, so every post from the worker
	 * threads below runs on the UI thread, where dialogs and views may be touched.
	 */
	Handler handler = new Handler();
	/**
	 * Shown by downloadAndInstall and cancelled from that method's handler posts.
	 */
	private ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before a content view is set. setContentView happens
		// later inside createSplashScreen, so this order cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		progressBar = new ProgressDialog(this);
		progressBar.setMessage("正在下載新版本,請稍候.");
		createSplashScreen();
	}

	/**
	 * Runs on a new thread because the network check and the server read block. The update dialog
	 * is raised only through handler.post.
	 */
	private void checkVersion() {
	    new Thread(){
            @Override
            public void run() {
                try{
                    if ( DeviceInfo.checkNetwork() )
                    {
                        // Line breaks are stripped so that a response such as "12\r\n" compares as
                        // "12" against the integer versionCode rendered as text.
                        final String serverVersion =
                                Load.readJSONData( "http://store.emag-publisher.example/joy/connecter/ucancool_ver.txt" )
                                .replace("\r", "")
                                .replace("\n", "")
                                ;

                        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
                        int versionNumber = pinfo.versionCode;

                        // Any difference triggers the prompt, not only a higher server number:
                        // server "12" with installed 13 also offers the update. An empty response
                        // counts as no update and moves on to the QQ check.
                        if ( !serverVersion.equals(versionNumber+"") && !serverVersion.equals(""))// update new version
                        {
                            handler.post( new Runnable(){
                                @Override
                                public void run() {
                                    confirmNewVersion();
                                }
                            });
                        }
                        else
                        {
                            // QQ promotion check
                            checkQQNum();
                        }
                    }
                    else
                        goToIndexActivity();
                }catch( Exception ex ){
                    // Any exception, such as a failed read or package lookup, skips both the
                    // update prompt and the QQ check.
                    goToIndexActivity();
                }
            }
        }.start();
	}

	private void confirmQQNum()
	{
		// Horizontal row holding the prompt label and a number field that takes the remaining
		// width.
		LinearLayout layer = new LinearLayout( MainActivity.this );
		layer.setGravity(Gravity.CENTER_VERTICAL);
		layer.setOrientation(LinearLayout.HORIZONTAL);

		TextView txtView = new TextView( MainActivity.this );
		txtView.setText( getString(R.string.enter_qq_num) );
		layer.addView( txtView );

        // Fixed promotion text used as the dialog message. The editable row is attached below it
        // through setView.
        String txt = ( ""
            +"《你能·酷》电子杂志 「Q币好礼」\n\n"
            +"各位QQ用户，有好消息! \n\n"
            +"下载《你能．酷》电子杂志，首4500个在首次开启《你能·酷》电子杂志阅读软件并输入QQ号的会员，将会获赠2个Q币。 \n"
            +"而所有在推广期间，首次开启《你能·酷》电子杂志阅读软件并输入QQ号的会员，将有机会成为幸运儿，获赠10个Q 币。\n\n"
            +"我们将於2月28日前，通知各幸运儿。\n\n"
            +"各位把握机会，勿失良机，快快下载《你能·酷》电子杂志！"
        );

        final EditText input = new EditText( MainActivity.this );
        layer.addView( input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ) );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( txt )
        .setView( layer )
        .setPositiveButton( getString(R.string.sc_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The check code ties the entered number to this device. It is the MD5 of "qq" +
                // number + device id + "qq", upper-cased, then characters 5 through 14, ten in
                // all. The digest string must be at least 15 characters long, or substring throws.
                String checkCode = Encrypt.getMD5( "qq"+input.getText().toString()+getHWID( MainActivity.this )+"qq" );
                checkCode = checkCode.toUpperCase().substring(5,15);
                // Only the QQ number is URL-encoded. The device id is inserted exactly as getHWID
                // returns it.
                final String path = "http://store.emag-publisher.example/joy/connecter/qq_account_submit.php?qqnum="+Uri.encode( input.getText().toString() )+
                                        "&imei="+getHWID( MainActivity.this )+
                                        "&cc="+checkCode;

                // qq3 marks the prompt as answered so it is not shown again
                File qqFile3 = new File("/data/data/com.alnevio.ucancool/.cache/qq3");
                // Written before the request is sent, so the prompt stays off even if the
                // submission below fails.
                qqFile3.mkdirs();

                // The submission runs on its own thread and its errors are dropped.
                // goToIndexActivity runs straight away and does not wait for it.
                new Thread(){
                    public void run() {
                        try {sendRequest(path);}
                        catch(Exception e) {
                        }
                    }
                }.start();

                goToIndexActivity();
            }
        }).setNegativeButton( getString(R.string.sc_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goToIndexActivity();
            }
        });
        builder.show();
    }

    /**
     * Returns the telephony device id. When that is null, it returns the ro.serialno system
     * property read by reflection on android.os.SystemProperties, with "unknown" as that lookup's
     * default. If the reflective call throws, the result is null. getDeviceId is queried twice:
     * once for the test and once for the value.
     */
    public static String getHWID( Context context )
    {
    	TelephonyManager tManager = (TelephonyManager)context.getSystemService( android.content.Context.TELEPHONY_SERVICE );
    	String str = null;
    	if ( tManager.getDeviceId() == null )
    	{
    		 try {
                 @SuppressWarnings("rawtypes")
                Class clazz = Class.forName("android.os.SystemProperties");
                 Method get =clazz.getMethod("get",String.class, String.class );
                 str = (String) get.invoke(clazz, "ro.serialno", "unknown" );
    		 }catch ( Exception ex ){}
    	}
    	else
    	{
    		str = tManager.getDeviceId();
    	}
        return str;
    }

    
    /**
     * ClientProtocolException extends IOException, so its catch must come first. It is logged and
     * swallowed, while other IOExceptions reach the caller. Each call builds a fresh client, and
     * the finally block shuts its connection manager on every path.
     */
    private void sendRequest( String path ) throws IOException
    {
         HttpGet httpGet = new HttpGet( path );
         HttpClient httpClient = new DefaultHttpClient();
         try
         {
              httpClient.execute(httpGet);
         }
         catch (ClientProtocolException e)
         {
              e.printStackTrace();
         }
         catch ( IOException e)
         {
              throw e;
         }
         finally
         {
              httpClient.getConnectionManager().shutdown();
         }
    }
    
    private void checkQQNum()
    {
        new Thread(){
            @Override
            public void run() {
                try{
                    if ( DeviceInfo.checkNetwork() )
                    {
                        final String qqEnabled =
                                Load.readJSONData( "http://store.emag-publisher.example/joy/connecter/qq_is_enable_account.txt" )
                                .replace("\r", "")
                                .replace("\n", "")
                                ;


                        // qq1..qq3 count how often the prompt was shown; qq3 stops it
                        final File qqFile1 = new File("/data/data/com.alnevio.ucancool/.cache/qq1");
                        final File qqFile2 = new File("/data/data/com.alnevio.ucancool/.cache/qq2");
                        final File qqFile3 = new File("/data/data/com.alnevio.ucancool/.cache/qq3");

                        // contains("1") accepts any response holding that digit, such as "1" or
                        // "10". An existing qq3 marker sends the user straight to the index
                        // screen.
                        if ( qqEnabled.contains( "1" ) && !qqFile3.exists() )
                        {
                            handler.post( new Runnable(){
                                @Override
                                public void run() {
                                    // Markers advance one step per showing, and the qq2 test comes
                                    // first so a single launch cannot cascade. Launch 1 creates
                                    // qq1. Launch 2 sees qq1 and creates qq2. Launch 3 sees qq2
                                    // and creates qq3 while still showing the prompt. From launch
                                    // 4 the qq3 check above skips it. Reversing the two tests
                                    // would create qq2 and qq3 together on launch 2.
                                    if ( qqFile2.exists() )
                                        qqFile3.mkdirs();

                                    if ( qqFile1.exists() )
                                        qqFile2.mkdirs();

                                    qqFile1.mkdirs();

                                    confirmQQNum();
                                }
                            });
                        }
                        else
                        {
                            handler.post( new Runnable(){
                                @Override
                                public void run() {
                                    goToIndexActivity();
                                }
                            });
                            return;
                        }


                    }
                    else
                        handler.post( new Runnable(){
                            @Override
                            public void run() {
                                goToIndexActivity();
                            }
                        });
                }catch( Exception ex ){
                    // A failed flag read also ends at the index screen, posted to the UI thread
                    // like the other branches.
                    handler.post( new Runnable(){
                        @Override
                        public void run() {
                            goToIndexActivity();
                        }
                    });
                }
            }
        }.start();
    }

    public void confirmNewVersion()
    {
        AlertDialog alert = new AlertDialog.Builder( this ).create();
        // Touches outside the dialog are ignored, so the prompt is meant to be answered with one
        // of its buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.setMessage( getString(R.string.update_version_msg) );

        alert.setButton( getString(R.string.sc_Update), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {

                // The update link is handed to whatever app handles http URLs. This activity then
                // finishes without starting IndexActivity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dwn.qq.com/cloud/QQReader/ucancool.apk"));
                startActivity(intent);

                MainActivity.this.finish();
            }
        });

        alert.setButton2( getString(R.string.sc_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToIndexActivity();
            }
        });

        alert.show();
    }

    /**
     * Downloads the package into the app folder on external storage and verifies it with
     * isSignedLikeThisApp. Only after that does it hand the file to the installer on the UI
     * thread. A rejected file is deleted and the progress dialog closed.
     */
    private void downloadAndInstall()
    {
        progressBar.show();
        new Thread()
        {
            public void run()
            {
                try
                {
                    final File apkFile = new File( AppConfig.SDCARD_APP_PATH+"/"+"ucancool.apk" );
                    Save.
                    saveFiles( "http://dwn.qq.com/cloud/QQReader/ucancool.apk",
                               apkFile.getPath()
                    );
                    if ( !isSignedLikeThisApp( apkFile.getPath() ) )
                    {
                        apkFile.delete();
                        handler.post( new Runnable(){
                            @Override
                            public void run() {
                                progressBar.cancel();
                            }
                        });
                        return;
                    }
                    handler.post( new Runnable(){
                        @Override
                        public void run() {
                            progressBar.cancel();
                            InstallApplication();
                        }
                    });
                }
                catch( Exception e ){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Accepts the archive only if it declares this app's package name and its signature array
     * equals the installed one element by element. A missing archive, empty or absent signatures,
     * or any exception all give false.
     */
    private boolean isSignedLikeThisApp( String apkPath )
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo( apkPath, PackageManager.GET_SIGNATURES );
            PackageInfo installed = pm.getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES );
            if ( archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null )
                return false;
            return getPackageName().equals( archive.packageName )
                    && Arrays.equals( archive.signatures, installed.signatures );
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * setDataAndType replaces the package: URI passed to the constructor, so only the file URI and
     * the package-archive MIME type reach the installer. The file path must match the one
     * downloadAndInstall writes.
     */
    private void InstallApplication(){
        String appName = "ucancool.apk";
        String packageName = "package:com.alnevio.ucancool";

        Uri packageURI = Uri.parse(packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
        intent.setDataAndType(
            Uri.fromFile( new File( AppConfig.SDCARD_APP_PATH+"/"+appName) ),
            "application/vnd.android.package-archive"
        );

        startActivity(intent);
    }

	@Override
    public void onDestroy()
    {
    	// The image is cleared before recycling so the view never draws a recycled bitmap. img is
    	// non-null here because onCreate always builds it through createSplashScreen.
    	img.setImageBitmap(null);
		if ( bm != null && !bm.isRecycled() )
		{
			bm.recycle();
			bm = null;
		}
    	super.onDestroy();
    }

	/**
	 * Runs on the main thread from the video-completion callback. Folders are created first, and
	 * only then does the version check start.
	 */
	private void copyFileAndStart() {
		createFiles();
		checkVersion();
	}

	/**
	 * Final step of every path that continues into the app. finish() removes the splash from the
	 * back stack, so Back does not return to it.
	 */
	public void goToIndexActivity() {
		Intent intent = new Intent();
		intent.setClass(this, IndexActivity.class);
		startActivity(intent);
		MainActivity.this.finish();
	}

	private void createSplashScreen() {
		
		// Called before DeviceInfo.SCREEN_HEIGHT and SCREEN_WIDTH are read below, where the sizing
		// math uses them.
		DeviceInfo.getDeviceSize(this);
		FrameLayout layer = new FrameLayout(this);
		layer.setBackgroundColor(Color.rgb(0xf0, 0xf0, 0xf0));
		img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		view = new VideoView(this);
		String uriPath ="android.resource://"+ getPackageName()+"/" + R.raw.video_splash ;
		view.setVideoURI(Uri.parse(uriPath));
		view.start();
		view.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Hiding the video reveals the splash bitmap behind it. The next step is posted
				// with a 10 ms delay instead of running inside the media callback.
				view.setVisibility(View.GONE);
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						copyFileAndStart();
					}
				}, 10L);
			}
		});

		final float fHEIGHT = DeviceInfo.SCREEN_HEIGHT;
		final float fWIDTH = DeviceInfo.SCREEN_WIDTH;

		// Keeps a 960:1600 box. Taller screens fill the width: 1080x2340 gives 2.17 > 1.67, so the
		// height is 1080*1600/960 = 1800, bottom-aligned. Wider screens fill the height: 1200x1920
		// gives 1.6, so the width is 1920*960/1600 = 1152, centred.
		if (fHEIGHT/fWIDTH > 1600f/960f) {
			layer.addView(img, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int)(fWIDTH * 1600f / 960f),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
			layer.addView(view, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int)(fWIDTH * 1600f / 960f),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

		}else{
			layer.addView(img, new FrameLayout.LayoutParams(
					(int)(fHEIGHT * 960f / 1600f),LayoutParams.FILL_PARENT,
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
			layer.addView(view, new FrameLayout.LayoutParams(
					(int)(fHEIGHT * 960f / 1600f),LayoutParams.FILL_PARENT,
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

		}
		// If memory runs out, the bitmap is dropped and img receives null, leaving only the grey
		// background. Other exceptions also leave bm null.
		try {
			bm = ImageBitmap.getBitmapFromRaw(this,R.raw.splash);
		} catch (OutOfMemoryError err) {
			if ( bm != null && !bm.isRecycled() )
			{
				bm.recycle();
				bm = null;
			}
		} catch (Exception ex) {}
		img.setImageBitmap(bm);
		
		setContentView(layer, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	private void createFiles()
	{
	    // Private app folders .cache and .cache2. The QQ marker folders are later created under
	    // .cache.
	    File data_file = new File("/data/data/com.alnevio.ucancool/.cache");
        if(!data_file.exists())
            data_file.mkdirs();
        
        File data_file2 = new File("/data/data/com.alnevio.ucancool/.cache2");
        if(!data_file2.exists())
        	data_file2.mkdirs();
        
        // mkdir creates only the final folder and needs its parent to exist. The thumbnail path
        // below uses mkdirs, which creates every missing level.
        File sdcard_app_file = new File( AppConfig.SDCARD_APP_PATH );
        if(!sdcard_app_file.exists())
    		sdcard_app_file.mkdir();
        
        File thumb_file = new File( AppConfig.SDCARD_THUMB );
        if(!thumb_file.exists())
    		thumb_file.mkdirs();
	}
}
