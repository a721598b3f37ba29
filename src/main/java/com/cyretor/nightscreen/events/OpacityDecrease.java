/*
 * Empty bus event asking TriggerService to lower opacity by ten.
 */
package com.cyretor.nightscreen.events;

public class OpacityDecrease {
}
