package com.quamerex.cwacer.event;

/**
 * EventBus event. Posted after the user's profile or points change (avatar, nickname, exchange); subscribers reload them.
 */
public class MyEvent {
}
