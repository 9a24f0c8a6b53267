package dialogs;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether to keep the driver among the user's favourites.
 */
public class AddDriverToWhiteDialog extends AddDriverToBlackDialog {

    @Override
    protected int getTitle() {
        return R.string.finish_order_add_to_favorites_title;
    }

    @Override
    protected int getMessage() {
        return R.string.finish_order_add_to_favorites_msg;
    }
}
