/*
 * Base fragment whose subclasses each supply a string identifier through tag().
 */
package com.renrino.jukebox.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract String tag();

}
