/*
 * A dial pad screen in which taps on a custom grid become key events in an auto-resizing text box,
 * and the call button strips that text down to digits, *, # and + before placing a SIP call
 * through the Pjsua2Manager singleton. The number shown comes from the saved instance state after
 * recreation and from the newInstance argument, applied in that order in onViewCreated. Voicemail
 * button visibility is recomputed from ActivityHelper on every resume and on every local
 * message-waiting broadcast. The grid adapter is rebuilt whenever the grid's measured height
 * changes, sizing keys as four rows by three columns.
 */
package com.dradalix.pbx.ui.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.interfaces.DialpadCallback;
import com.dradalix.pbx.ui.ContactsActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.adapter.DialpadAdapter;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.AutoResizeEditText;
import com.dradalix.pbx.util.CallManager;
import com.dradalix.pbx.util.Pjsua2Manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * A simple {@link Fragment} subclass.
 */
public class KeyPadFragment extends Fragment {
    /**
     * Key used both for the creation argument and for the typed text saved in the instance-state
     * bundle.
     */
    private static final String ARG_NUMBER = "number";

    private OnFragmentInteractionListener mListener;
    /**
     * Grid height the adapter was last built for; starting at 0 means the first layout with a
     * nonzero height builds it.
     */
    private int mGridLastHeight = 0;
    /**
     * Number handed in through newInstance, or null when there were no arguments; copied into the
     * text box at the end of onViewCreated.
     */
    private String contactNumber;

    ImageView contactsButton, clearButton, callButton, voiceMailButton;
    AutoResizeEditText textBox;
    GridView gridview;

    public KeyPadFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the number in the arguments bundle so the framework can hand it back when it
     * recreates the fragment; a null number leaves the text box untouched.
     */
    public static KeyPadFragment newInstance(String number) {
        KeyPadFragment fragment = new KeyPadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactNumber = getArguments().getString(ARG_NUMBER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what is currently typed, not the original argument, so edits survive recreation
        // and are restored in onViewCreated.
        savedInstanceState.putString(ARG_NUMBER, textBox.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_key_pad, container, false);
    }

    public void gotoContacts() {
        Intent intent = new Intent(getActivity(), ContactsActivity.class);
        ActivityHelper.startActivity(getActivity(), intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // keep the soft keyboard from showing; digits come from the keypad grid
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        contactsButton = (ImageView) view.findViewById(R.id.contact_button);
        clearButton = (ImageView) view.findViewById(R.id.clear_button);
        textBox = (AutoResizeEditText) view.findViewById(R.id.text_box);
        callButton = (ImageView) view.findViewById(R.id.call_button);
        voiceMailButton = (ImageView) view.findViewById(R.id.voice_mail_button);
        gridview = (GridView) view.findViewById(R.id.gridview);

        // Restores the typed text after recreation; the argument number set at the end of this
        // method overwrites it when both exist.
        if (savedInstanceState != null)
            textBox.setText(savedInstanceState.getString(ARG_NUMBER));

        // Registered here and unregistered in onDetach; each broadcast re-evaluates voicemail
        // button visibility.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mwiReceived, new IntentFilter(ActivityHelper.MWI_MESSAGE_RECEIVED));

        // prevent scrolling of grid
        gridview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE stops the grid scrolling while down and up events
                // still reach the key views as taps.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        gridview.setVerticalScrollBarEnabled(false);

        // set the keys in the grid
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int overallHeight = gridview.getHeight();
                // Global layout fires on many passes; comparing with the last height rebuilds the
                // adapter only on the first sized layout or a real resize.
                if (mGridLastHeight != overallHeight) {
                    mGridLastHeight = overallHeight;

                    // Splits the grid into 4 rows and 3 columns after fixed spacing; e.g. height
                    // 415 and width 310 give (415-15)/4 = 100 and (310-10)/3 = 100, with integer
                    // division dropping any remainder.
                    int itemHeight = (overallHeight - 15) / 4;
                    int itemWidth = (gridview.getWidth() - 10) / 3;

                    // The adapter reports each tapped key as a string, which addToTextBox turns
                    // into a key event.
                    gridview.setAdapter(new DialpadAdapter(getActivity(), itemHeight, itemWidth, new DialpadCallback() {
                        @Override
                        public void clickedCharacter(String character) {
                            addToTextBox(character);
                        }
                    }));
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonPressed();
            }
        });

        // Long press empties the whole number, while a short press deletes one character through
        // clearButtonPressed.
        clearButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                textBox.setText("");
                return true;
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });

        voiceMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVoiceMail();
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoContacts();
            }
        });

        // Comes after the saved-state restore so an argument number takes precedence.
        if (contactNumber != null)
            textBox.setText(contactNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        setVoiceMailButton();

        // Moves the cursor to the end so keypad input appends instead of inserting mid-number.
        textBox.setSelection(textBox.getText().length());
    }

    /**
     * Sends ACTION_DOWN key events instead of appending text, so the EditText inserts at its
     * cursor the way a hardware key would; strings not listed are ignored.
     */
    public void addToTextBox(String key) {
        switch (key) {
            case "0":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                break;
            case "1":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                break;
            case "2":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                break;
            case "3":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                break;
            case "4":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                break;
            case "5":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                break;
            case "6":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                break;
            case "7":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                break;
            case "8":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                break;
            case "9":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                break;
            case "*":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                break;
            case "#":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                break;
            case "+":
                textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
                break;
        }
    }

    public void clearButtonPressed() {
        // A DEL key event removes the character before the cursor or the selected text; on an
        // empty box it changes nothing.
        textBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Replaces any typed text with the fixed voicemail code and dials it; the voicemail flag is
     * cleared and the button refreshed after makeCall returns, whether or not a call was placed.
     */
    private void callVoiceMail() {
        textBox.setText("*98");
        makeCall();
        ActivityHelper.setVoiceMailStatus(false);
        setVoiceMailButton();
    }

    private void makeCall() {
        // check that we have valid phone number
        String pattern = "[^0-9*#+]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(textBox.getText().toString());
        String callNumber = m.replaceAll("");  // remove all non essential characters

        if (callNumber.length() == 0)
            return;

        // A null local IP address is taken as no network, and an alert is shown instead of
        // dialling.
        if (ActivityHelper.getLocalIpAddress(getActivity()) != null) {
            try {
                if (Pjsua2Manager.getInstance().currentCall != null) {
                    // An existing call that is not CONFIRMED blocks the new call while no account
                    // is set. With an account, that call is dropped from the call list and deleted
                    // before dialing.
                    if (Pjsua2Manager.getInstance().currentCall.getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                        // Returning here leaves the typed number in place and starts no call.
                        if (Pjsua2Manager.getInstance().account == null) {
                            return;
                        }

                        // drop the current call as it hasn't been confirmed
                        if (CallManager.getCallList().contains(Pjsua2Manager.getInstance().currentCall)) {
                            CallManager.getCallList().remove(Pjsua2Manager.getInstance().currentCall);
                        }
                        // Frees the native pjsua2 call object, then nulls the field so later
                        // checks see no current call.
                        Pjsua2Manager.getInstance().currentCall.delete();
                        Pjsua2Manager.getInstance().currentCall = null;
                    }
                }
            } catch (Exception ex) {
                // Any exception from reading the call state or deleting the call is only logged,
                // and dialling continues below.
                ex.printStackTrace();
            }

            // Lets ActivityHelper deal with existing calls before the new one is placed.
            ActivityHelper.handleOldCallsOnNewCallAdd();
            Pjsua2Manager.getInstance().makeCall(callNumber);

            // Uses the currentCall that makeCall just set; the cast on the next line requires the
            // host activity to be MainActivity, otherwise it throws ClassCastException.
            CallManager.makeOngoingCallNotification(getActivity().getApplicationContext(), Pjsua2Manager.getInstance().currentCall);
            ((MainActivity) getActivity()).showCallActivity();
        } else {
            ActivityHelper.showAlert(getContext(), getString(R.string.app_name), "No network connection");
        }
    }

    private void setVoiceMailButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout so neighbouring views
        // do not shift.
        Boolean visible = ActivityHelper.hasVoiceMail();
        int visibility;

        if (visible)
            visibility = View.VISIBLE;
        else
            visibility = View.INVISIBLE;

        voiceMailButton.setVisibility(visibility);
    }

    /**
     * Forwards a Uri to the host; does nothing once onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once instead of
        // failing later on use.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Pairs with the registration made in onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mwiReceived);
    }

    /**
     * Held in a field so the same receiver instance is passed to both register and unregister.
     */
    BroadcastReceiver mwiReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setVoiceMailButton();
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
