package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

/**
 * Base {@link Fragment} of the app's screens.
 */
public abstract class SumUpBaseFragment extends Fragment {
}
