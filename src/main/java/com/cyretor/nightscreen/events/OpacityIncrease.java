/*
 * Empty bus event asking TriggerService to raise opacity by ten.
 */
package com.cyretor.nightscreen.events;

public class OpacityIncrease {
}
