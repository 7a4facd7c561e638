/*
 * Declares an activity with no members that adds nothing to Activity.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;

public class ManagerSelectActivity extends Activity {
}
