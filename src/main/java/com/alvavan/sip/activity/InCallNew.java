/*
 * Runs the in-call screen for the one call the call manager holds. It shows the caller, the state
 * and the timers, and keeps a notification for the call. Call-state callbacks and media errors
 * arrive through ICallListener and are posted to the handler, so all view changes run on the UI
 * thread in the order they came. On-screen buttons reach the call through
 * handleOnScreenButtonClick. Teardown goes through MSG_FINISH and terminate(), which needs
 * initInCallScreen to have run first.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sip.CallMgr;
import com.alvavan.sip.Media;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.ICall;
import com.alvavan.sip.ua.ICallListener;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

public class InCallNew extends Activity implements ICallListener {

	private static final int MSG_FINISH = 100;
	private static final int MSG_STATE = 101;
	private static final int MSG_TOPUP = 102;
	private static final int MSG_SEND_ERROR = 103;

	/**
	 * One id is shared by every notify and cancel, so each new status replaces the last
	 * notification, and one cancel clears it.
	 */
	private int MAKECALL_ID = 1;

	private CallMgr callMgr;
	private ICall call;
	private TextView view_status;
	private TextView timeLeftView;
	private Chronometer elapsedTimeView;
	private boolean isIncoming;
	private CallState state;
	private String[] callState_names;

	/**
	 * These public flags hold the button state; each toggle handler flips its flag before it
	 * applies the flag to the call.
	 */
	public boolean dialpadVisible = false;
	public boolean canMute = false;
	public boolean muteIndicatorOn = false;
	public boolean speakerOn = false;
	public boolean canHold = false;
	public boolean onHold = false;
	
		
	/**
	 * True from the first UA_STATE_INCALL until an idle state stops the chronometer, so hold and
	 * resume do not restart the elapsed time.
	 */
	private boolean startTimer;

	private PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;
	private String statusMessage;

	private ViewGroup mMainFrame;
	private ViewGroup mInCallPanel;
	private InCallTouchUi mInCallTouchUi;
	
	/**
	 * Set on the listener thread when the call first reaches UA_STATE_INCALL, and read in
	 * terminate() to decide whether to refresh the user.
	 */
	private boolean isConnected;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// A top-up end offers a recharge. Both buttons end in MSG_FINISH, so the screen closes
			// whichever one is chosen.
			case MSG_TOPUP:
				new AlertDialog.Builder(InCallNew.this).setMessage(R.string.topup_dialog)
						.setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new Thread() {
									public void run() {
										// Recharge is started before MSG_FINISH is posted, so it
										// opens while this screen tears down.
										startActivity(new Intent(InCallNew.this, Recharge.class));										
										handler.sendEmptyMessage(MSG_FINISH);
									}
								}.start();
							}

						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.sendEmptyMessage(MSG_FINISH);
							}
						}).show();
				break;
			case MSG_FINISH:
				notificationManager.cancel(MAKECALL_ID);
				terminate();
				break;
			case MSG_STATE:
				// The state is stored before the refresh because updateViewStatus and
				// updateInCallBackground both read the field.
				state = (CallState) msg.obj;
				updateViewStatus();
				break;
			case MSG_SEND_ERROR:
				// This only hangs up; the screen closes later through the idle state like any
				// other ended call.
				internalHangup();
				break;
			default:
				break;
			}
		}
	};
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      Log.i("mediaring", "InCallNew onCreate()");
	      
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	      
	      setContentView(R.layout.incall_screen);
	      
	      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      callState_names = getResources().getStringArray(R.array.call_states);
			    	        
	      callMgr = SunnoFactory.getCallMgr();

	      // With no call manager there is nothing to tear down, so the screen finishes at once and
	      // onCreate stops here.
	      if (this.callMgr == null) {
	    	  Log.e("mediaring", "callMgr==null");
	    	  notificationManager.cancel(MAKECALL_ID);  
	    	  startActivity(new Intent(this, DialerPadActivity.class));	    	  
	    	  finish();
	    	  return;
	      }
	      
	      call = callMgr.getCall();
	      if (call == null) {
	    	  Log.e("mediaring", "call==null");
	    	  notificationManager.cancel(MAKECALL_ID); 
	    	  startActivity(new Intent(this, DialerPadActivity.class));	    	  
	    	  // The message is handled only after onCreate returns, so initInCallScreen has
	    	  // already set mInCallTouchUi by the time terminate() uses it.
	    	  handler.sendEmptyMessage(MSG_FINISH);
	      }
	      
	      // The listener is registered even when call is null. terminate() removes it, or
	      // onDestroy when the screen goes without terminate().
	      callMgr.addCallListener(this);         

	      isIncoming = false;

	      if (call != null) {
		      isIncoming = call.isIncomingCall(); 
		      if (isIncoming) {
		    	  // For an incoming call the ring starts here at once, routed by the current
		    	  // speakerphone setting, before any state arrives.
		    	  callMgr.playRing(this, Media.isSpeakerphoneOn(this), true); 
		      } 
	      }
	      
	      initInCallScreen();

	      final String tickerText = isIncoming ? "Incoming" : "Dialing";
	      if (call != null) {
	    	  displayNotification(tickerText, call.getRemoteName());
	      }

	      final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

	      int lock = PowerManager.PARTIAL_WAKE_LOCK;

	      Log.e("ProximitySensor", "start");
	      // The SDK string is parsed as an int. At level 7 or below only a partial lock is used.
	      // Newer devices get the proximity screen-off lock only when the user has it enabled, and
	      // a partial lock otherwise.
	      if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) { // Android Eclair
	          lock = PowerManager.PARTIAL_WAKE_LOCK;
	      } else {
	    	  if (SunnoFactory.getUser().useProximitySensor()) {
	    		  lock = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
	    	  }
	    	  
	    	  Log.e("ProximitySensor", "lock: " + lock);
	      }	

	      wakeLock = pm.newWakeLock(lock, "InCallNew");
	      // Acquired once per onCreate and released in terminate(), or in onDestroy when the screen
	      // goes without terminate().
	      wakeLock.acquire();
	      
	      // Volume buttons should control call volume, not ring or media 
	      setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	      
	  }
	  
	  /**
	   * Each key is sent as one info request on the live call. After a hangup sets call to null,
	   * keys are dropped.
	   */
	  public void processDTMF(char number) {
		  if (call != null) {
			  call.info(number);
		  }
	  }
	  
	  public void handleOnScreenButtonClick(int resId) {
		  switch(resId) {
		  case R.id.answerButton:
			  internalAnswer();
			  break;
		  case R.id.rejectButton:
		  case R.id.endButton:
			  internalHangup();
			  break;			  
		  case R.id.holdButton:
			  onHoldClick();
			  break;
		  case R.id.dialpadButton:
			  onShowHideDialpad();
			  break;
		  case R.id.muteButton:
			  onMuteClick();
			  break;
		  case R.id.speakerButton:
			  onSpeakerClick();
			  break;
		  }
	  }
	  
	  private void internalAnswer() {
		  if (call != null) {
			  call.accept(this);
			  // Answering always starts on the earpiece, whatever the speaker flag held before.
			  speakerOn = false;
			  call.setSpeaker(speakerOn);
			  
			  mInCallTouchUi.updateInCallControls();
			  
		  }
		  
		  updateViewStatus();
	  }
	  
	  private void internalHangup() {
		  
		  notificationManager.cancel(MAKECALL_ID);

		  // Closing an open dialpad first makes the call panel visible again for the final status.
		  if (dialpadVisible) {
			  onShowHideDialpad();
		  }
		  
		  updateViewStatus();
		  
		  if (call != null) {
			  call.hangup();
		  }
		  // Clearing call makes the later button, DTMF and notification paths skip the finished
		  // call.
		  this.call = null;
	  }
	  
	  private void onShowHideDialpad() {
		  dialpadVisible = !dialpadVisible;
		  mInCallTouchUi.updateDialpad(dialpadVisible);
		  mInCallTouchUi.updateInCallControls();

		  if (dialpadVisible) {
			  // The dialpad and the call panel take turns on screen: one is hidden while the other
			  // shows.
			  mInCallPanel.setVisibility(View.GONE);
		  } else {
			  mInCallPanel.setVisibility(View.VISIBLE);
		  }
	  }
	  
	  private void onMuteClick() {
		  muteIndicatorOn = !muteIndicatorOn;
		  if (call != null) {
              call.setMute(muteIndicatorOn);
		  }
		  mInCallTouchUi.updateInCallControls();
	  }
	  
	  private void onSpeakerClick() {
		  speakerOn = !speakerOn;
		  if (call != null) {
			  call.setSpeaker(speakerOn);
		  }
		  mInCallTouchUi.updateInCallControls();
	  }

	  private void onHoldClick() {
		  onHold = !onHold;
		  if (call != null) {
			  call.setHold(onHold);
		  }
		  mInCallTouchUi.updateInCallControls();
	  }
	  
	  private void initInCallScreen() {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);			

	      mMainFrame = (ViewGroup) findViewById(R.id.mainFrame);
	      mInCallPanel = (ViewGroup) findViewById(R.id.inCallPanel);

	      view_status = (TextView) mInCallPanel.findViewById(R.id.upperTitle);
	      elapsedTimeView = (Chronometer) mInCallPanel.findViewById(R.id.elapsedTime);
	      timeLeftView = (TextView) mInCallPanel.findViewById(R.id.timeLeft);     
	      
	      TextView displayName = (TextView) mInCallPanel.findViewById(R.id.name);
	      if (call != null) {
	    	  displayName.setText(call.getRemoteName());
	      }
	      
	      ImageView photo = (ImageView) mInCallPanel.findViewById(R.id.photo);
	      photo.setImageResource(R.drawable.logo_sunno_transparent);

	      mInCallTouchUi = (InCallTouchUi) findViewById(R.id.inCallTouchUi);
	      
	      mInCallTouchUi.setInCallScreenInstance(this);
	      
	      mInCallTouchUi.startDialerSession();
	  }
	  
	  @Override
	  protected void onDestroy() {
	    Log.i("mediaring", "InCallNew onDestroy()");
	    if (callMgr != null) callMgr.removeCallListener(this);
	    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	    super.onDestroy();
	  }

	  @Override
	  protected void onPause() {
	    Log.i("mediaring", "InCallNew onPause()");
	    super.onPause();
	  }
	  
	  @Override
	  protected void onResume() {
	    Log.i("mediaring", "InCallNew onResume()");
	    super.onResume();

	    if (call != null) {
	    	// The speaker flag is applied to the call again on each resume, so the audio route
	    	// matches the button after the screen comes back.
	    	call.setSpeaker(speakerOn);
	    }
	    mInCallTouchUi.updateInCallControls();

	  }

	  private void updateInCallBackground() {
		  // States not listed below, such as ringing or trying, keep this default background. An
		  // idle call that never connected keeps it as well.
		  int backgroundResId = R.drawable.bg_in_call_gradient_unidentified;
		  Log.i("mediaring", "updateInCallBackground: " + state);
		  
		  switch (state) {
		  case UA_STATE_IDLE:
			  // Only a call whose timer ran gets the ended background, and the chronometer then
			  // freezes at the final duration.
			  if (startTimer) {
				  backgroundResId = R.drawable.bg_in_call_gradient_ended;

				  elapsedTimeView.stop();
				  startTimer=false;
			  }
			  break;
		  case UA_STATE_INCALL:
			  backgroundResId = R.drawable.bg_in_call_gradient_connected;
			  
			  timeLeftView.setVisibility(View.GONE);
			  elapsedTimeView.setVisibility(View.VISIBLE);

			  if (!startTimer) {
				  Log.i("mediaring", "InCallNew start timer");
				  // The base is now, so the chronometer counts from zero at connect. With
				  // startTimer set, a later INCALL after HOLD keeps counting.
				  elapsedTimeView.setBase(SystemClock.elapsedRealtime());
				  elapsedTimeView.start();
				  startTimer=true;
			  }
			  break;
		  case UA_STATE_PROGRESS:
			  if (call != null) {
				  String time_left = call.getTimeLeftInMins();
				  // When the time left is "0" the text is not changed, but the view is still made
				  // visible with whatever it showed before.
				  if (!"0".equals(time_left)) {
					  timeLeftView.setText("Time-Left: " + time_left);
				  }
				  
				  timeLeftView.setVisibility(View.VISIBLE);
			  }
			  break;
		  case UA_STATE_HOLD:
			  backgroundResId = R.drawable.bg_in_call_gradient_on_hold;
			  break;
		  }
		  
		  mMainFrame.setBackgroundResource(backgroundResId);

	  }
	  
	  /**
	   * This is the normal teardown path: stop the dialer session, drop the listener, refresh the
	   * user after an outgoing call that connected, release the lock, then finish.
	   */
	  private void terminate() {
		  
		  mInCallTouchUi.stopDialerSession();
		  
		  callMgr.removeCallListener(this);
		  
		  if (isConnected && !isIncoming) {
			  SunnoFactory.updateUser();		  
		  }
		  			  
		  if (wakeLock.isHeld()) wakeLock.release();
		  
		  finish();
	  }
	  
	  private void updateViewStatus() {

	      // The label is looked up by the enum ordinal, so the call_states array must list names
	      // in the same order as CallState.
	      String text = callState_names[state.ordinal()];
	  
	      if ((call != null) && (state != CallState.UA_STATE_IDLE)) {
	    	  displayNotification(text, call.getRemoteName());
	      }

		  // At idle the call's reason text, when present, replaces the state name, so the user
		  // sees why the call ended.
		  if ((call != null) && (state == CallState.UA_STATE_IDLE)) {
			  String reason = call.getReasonText();
			  if (reason != null) {
				  text = reason;
			  }
		  }
	      view_status.setText(text);
		  
	      // Mute and hold are offered only while connected or on hold; all other states turn both
	      // off.
	      switch(state) {
	      case UA_STATE_INCALL:
	      case UA_STATE_HOLD:
	    	  canMute = true;
	    	  canHold = true;
	    	  break;
	      default:
	    	  canMute = false;
	    	  canHold = false;
	      }
	      
	      mInCallTouchUi.updateState(state);
	      
		  updateInCallBackground();
	  }
	  
	/**
	 * This runs on the call manager's thread. Each state is posted to the handler with its
	 * message, so the UI draws every state in order; the ring and tone calls are made here
	 * directly.
	 */
	@Override
	public void onCallState(CallState state) {
		Log.i("mediaring", "InCallNew " + state.toString());
		
		// The state is posted before the switch, so the screen shows idle before any top-up dialog
		// or delayed finish.
		handler.obtainMessage(MSG_STATE, state).sendToTarget();
		
		switch (state) {
		case UA_STATE_IDLE:
			boolean topup = false;
			if (call != null) {
				int call_error = call.getReasonCause();
				// If the end cause is 8304 or 8312, the top-up dialog opens instead of the timed
				// close. For example, cause 8304 sets topup and posts MSG_TOPUP, and cause 0 posts
				// MSG_FINISH after 2000 ms.
				int[] CALL_TOPUP_CAUSE_CODES = { 8304, 8312 };
				for (int error : CALL_TOPUP_CAUSE_CODES) {
					if (call_error == error) {
						topup = true;
						break;
					}
				}
			}

			if (topup) {
				handler.sendEmptyMessage(MSG_TOPUP);

			} else {
				handler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
			}

			break;

		case UA_STATE_RINGING:
			callMgr.playRing(this, false, false);
			break;
		case UA_STATE_TRYING:
			callMgr.playLocalRing(this, false, false);
			break;
		case UA_STATE_PROGRESS:
			callMgr.stopRing();
			break;
		case UA_STATE_INCALL:
			// This is set once and never cleared, so a connected outgoing call still refreshes the
			// user after a later hold or idle.
			isConnected = true;
			break;
		default:
			break;
		}

	}
	
	/**
	 * The body is empty, so the back key does nothing; the screen leaves only through a hangup or
	 * teardown path.
	 */
	@Override
	public void onBackPressed() {
		
	}
		
    private void displayNotification(String tickerText, String contentText) {
    	
		// Set the icon, scrolling text and timestamp
    	int icon = R.drawable.ic_incall_answer;
		long when = System.currentTimeMillis();
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(icon).setTicker(tickerText).setWhen(when);
		
		// Set the text of the notification
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		// Tapping the notification reopens this activity as a new task. Request code 0 and flags 0
		// give the same PendingIntent for every status.
		Intent notificationIntent = new Intent(this, InCallNew.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		Notification notification = builder.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		notificationManager.notify(MAKECALL_ID, notification);

    }

	@Override
	public void onSendMediaError(String what) {
		Log.i("mediaring", "InCallNew onSendMediaError" + what);
		// Media errors come in off the UI thread, so the hangup is posted to the handler rather
		// than run here.
		handler.sendEmptyMessage(MSG_SEND_ERROR);	
	}

}
