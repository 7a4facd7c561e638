/*
 * Empty support Fragment subclass with no views, state or behaviour.
 */
package com.quamerex.cwacer.view.fragment;

import android.support.v4.app.Fragment;

public class MangerEntertainmentFragment extends Fragment {

}
