package com.dradalix.pbx.ui.util.Model;

import java.util.Date;

/////Class defined to store Call details such as
////Name
/////Phone number
//////Call Duration
///////Call Type(Outgoing/Missed/Eg)
//////Day and Time of the Call
public class CallDetail {
    public String name,phNumber,callDuration;
    /**
     * Plain holder; all fields stay null or 0 until assigned.
     */
    public Date callDayTime;
    public int callType;
}
