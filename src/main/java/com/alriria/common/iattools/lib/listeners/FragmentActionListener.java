/*
 * Callback pair that receives an AlertDialogFragment when it is opened and when it is closed.
 */
package com.alriria.common.iattools.lib.listeners;

import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;

public interface FragmentActionListener {
    void onFragmentOpened( AlertDialogFragment fragment );

    void onFragmentClosed( AlertDialogFragment fragment );
}
