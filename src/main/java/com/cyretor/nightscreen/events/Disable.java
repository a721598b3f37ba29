/*
 * Empty bus event asking TriggerService to turn the filter off.
 */
package com.cyretor.nightscreen.events;

public class Disable {
}
