/*
 * Shows the privacy policy. Once the view exists, it starts loading the policy through AuthManager
 * and moves the result to the main thread. It then shows either the loaded text or a failure
 * message and tells the listener, if one is set. The loading's subscription lasts from view
 * creation to view destruction.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import auth.AuthManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;

/**
 * The privacy policy's text as the server gives it; tells its listener, when it has one,
 * whether the text loaded.
 */
public class PrivacyPolicyFragment extends Fragment {
    /**
     * Optional; it may be set or replaced at any time, because each callback reads it only when
     * the result arrives.
     */
    private Listener m_listener;
    private Disposable m_loading;

    public interface Listener {
        void onPolicyLoaded();

        void onPolicyLoadFailed();
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView text = view.findViewById(R.id.privacy_policy_text);
        m_loading = AuthManager.getInstance().loadPrivacyPolicy()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    text.setText(AuthManager.getInstance().getPrivacyPolicyText());
                    if (m_listener != null) {
                        m_listener.onPolicyLoaded();
                    }
                }, error -> {
                    text.setText(R.string.privacy_policy_load_failed);
                    if (m_listener != null) {
                        m_listener.onPolicyLoadFailed();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing drops a result that arrives after the view is gone, so the callbacks never
        // write into a destroyed text view.
        m_loading.dispose();
        super.onDestroyView();
    }
}
