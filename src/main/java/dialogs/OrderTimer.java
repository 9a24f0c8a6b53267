package dialogs;

import sh.BaseDialogFragment;

/**
 * The wait shown while the ride screen loads.
 */
public class OrderTimer extends BaseDialogFragment {
}
