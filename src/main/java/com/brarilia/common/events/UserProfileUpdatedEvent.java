/*
 * Field-less marker event; its class alone is the signal it carries.
 */
package com.brarilia.common.events;

public class UserProfileUpdatedEvent {
    public UserProfileUpdatedEvent() {
        // intentionally empty
    }
}
