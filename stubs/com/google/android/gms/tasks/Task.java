package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (not served here), part of the Google Pay stand-in
 * (see com.google.android.gms.wallet.PaymentsClient): a result known when it is made, handed to
 * each listener at once.
 */
public class Task<TResult> {
    private final TResult m_result;
    private final Exception m_exception;

    public Task(TResult result, Exception exception) {
        m_result = result;
        m_exception = exception;
    }

    public boolean isSuccessful() {
        return m_exception == null;
    }

    public TResult getResult() {
        return m_result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
