package ru.zenrenix.taxophone.view.activities;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The screen where the order's payment is chosen; the bonus block shows on it without its own
 * title.
 */
public class PaymentOptionsActivity extends BaseActivity {
}
