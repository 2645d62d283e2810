/*
 * Empty fragment subclass with no layout, state or overridden callbacks.
 */
package com.zentalia.weatherwidget;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {

}
