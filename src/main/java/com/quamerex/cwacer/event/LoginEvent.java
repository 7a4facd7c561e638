package com.quamerex.cwacer.event;

/**
 * EventBus event. Posted after a login or a paid membership changes the login state or member level; subscribers reload.
 */
public class LoginEvent {
}
