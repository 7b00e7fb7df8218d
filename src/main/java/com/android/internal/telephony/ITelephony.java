package com.android.internal.telephony;

/**
 * The phone's internal telephony interface, as apps declared it for
 * TelephonyManager.getITelephony(): only the calls that PhoneAdapter makes.
 */
public interface ITelephony {

	boolean endCall();

	void answerRingingCall();
}
