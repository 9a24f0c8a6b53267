package eventrelay;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Events that views observe: an observer gets those that come after it subscribed; it never
 * ends or fails.
 */
public class EventRelay<T> extends Observable<T> implements Consumer<T> {
    private final Subject<T> m_subject;

    protected EventRelay(Subject<T> subject) {
        m_subject = subject;
    }

    public static <T> EventRelay<T> create() {
        return new EventRelay<>(PublishSubject.create());
    }

    @Override
    public void accept(T value) {
        m_subject.onNext(value);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        m_subject.subscribe(observer);
    }
}
