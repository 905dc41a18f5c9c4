/*
 * Remembers recently heard codes for a fixed timeout so that repeats can be detected. mList holds
 * entries newest first, and mCodes mirrors it for lookup. cleanCodes is only called from
 * synchronized methods.
 */
package com.aldavio.sdk.core.internal.util;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class SonicCodeHistory {
	LinkedList<SignalCodeHeard> mList = new LinkedList<SignalCodeHeard>();
	Set<SignalCodeHeard> mCodes = new HashSet<SignalCodeHeard> ();
	Long signalHeardCodeTimeout = Constants.SIGNAL_HEARD_REPORT_CODE_TIMEOUT;	// default
	
	public SonicCodeHistory(Long signalHeardCodeTimeout) {
		this.signalHeardCodeTimeout = signalHeardCodeTimeout;
	}
	
	synchronized public void addCode(SignalCodeHeard code) {
		mList.add(0, code);
		mCodes.add(code);
		
		if (mList.size() > 0) {
			cleanCodes();
		}
	}
	
	/**
	 * Expired entries are purged before answering, so a code past its timeout counts as new and is
	 * recorded again.
	 */
	synchronized public boolean hasHeardCodeAlready (SignalCodeHeard code) {

		if (mCodes.contains(code)) {
			cleanCodes();

			if (mCodes.contains(code)) {
				return true;
			}
		}

		addCode(code);
		
		return false;
	}
	
	synchronized public void clear() {
		mCodes.clear();
		mList.clear();
	}
	
	/**
	 * Pops from the oldest end and stops at the first live entry, so entries must be added in time
	 * order, with getTime in epoch milliseconds. With a 5000 timeout, an entry at 1000 goes once
	 * now exceeds 6000.
	 */
	private void cleanCodes() {
		long currentTime = System.currentTimeMillis();
		
		while (!mList.isEmpty() && mList.getLast().getTime()+signalHeardCodeTimeout < currentTime) {
			mCodes.remove(mList.getLast());
			mList.removeLast();
		}
	}
}
