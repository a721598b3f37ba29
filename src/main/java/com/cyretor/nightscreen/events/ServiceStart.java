/*
 * Bus event that TriggerService posts when it starts or toggles, with a flag.
 */
package com.cyretor.nightscreen.events;

public class ServiceStart {
	public boolean change;
	public ServiceStart(boolean change){
		this.change = change;
	}
}
