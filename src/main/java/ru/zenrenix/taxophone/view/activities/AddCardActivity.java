/*
 * Takes a card's number, expiry and holder from three text fields and sends them to
 * PaymentManager's addCard. On success it hands the new card's id back under EXTRA_CARD_ID with
 * RESULT_OK and closes; on failure it stays open for another try. Each close through finish() also
 * tells PaymentManager that the screen has closed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Adds a card to the user's cards: its number, expiry and holder. It gives the card's id back to
 * the screen that started it.
 */
public class AddCardActivity extends BaseActivity {
    public static final String EXTRA_CARD_ID = "card_id";
    /**
     * start() launches the screen for a result with this code, so the calling activity gets the
     * card id back in onActivityResult under this request code.
     */
    private static final int REQUEST_ADD_CARD = 421;

    private final CompositeDisposable m_disposables = new CompositeDisposable();

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_ADD_CARD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = getLayoutInflater().inflate(R.layout.view_add_card, null);
        setStandardContent(R.string.add_card_title, content);
        content.findViewById(R.id.add_card_button).setOnClickListener(v -> addCard());
    }

    /**
     * Reads a field by id from the activity's whole view tree and trims spaces, so input that is
     * only spaces comes out as an empty string.
     */
    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void addCard() {
        CardForGate card = new CardForGate("", text(R.id.add_card_number), text(R.id.add_card_expiry), text(R.id.add_card_holder));
        // The button stays disabled until the request answers, so a second tap cannot send the
        // same card twice.
        findViewById(R.id.add_card_button).setEnabled(false);
        m_disposables.add(PaymentManager.getInstance().addCard(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(added -> {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_CARD_ID, added.getId()));
                    finish();
                }, error -> {
                    // On an error the button is enabled again and the error's message is shown, so
                    // the user can fix the fields and retry.
                    findViewById(R.id.add_card_button).setEnabled(true);
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish(), the one after a successful add included, so PaymentManager
        // learns of each close.
        PaymentManager.getInstance().onAddCardClosed();
    }

    @Override
    protected void onDestroy() {
        // Clearing drops a request still in flight, so its success or error handler never touches
        // a destroyed screen.
        m_disposables.clear();
        super.onDestroy();
    }
}
