package mvp;

/**
 * A screen's view that its presenter P drives.
 */
public interface MvpView<P> {
}
