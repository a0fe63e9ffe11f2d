package com.melvovio.app;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens, shown in a FragmentActivity.
 */
public class BaseFragment extends Fragment {
}
