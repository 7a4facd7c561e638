package com.quamerex.cwacer.event;

/**
 * EventBus event. Posted by GetAppService once TCWGlobalConstants.packageList holds the installed apps the server knows.
 */
public class GetAppEvent {
}
