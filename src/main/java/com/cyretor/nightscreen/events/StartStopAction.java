/*
 * Empty bus event that makes TriggerService toggle the filter on or off.
 */
package com.cyretor.nightscreen.events;

public class StartStopAction {
}
