/*
 * Callback pair that receives an AlertImageDialogFragment on attach and on detach.
 */
package com.alriria.common.iattools.lib.listeners;

import com.alriria.common.iattools.lib.fragments.AlertImageDialogFragment;

public interface FragmentStateListener {
    void onFragmentAttached(AlertImageDialogFragment fragment );
    void onFragmentDetached(AlertImageDialogFragment fragment );
}
