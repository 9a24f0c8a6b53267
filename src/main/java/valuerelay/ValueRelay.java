package valuerelay;

import eventrelay.EventRelay;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A value that views observe: a new observer gets the last value, then each new one.
 */
public class ValueRelay<T> extends EventRelay<T> {

    private ValueRelay() {
        super(BehaviorSubject.create());
    }

    public static <T> ValueRelay<T> create() {
        return new ValueRelay<>();
    }
}
