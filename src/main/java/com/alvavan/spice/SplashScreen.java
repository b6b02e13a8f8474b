package com.alvavan.spice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.alvavan.sip.activity.Options;

public class SplashScreen extends Activity {
	
	private static final int SPLASHSCREEN_ACTIVITY_RESULT = 1;
	private Thread mSplashThread;
	private static final int MSG_DONE = 1;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// With option 0 the app goes straight to registration. Otherwise the Options screen
			// runs first, and onActivityResult continues to registration whatever result it
			// returns. A splash the user has left with back starts neither.
			switch (msg.what) {
			case MSG_DONE:
				if (isFinishing())
					break;
				int option = SunnoFactory.getConfigurationInt("option", 0);
				if (option == 0) {
					SunnoFactory.gotoRegistration(SplashScreen.this, true, true, false, false);
					finish();
				} else {
					Intent intent = new Intent(SplashScreen.this, Options.class);
					startActivityForResult(intent, SPLASHSCREEN_ACTIVITY_RESULT);
				}
				break ;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		SunnoFactory.loadConfigurations(this);

		mSplashThread =  new Thread() {
			@Override
			public void run() {
				try {
					// wait and notifyAll both lock the thread object itself, because inside run()
					// "this" is mSplashThread, so a touch ends the 5 s wait early.
					synchronized(this){
						// Wait given period of time or exit on touch
						wait(5000);
					}
				}
				catch(InterruptedException ex){                    
				}

				// Posting through the handler moves navigation back onto the UI thread.
				handler.sendEmptyMessage(MSG_DONE);
			}
		};
		
		mSplashThread.start();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// Any touch down wakes the splash thread; later touches after it ends have no effect.
		if(evt.getAction() == MotionEvent.ACTION_DOWN)
		{
			synchronized(mSplashThread){
				mSplashThread.notifyAll();
			}
		}
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SunnoFactory.gotoRegistration(this, true, true, false, false);
		finish();
	}
}
