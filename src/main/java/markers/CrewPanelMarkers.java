package markers;

import java.util.Queue;

import animation.PanelAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;

/**
 * Plays an order form transition: the steps of the panel leaving, those of the panel coming, then
 * the callback that puts the new panel in place.
 */
public class CrewPanelMarkers {

    public void play(Queue<PanelAnimation> incoming, Queue<PanelAnimation> outgoing, AnimationCallbacks.Callback callback) {
        while (!outgoing.isEmpty()) {
            outgoing.poll().play();
        }
        while (!incoming.isEmpty()) {
            incoming.poll().play();
        }
        callback.onAnimationEnd();
    }
}
