/*
 * Empty bus event that TriggerService posts while it is being destroyed.
 */
package com.cyretor.nightscreen.events;

public class ServiceDestroy {
}
