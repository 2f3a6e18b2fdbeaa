/*
 * Field-less marker event; its class alone is the signal it carries.
 */
package com.brarilia.common.events;

public class ServerUIDUpdatedEvent {
    public ServerUIDUpdatedEvent() {
        // intentionally empty
    }
}
