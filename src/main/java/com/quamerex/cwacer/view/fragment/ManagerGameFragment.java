/*
 * An empty support-library Fragment that adds nothing to what it inherits.
 */
package com.quamerex.cwacer.view.fragment;

import android.support.v4.app.Fragment;

public class ManagerGameFragment extends Fragment {
}
