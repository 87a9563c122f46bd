/*
 * Runs the screen for one active SIP call through pjsua2: it shows the ringing, calling and
 * connected states, answers and hangs up, and handles mute, hold, audio routing, DTMF from a
 * dialpad, transfer, and merging calls into a conference. Call events arrive as Messages on the
 * static handler_, which is set only between onResume and onPause. handleMessage passes each
 * CallInfo to updateCallState, which drives the ringtone, the button row, the header text and the
 * timer. The active call is Pjsua2Manager.currentCall, while other calls wait in CallManager's
 * list; onNewIntent swaps them, and setUpExistingCall promotes a waiting call or finishes the
 * activity when the active one ends. Proximity readings switch between a bright wake lock and a
 * screen-off wake lock.
 */
package com.dradalix.pbx.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.interfaces.DialpadCallback;
import com.dradalix.pbx.interfaces.MergeCallsCallback;
import com.dradalix.pbx.ui.adapter.DialpadAdapter;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

import java.util.List;

/**
 * Acts as the Handler.Callback for call events, the click listener for the control buttons and the
 * listener for proximity readings.
 */
public class CallActivity extends Activity implements Handler.Callback, View.OnClickListener, SensorEventListener
{
	private PowerManager pm;
	/**
	 * wl keeps the screen bright and wakes it, and screenOffLock blanks it while the phone is held
	 * near the face. applyProximity keeps at most one of them held.
	 */
	private PowerManager.WakeLock wl, screenOffLock;
	/**
	 * The level passed to newWakeLock when screenOffLock is created.
	 */
	private int screenOffLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

	public SensorManager sensorManager;
	public Sensor proximitySensor;
	/**
	 * The distance below which a proximity reading counts as near.
	 */
	static final float PROXIMITY_THRESHOLD = 3.1f;
	private static final String TAG = "CallActivity";

	Vibrator vibrator;
	Ringtone ringtone;
	/**
	 * Guards startRing and stopRing so ringing starts only once and each stop undoes exactly one
	 * start.
	 */
	Boolean isRinging = false;

	/**
	 * Set to handler in onResume and cleared in onPause, so messages sent through it reach
	 * handleMessage only while this screen is in the foreground.
	 */
	public static Handler handler_;
	/**
	 * This is static, so it is shared by every instance. It holds the most recent CallInfo given
	 * to updateCallState.
	 */
	private static CallInfo lastCallInfo;
	TextView nameField, numberField, statusField, dialText;
	ImageView clearButton, conferenceList;
	Chronometer timerField;
	ImageButton muteButton, holdButton, contactsButton, audioButton, dialpadButton, speakerButton, conferenceButton;
	BluetoothHeadset mBluetoothHeadset;
	GridView gridview;
	HorizontalScrollView textScroll;
	/**
	 * The grid height from the last layout pass. The dialpad adapter is rebuilt only when the
	 * height changes.
	 */
	private int mGridLastHeight = 0;

	/**
	 * Arguments to callHandlerLayout. REJECT_ONLY shows only the hang-up control;
	 * ACCEPT_AND_REJECT shows accept and reject and hides the button row.
	 */
	private final int REJECT_ONLY = 1, ACCEPT_AND_REJECT = 2;
	private final Handler handler = new Handler(this);
	/**
	 * Means wait 0 ms, vibrate 1000 ms, pause 1000 ms. startRing repeats it from index 0 until
	 * vibrator.cancel.
	 */
	long[] vibratePattern = new long[] { 0, 1000, 1000 };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DoNotDimScreen");

		try
		{
			// If the lookup throws, screenOffLockLevel keeps its initial value.
			screenOffLockLevel = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
		}
		catch (Throwable t)
		{
		}

		// Any stale hold is released and the bright lock is taken, so the screen starts on
		// whatever the sensor reports later.
		screenOffLock = pm.newWakeLock(screenOffLockLevel, "DoOffTheScreen");
		if (screenOffLock.isHeld())
		{
			screenOffLock.release();
		}

		if (!wl.isHeld())
		{
			wl.acquire();
		}

		Window window = getWindow();
		// Lets the call screen appear over, and dismiss, the lock screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Starts with accept and reject shown. This branch does not read dialpadButton, which is
		// still unassigned at this point. updateCallState switches to REJECT_ONLY for outgoing or
		// confirmed calls.
		callHandlerLayout(ACCEPT_AND_REJECT);

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		nameField = (TextView) findViewById(R.id.name_field);
		numberField = (TextView) findViewById(R.id.number_field);
		timerField = (Chronometer) findViewById(R.id.timer_field);
		statusField = (TextView) findViewById(R.id.status_field);

		muteButton = (ImageButton) findViewById(R.id.mute_button);
		holdButton = (ImageButton) findViewById(R.id.hold_button);
		speakerButton = (ImageButton) findViewById(R.id.speaker_button);
		audioButton = (ImageButton) findViewById(R.id.audio_button);
		conferenceButton = (ImageButton) findViewById(R.id.conference_button);
		dialpadButton = (ImageButton) findViewById(R.id.dialpad_button);
		contactsButton = (ImageButton) findViewById(R.id.contacts_button);
		conferenceList = (ImageView) findViewById(R.id.conference_list);

		clearButton = (ImageView) findViewById(R.id.clear_button);
		dialText = (TextView) findViewById(R.id.text_box);
		textScroll = (HorizontalScrollView) findViewById(R.id.text_scroll);
		gridview = (GridView) findViewById(R.id.gridview);
		BluetoothAdapter bmAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter.
		if (bmAdapter != null)
		{
			// mProfileListener receives the headset proxy asynchronously and fills
			// mBluetoothHeadset.
			bmAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
		}

		gridview.setVerticalScrollBarEnabled(false);
		gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int currentHeight = gridview.getHeight();

				// Each cell size is derived from the measured grid: a height of 415 gives
				// (415-15)/4 = 100 px per row over 4 rows, and a width of 310 gives (310-10)/3 =
				// 100 px per column over 3 columns.
				if (mGridLastHeight != currentHeight)
				{
					mGridLastHeight = currentHeight;
					int rowHeight = (currentHeight - 15) / 4;
					int colWidth = (gridview.getWidth() - 10) / 3;
					// A key press sends the digit as DTMF through addToTextBox and also plays the
					// matching tone locally.
					gridview.setAdapter(new DialpadAdapter(CallActivity.this, rowHeight, colWidth, new DialpadCallback()
					{
						@Override
						public void clickedCharacter(String dialpadChar)
						{
							addToTextBox(dialpadChar);
							makeDtmfSound(dialpadChar);
						}
					}));
				}
			}
		});
		gridview.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent e)
			{
				// To prevent from scrolling GridView
				if (e.getAction() == MotionEvent.ACTION_MOVE)
				{
					return true;
				}
				return false;
			}
		});

		// A long press empties the typed digits; a short press goes to clearButtonPressed and
		// removes only the last one.
		clearButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				dialText.setText("");
				return true;
			}
		});

		muteButton.setOnClickListener(this);
		holdButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		audioButton.setOnClickListener(this);
		conferenceButton.setOnClickListener(this);
		dialpadButton.setOnClickListener(this);
		contactsButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		conferenceList.setOnClickListener(this);

		// Handles the launching intent the same way as a later one, so the chosen call becomes
		// current.
		onNewIntent(getIntent());

		setConferenceButtonUI();
	}
	
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
	{
		// On connect it stores the proxy, shows the audio-route button in place of the speaker
		// button and tells ActivityHelper a Bluetooth device is on. The loop over connected
		// devices only logs.
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			if (profile == BluetoothProfile.HEADSET)
			{
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				ActivityHelper.setBluetoothDeviceOn(CallActivity.this, true);
				
				if (audioButton != null)
				{
					audioButton.setVisibility(View.VISIBLE);
					speakerButton.setVisibility(View.INVISIBLE);
				}

				List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
				for (BluetoothDevice device : devices)
				{
					if (mBluetoothHeadset.isAudioConnected(device))
					{
						Log.d(TAG, "Bluetooth device connected");
					}
				}
			}
		}

		// Undoes the swap, restoring the speaker button.
		public void onServiceDisconnected(int profile)
		{
			if (profile == BluetoothProfile.HEADSET)
			{
				mBluetoothHeadset = null;
				audioButton.setVisibility(View.INVISIBLE);
				speakerButton.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers this instance as current and publishes handler so call events start arriving.
		AppController.getInstance().setCurrentActivity(this);
		handler_ = handler;

		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		if (screenOffLock.isHeld())
		{
			screenOffLock.release();
		}
		if (!wl.isHeld())
		{
			wl.acquire();
		}

		// The timer stays hidden until updateCallState sees CONFIRMED and swaps it in for the
		// status text.
		timerField.setVisibility(View.GONE);
		statusField.setVisibility(View.VISIBLE);

		// With no current call, a waiting call is promoted, or the screen finishes if none is
		// left.
		if (Pjsua2Manager.getInstance().currentCall == null)
		{
			setUpExistingCall();
		}
		else
		{
			try
			{
				lastCallInfo = Pjsua2Manager.getInstance().currentCall.getInfo();
				updateCallState(lastCallInfo);
				setConferenceButtonUI();

				// Controls stay disabled until the call is confirmed; onCallConfirm re-enables
				// them.
				if (lastCallInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
				{
					dialpadButton.setEnabled(false);
					muteButton.setEnabled(false);
					holdButton.setEnabled(false);
					conferenceButton.setEnabled(false);
					Log.d(TAG, "call not confirmed");
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		MyCall call;
		// When the extra is absent, callId is -5. If no call matches, the intent is ignored and
		// nothing changes.
		int callId = intent.getIntExtra(CallManager.CALL_ID, -5);
		call = CallManager.findCallWithId(callId);
		if (call == null)
		{
			return;
		}

		// If the last waiting call is in a conference and there is no current call, the intent's
		// call is simply adopted.
		if (CallManager.getLastCall() != null && CallManager.getLastCall().isInConference && Pjsua2Manager.getInstance().currentCall == null)
		{
			Pjsua2Manager.getInstance().currentCall = call;
		}
		else if (Pjsua2Manager.getInstance().currentCall != null && Pjsua2Manager.getInstance().currentCall != call)
		{
			Pjsua2Manager.getInstance().holdCall();
			if (!CallManager.getCallList().contains(Pjsua2Manager.getInstance().currentCall))
			{
				CallManager.getCallList().add(Pjsua2Manager.getInstance().currentCall);
			}

			Pjsua2Manager.getInstance().currentCall = call;
		}
		else
		{
			Pjsua2Manager.getInstance().currentCall = call;
		}
		// The waiting list holds only calls that are not current, so the new current call is
		// removed from it.
		CallManager.getCallList().remove(call);

		// The mute and hold buttons are set to match the flags of the call now shown.
		if (call.isMuted)
		{
			muteButton.setSelected(true);
		}
		else
		{
			muteButton.setSelected(false);
		}

		if (call.isOnHold)
		{
			holdButton.setSelected(true);
		}
		else
		{
			holdButton.setSelected(false);
		}
	}

	private void setUpExistingCall()
	{
		// Runs only when there is no current call or the current one has hung up.
		if (Pjsua2Manager.getInstance().currentCall == null || (Pjsua2Manager.getInstance().currentCall != null && Pjsua2Manager.getInstance().currentCall.hungUp))
		{
			if (CallManager.getCallList().size() > 0)
			{
				// Audio of the last waiting call is resumed before it becomes current: a
				// conference member is unmuted along with the others, and a single call is taken
				// off hold.
				handleOldCallsOnComeBack();

				Pjsua2Manager.getInstance().currentCall = CallManager.getLastCall();
				CallManager.popCallList();

				try
				{
					lastCallInfo = Pjsua2Manager.getInstance().currentCall.getInfo();
					updateCallState(lastCallInfo);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				setConferenceButtonUI();
			}
			else
			{
				// No calls remain, so the screen closes and ActivityHelper.activityTransition is
				// set.
				ActivityHelper.activityTransition = true;
				finish();
			}
		}
	}

	private void handleOldCallsOnComeBack()
	{
		if(CallManager.getLastCall().isInConference)
		{
			Pjsua2Manager.getInstance().muteAllCalls(false);
		}
		else
		{
			Pjsua2Manager.getInstance().unHoldCall(CallManager.getLastCall());
		}
	}
	
	private void makeDtmfSound(String dialpadChar)
	{
		// A new generator is made for each key and released after the 100 ms tone by a Runnable
		// posted to this thread's looper. For example, "#" is index 11.
		final ToneGenerator dtmfGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		// TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9, then TONE_DTMF_S (*) is 10 and TONE_DTMF_P (#) 11.
		dtmfGenerator.startTone("0123456789*#".indexOf(dialpadChar), 100);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dtmfGenerator.release();
			}
		}, 100);
	}

	public void acceptCall(View v)
	{
		// Ringing is stopped first, which also puts the audio in MODE_IN_COMMUNICATION before the
		// call is answered with 200 OK.
		stopRing();

		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

		try
		{
			Pjsua2Manager.getInstance().saveExternalAudioMode();
			Pjsua2Manager.getInstance().currentCall.answer(prm);
			
			CallManager.makeOngoingCallNotification(getApplicationContext(), Pjsua2Manager.getInstance().currentCall);
			// Recorded as an incoming call type after the ongoing-call notification is posted.
			Pjsua2Manager.getInstance().currentCall.callType = CallLog.Calls.INCOMING_TYPE;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		// Switches to the hang-up-only layout even if answering threw.
		callHandlerLayout(REJECT_ONLY);
	}

	public void hangupCall(View v)
	{
		// In a conference with nothing left to merge, every call is hung up, the waiting list is
		// cleared and notification -1 is cancelled. Otherwise only the current call ends.
		if (CallManager.conferenceStarted() && !CallManager.hasCallsToMerge())
		{
			CallManager.hangupAllCalls();
			CallManager.getCallList().clear();
			AppController.getInstance().notificationManager.cancel(-1);
			Log.d(TAG, "All calls hungup");
		}
		else
		{
			Pjsua2Manager.getInstance().hangupCall();
			Log.d(TAG, "One call hung up");
		}

		// Afterwards a waiting call is promoted, or the screen finishes.
		setUpExistingCall();
	}

	@Override
	public boolean handleMessage(Message m)
	{
		switch (m.what)
		{
			case Pjsua2Manager.MSG_TYPE.CALL_STATE:
				lastCallInfo = (CallInfo) m.obj;
				updateCallState(lastCallInfo);
				// Only a confirmed outgoing call (UAC role) gives the short 100 ms vibration.
				if (lastCallInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && lastCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
				{
					vibrator.vibrate(100);
				}
				break;
			case Pjsua2Manager.MSG_TYPE.CALL_MEDIA_STATE:
				if (Pjsua2Manager.getInstance().currentCall != null && Pjsua2Manager.getInstance().currentCall.vidWin != null)
				{
					// Re-apply the current configuration once a video window exists
					onConfigurationChanged(getResources().getConfiguration());
				}
				break;
			default:
				// Returning false leaves message types other than these two unhandled.
				return false;
		}
		return true;
	}

	private void updateCallState(CallInfo lastCallInfo)
	{
		String status = "";

		if (lastCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
		{
			// An outgoing call never needs the accept button.
			callHandlerLayout(REJECT_ONLY);
		}

		// Call states are compared by their swig ordinal, and everything before CONFIRMED is
		// setup. An incoming call rings and shows "Incoming call..". An outgoing call shows
		// "Ringing..." once EARLY and "Calling..." before that.
		if (lastCallInfo.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
		{
			if (lastCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)
			{
				status = "Incoming call..";
				startRing();
			}
			else
			{
				// outgoing call
				if (lastCallInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue())
				{
					status = "Ringing...";
				}
				else
				{
					status = "Calling...";
				}
			}
		}
		else if (lastCallInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
		{
			// Ringing applies only to incoming calls, so it stops only for them.
			if (lastCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)
			{
				stopRing();
			}

			callHandlerLayout(REJECT_ONLY);
			status = lastCallInfo.getStateText();

			if (lastCallInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
			{
				statusField.setVisibility(View.GONE);
				timerField.setVisibility(View.VISIBLE);
				// The timer is started from the call's own start time. onCallConfirm then
				// re-enables the controls.
				setStartTimeOfCall(lastCallInfo);
				onCallConfirm();
			}
			else if (lastCallInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			{
				// On disconnect the reason is shown and another call is promoted. The early return
				// skips the header update for the ended call.
				status = "Call disconnected: " + lastCallInfo.getLastReason();
				statusField.setText(status);
				setUpExistingCall();
				return;
			}

		}

		// The conference header replaces the caller details while a conference runs and no calls
		// are waiting to merge.
		if (CallManager.conferenceStarted() && !CallManager.hasCallsToMerge())
		{
			showConferenceHeader();
		}
		else
		{
			conferenceList.setVisibility(View.GONE);
			String name = CallManager.getCallerName(lastCallInfo, getApplicationContext());
			// Without a contact name, the number goes in the name field and the number field is
			// left empty.
			if (!"".equals(name))
			{
				nameField.setText(name);
				numberField.setText(CallManager.getCallerNumber(lastCallInfo));
			}
			else
			{
				nameField.setText(CallManager.getCallerNumber(lastCallInfo));
				numberField.setText("");
			}
			// A state text of "NULL" is shown as blank.
			statusField.setText(status.equals("NULL") ? "" : status);
		}
	}

	private void setStartTimeOfCall(CallInfo lastCallInfo)
	{
		// The displayed call is found by id in the full call list. If getInfo fails for one entry,
		// that entry is skipped and the rest are still checked.
		for (MyCall call : CallManager.getFullCallList())
		{
			try
			{
				// startTime is set only once per call, so a repeated CONFIRMED update does not
				// restart the timer. The timer shows the confirmed call's time.
				if (lastCallInfo.getId() == call.getInfo().getId())
				{
					if (call.startTime == null)
					{
						call.startTime = SystemClock.elapsedRealtime();
					}
					timerField.setBase(call.startTime);
					timerField.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void startRing()
	{
		if (isRinging)
		{
			return;
		}

		isRinging = true;
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// In normal ringer mode the ringtone plays through the speaker in MODE_NORMAL. In vibrate
		// mode the pattern repeats. In silent mode nothing plays, though isRinging is still set.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			ringtone.play();
		}
		else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
		{
			vibrator.vibrate(vibratePattern, 0);
		}
	}

	private void stopRing()
	{
		if (!isRinging)
		{
			return;
		}

		isRinging = false;
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Every stop moves audio back to MODE_IN_COMMUNICATION for the call, then undoes whichever
		// ring output matches the current ringer mode.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			ringtone.stop();
			audioManager.setSpeakerphoneOn(false);
		}
		else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
		{
			vibrator.cancel();
		}
	}

	private void showConferenceHeader()
	{
		nameField.setText("Conference Call");
		conferenceList.setVisibility(View.VISIBLE);
		numberField.setText(CallManager.numberOfCalls() + " People");
		// conferenceStartTime is set once and shared, so the timer counts from the first time the
		// header appeared.
		if (CallManager.conferenceStartTime == null)
		{
			CallManager.conferenceStartTime = SystemClock.elapsedRealtime();
		}
		timerField.setBase(CallManager.conferenceStartTime);
		timerField.start();
	}

	private void onCallConfirm()
	{
		dialpadButton.setEnabled(true);
		muteButton.setEnabled(true);
		holdButton.setEnabled(true);
		conferenceButton.setEnabled(true);
		Log.d(TAG, "conference enabled");
	}

	private void holdButtonClicked()
	{
		// The selection is toggled first, and the new state decides whether to hold or unhold.
		holdButton.setSelected(!holdButton.isSelected());
		if (holdButton.isSelected())
		{
			if (!Pjsua2Manager.getInstance().currentCall.isInConference)
			{
				Pjsua2Manager.getInstance().holdCall();
				Log.d(TAG, "Hold : one call");
			}
			else
			{
				CallManager.holdAllCalls();
				Log.d(TAG, "Hold : conference call");
			}
		}
		else
		{
			// Unholding also clears the mute selection.
			if (muteButton.isSelected())
			{
				muteButton.setSelected(false);
			}

			if (!Pjsua2Manager.getInstance().currentCall.isInConference)
			{
				Pjsua2Manager.getInstance().unHoldCall();
				Log.d(TAG, "UnHold : one call");
			}
			else
			{
				// A conference is unheld call by call, so its calls are merged again afterwards.
				CallManager.unholdAllCalls();
				mergeCalls();
				Log.d(TAG, "UnHold : conference call");
			}
		}
	}

	private void conferenceButtonClicked()
	{
		conferenceButton.setSelected(!conferenceButton.isSelected());
		// This button has two roles. With nothing to merge, it opens MainActivity with an empty
		// number to place another call, unless the call limit is reached.
		if (!CallManager.hasCallsToMerge())
		{
			if (Pjsua2Manager.getInstance().maxCallsReached())
			{
				ActivityHelper.showAlert(this, getString(R.string.app_name), "Cannot make call. Max call limit reached");
			}
			else
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("contact_number", "");
				ActivityHelper.startActivity(this, intent);
			}
		}
		else
		{
			// Merging needs live audio, so the current call is unheld first.
			if (holdButton.isSelected())
			{
				holdButtonClicked();
			}

			// One waiting call is taken off hold; several are unmuted together. The merge then
			// runs.
			if (CallManager.getCallList().size() == 1)
			{
				Pjsua2Manager.getInstance().unHoldCall(CallManager.getCallList().get(0));
			}
			else
			{
				Pjsua2Manager.getInstance().muteAllCalls(false);
			}

			mergeCalls();
		}
	}

	private void mergeCalls()
	{
		try
		{
			// Waits 500 ms before the first merge attempt.
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		mergeLoop(0);
	}

	/**
	 * count starts at 0 and drops by 1 after each failed attempt, with a 100 ms sleep between
	 * attempts. Retries continue while count > -10, giving up to 11 attempts (0 down to -10)
	 * before the failure alert.
	 */
	private void mergeLoop(final int count)
	{
		Pjsua2Manager.getInstance().mergecalls(new MergeCallsCallback()
		{
			@Override
			public void completion(boolean finished)
			{
				setConferenceButtonUI();

				if (finished)
				{
					showConferenceHeader();
					// On success, all notifications are replaced by one conference notification.
					AppController.getInstance().notificationManager.cancelAll();
					CallManager.makeConferenceNotification(getApplicationContext());
				}
				else
				{
					Log.d(TAG, "merge loop count : " + count);
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (count > -10)
					{
						mergeLoop(count - 1);
					}
					else
					{
						ActivityHelper.showAlert(CallActivity.this, getString(R.string.app_name), "Merge failed. Try again");
					}
				}
			}
		});
	}

	private void setConferenceButtonUI()
	{
		// Shows the merge icon while calls are waiting to merge, and the add-to-conference icon
		// otherwise.
		if (CallManager.hasCallsToMerge())
		{
			conferenceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_merge_button));
		}
		else
		{
			conferenceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toggle_conference_button));
		}
	}

	private void dialpadButtonClicked()
	{
		// Toggles between the dialpad and the control rows.
		dialpadButton.setSelected(!dialpadButton.isSelected());
		LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.button_holder);
		LinearLayout callHandler = (LinearLayout) findViewById(R.id.call_handler);
		LinearLayout dialpadHolder = (LinearLayout) findViewById(R.id.dial_pad);
		if (dialpadButton.isSelected())
		{
			buttonHolder.setVisibility(View.GONE);
			callHandler.setVisibility(View.GONE);
			dialpadHolder.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonHolder.setVisibility(View.VISIBLE);
			callHandler.setVisibility(View.VISIBLE);
			dialpadHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike dialpadButtonClicked, this always closes the dialpad.
	 */
	public void hideDialpad(View v)
	{
		dialpadButton.setSelected(false);
		LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.button_holder);

		LinearLayout callHandler = (LinearLayout) findViewById(R.id.call_handler);
		LinearLayout dialpadHolder = (LinearLayout) findViewById(R.id.dial_pad);

		buttonHolder.setVisibility(View.VISIBLE);
		callHandler.setVisibility(View.VISIBLE);
		dialpadHolder.setVisibility(View.GONE);
	}

	public void transferTo(String number) throws Exception
	{
		// Transfer call
		String destUri = number;
		// Builds the transfer target. A bare "1001" becomes "<sip:1001@" + domain + ">", or
		// "<sip:1001>" when the domain is "*". A target that already starts with "sip:" is only
		// wrapped in angle brackets.
		if (!destUri.startsWith("sip:"))
		{
			if ("*".equals(Pjsua2Manager.getInstance().domain))
			{
				destUri = "<sip:" + destUri + ">";
			}
			else
			{
				destUri = "<sip:" + destUri + "@" + Pjsua2Manager.getInstance().domain + ">";
			}
		}
		else
		{
			destUri = "<" + destUri + ">";
		}

		CallOpParam prm = new CallOpParam();
		// Failures from xfer reach the caller through the throws clause.
		Pjsua2Manager.getInstance().currentCall.xfer(destUri, prm);

	}

	private void contactsButtonClicked()
	{
		contactsButton.setSelected(!contactsButton.isSelected());
		Intent intent = new Intent(this, ContactsActivity.class);
		ActivityHelper.startActivity(this, intent);
	}

	private void callHandlerLayout(int layoutType)
	{

		// Replaces whatever is in call_handler with the chosen layout, so repeated calls do not
		// stack views.
		int callHandlerLayout = R.layout.reject_call;

		LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.button_holder);

		if (layoutType == REJECT_ONLY)
		{
			callHandlerLayout = R.layout.reject_call;
			// With REJECT_ONLY, the button row is left hidden while the dialpad is open.
			if (!dialpadButton.isSelected())
			{
				buttonHolder.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			callHandlerLayout = R.layout.reject_accept_call;
			buttonHolder.setVisibility(View.INVISIBLE);
		}

		ViewGroup callHandler = (ViewGroup) findViewById(R.id.call_handler);
		callHandler.removeAllViews();
		callHandler.addView(getLayoutInflater().inflate(callHandlerLayout, callHandler, false));
	}

	@Override
	public void onClick(View view)
	{
		// Routes each registered button to its handler by view id.
		switch (view.getId())
		{
			case R.id.mute_button:
				ActivityHelper.muteButtonClicked(muteButton);
				break;
			case R.id.hold_button:
				holdButtonClicked();
				break;
			case R.id.speaker_button:
				ActivityHelper.speakerButtonClicked(speakerButton, getApplicationContext());
				break;

			case R.id.audio_button:
				showAudioPopup();
				break;
			case R.id.conference_button:
				conferenceButtonClicked();
				break;
			case R.id.dialpad_button:
				dialpadButtonClicked();
				break;
			case R.id.contacts_button:
				contactsButtonClicked();
				break;
			case R.id.clear_button:
				clearButtonPressed();
				break;
			case R.id.conference_list:
				gotoConferenceList();
				break;
			default:
				break;
		}

	}

	private void showAudioPopup()
	{
		audioButton.setSelected(!audioButton.isSelected());
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.PopupMenu );
		PopupMenu popup = new PopupMenu(ctw, audioButton);

		popup.getMenuInflater().inflate(R.menu.audio_menu, popup.getMenu());

		// The item to check is chosen by position: 2 when Bluetooth SCO is on, 1 when the
		// speakerphone is on, and 0 otherwise.
		if (audioManager.isBluetoothScoOn())
		{
			popup.getMenu().getItem(2).setChecked(true);
		}
		else if (audioManager.isSpeakerphoneOn())
		{
			popup.getMenu().getItem(1).setChecked(true);
		}
		else
		{
			popup.getMenu().getItem(0).setChecked(true);
		}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					// Every choice sets MODE_IN_COMMUNICATION. The speaker and earpiece choices
					// stop SCO first, while the Bluetooth choice leaves the speakerphone flag as
					// it is.
					case R.id.device_speaker:
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.stopBluetoothSco();
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(true);
						break;
					case R.id.ear_piece:
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.stopBluetoothSco();
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(false);
						break;
					case R.id.bluetooth:
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.startBluetoothSco();
						audioManager.setBluetoothScoOn(true);
						break;
				}
				item.setChecked(true);
				return true;
			}
		});
		
		// Dismissing the menu clears the button's selected state whether or not an item was
		// chosen.
		popup.setOnDismissListener(new PopupMenu.OnDismissListener()
		{
			public void onDismiss(PopupMenu menu)
			{
				audioButton.setSelected(false);
			}
		});
		
		popup.show();

	}

	private void gotoConferenceList()
	{
		Intent i = new Intent(this, ConferenceListActivity.class);
		ActivityHelper.startActivity(this, i);
	}

	public void addToTextBox(String digit)
	{
		try
		{
			// The digit is sent as DTMF on the current call and is still appended to the text if
			// sending fails.
			Pjsua2Manager.getInstance().currentCall.dialDtmf(digit);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		dialText.setText("" + dialText.getText() + digit);
		scrollToLast();
	}

	public void clearButtonPressed()
	{
		String text = (String) dialText.getText();
		// Removes the last digit; an empty text stays empty.
		if (text != null && text.length() > 0)
		{
			text = text.substring(0, text.length() - 1);
		}
		dialText.setText(text);
		scrollToLast();
	}

	public void scrollToLast()
	{
		// Posting lets the scroll run after the new text is laid out.
		textScroll.post(new Runnable()
		{
			public void run()
			{
				textScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the dialpad first and leaves the screen only on a second press.
		if (dialpadButton.isSelected())
		{
			dialpadButtonClicked();
		}
		else
		{
			super.onBackPressed();
			ActivityHelper.activityTransition = true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Clearing handler_ stops call events from reaching this paused screen.
		handler_ = null;
		sensorManager.unregisterListener(this);
		// onResume takes the bright lock again.
		if (wl.isHeld())
		{
			wl.release();
		}
		if (Pjsua2Manager.getInstance().progressDialog != null && Pjsua2Manager.getInstance().progressDialog.isShowing())
		{
			Pjsua2Manager.getInstance().progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Both wake locks are released and the headset proxy is closed.
		if (screenOffLock.isHeld())
		{
			screenOffLock.release();
		}
		if (wl.isHeld())
		{
			wl.release();
		}
		if (mBluetoothHeadset != null)
		{
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// A reading below 3.1 counts as near, unless it is the sensor's maximum range, which a
		// sensor that only tells near from far reports for far.
		if (event.values[0] < PROXIMITY_THRESHOLD && event.values[0] < event.sensor.getMaximumRange())
		{
			applyProximity(true);
		}
		else
		{
			applyProximity(false);
		}
	}

	/**
	 * One lock is released before the other is taken, so the bright and screen-off locks are never
	 * held together. Near turns the screen off; far brings it back bright.
	 */
	private void applyProximity(boolean nearby)
	{
		if (nearby)
		{

			if (wl.isHeld())
			{
				wl.release();
			}
			if (!screenOffLock.isHeld())
			{
				screenOffLock.acquire();
			}
		}
		else
		{
			if (screenOffLock.isHeld())
			{
				screenOffLock.release();
			}
			if (!wl.isHeld())
			{
				wl.acquire();
			}
		}
	}
}
