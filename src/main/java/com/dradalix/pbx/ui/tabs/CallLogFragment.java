package com.dradalix.pbx.ui.tabs;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.adapter.CallLogAdapter;
import com.dradalix.pbx.ui.util.Model.CallDetail;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the device call log, newest first. The list is read again on every resume, so calls
 * logged while the tab was away show up when it comes back.
 */
public class CallLogFragment extends Fragment {
    private static final String TAG = "CallLogFragment";
    /**
     * Id of the missed-call notification, which opens this tab. Kept clear of the call ids used
     * for ongoing-call notifications.
     */
    public static final int CALL_LOG_NOTIF_ID = 1000;

    ListView callLogList;
    CallLogAdapter callLogAdapter;
    ArrayList<CallDetail> callDetails = new ArrayList<>();

    public CallLogFragment() {
        // Required empty public constructor
    }

    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_call_log, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callLogList = (ListView) view.findViewById(R.id.call_log_list);
        callLogAdapter = new CallLogAdapter(getActivity(), callDetails);
        callLogList.setAdapter(callLogAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchCallLog();
    }

    /**
     * Refills callDetails in place, since the adapter holds the same list.
     */
    void fetchCallLog() {
        callDetails.clear();

        String[] projection = {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
        };
        Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                projection, null, null, CallLog.Calls.DATE + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                CallDetail callDetail = new CallDetail();
                callDetail.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                callDetail.phNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                callDetail.callDayTime = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
                // Seconds as text, which is what CallLogAdapter parses.
                callDetail.callDuration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                callDetail.callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                callDetails.add(callDetail);
            }
            cursor.close();
        }

        callLogAdapter.notifyDataSetChanged();
    }
}
