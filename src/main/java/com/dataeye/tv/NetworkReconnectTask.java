/*
 * Background task that runs b.b(context) only when ac.o(context) holds and ac.b() is at least 30
 * past the static DCMessageReceiver.lastTime. After a successful run it logs the gap and sets
 * lastTime to ac.b(), so later tasks are skipped until 30 have passed again. Exceptions are
 * printed, and the task always returns null.
 */
package com.dataeye.tv;

import android.content.Context;
import android.os.AsyncTask;

import com.dataeye.c.ac;
import com.dataeye.c.u;

class NetworkReconnectTask extends AsyncTask {
	final DCMessageReceiver receiver;
	private final Context context;

	NetworkReconnectTask(DCMessageReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (ac.o(context)
				&& (ac.b() - DCMessageReceiver.lastTime) >= 30L) {
			try {
				com.dataeye.c.b.b(context);

				u.a("Invoke DCMessageReceiver.receive, reason: network connected，"
						+ "times:"
						+ (ac.b() - DCMessageReceiver.lastTime)
						+ "s");

				DCMessageReceiver.lastTime = ac.b();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
