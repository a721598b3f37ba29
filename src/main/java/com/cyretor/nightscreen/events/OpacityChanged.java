/*
 * Bus event carrying a new opacity percentage, which TriggerService applies to its overlay without
 * clamping.
 */
package com.cyretor.nightscreen.events;

public class OpacityChanged {
	private int opacityLevel;

	public OpacityChanged(int opacityLevel) {
		this.opacityLevel = opacityLevel;
	}

	public int getOpacityLevel() {
		return opacityLevel;
	}

	@Override
	public String toString() {
		return "OpacityChanged{" + "opacityLevel=" + opacityLevel + '}';
	}
}
