/*
 * Application that lazily creates one shared Otto bus on the first getBus call.
 */
package com.cyretor.nightscreen;

import android.app.Application;

import com.squareup.otto.Bus;

public class App extends Application {
	public Bus bus;
	public Bus getBus()
	{
		if ( bus == null )
		{
			bus = new Bus();
		}

		return bus;
	}
}
