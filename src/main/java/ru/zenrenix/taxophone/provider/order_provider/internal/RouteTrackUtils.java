/*
 * Helpers for crew route tracks. One clamps a server timestamp to at most one minute in the past.
 * The other merges an order's new crew track points into the previous crew's queue, rescales their
 * durations and hands them to the new crew.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import crew.Crew;
import crew.CrewTrack;
import crew.TrackPoint;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import orders.OrderManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

import settings.AppSettings;

import formatting.DateFormatter;

import utils.DateUtils;

public class RouteTrackUtils {

    /**
     * Converts the parsed timestamp to device time. If it is more than 60 seconds behind the
     * device clock, it returns now minus 60 seconds formatted by DateUtils; otherwise the input
     * string comes back unchanged. Example: a time 90 seconds old comes back as one exactly 60
     * seconds old.
     */
    public static String clampTimeToLastMinute(String isoTimestamp) {
        Date parsedTime = DateUtils.parseIso(isoTimestamp).getTime();
        Date serverNow = DateFormatter.getInstance().toDeviceTime(parsedTime);
        Date deviceNow = new Date();
        if (deviceNow.getTime() - serverNow.getTime() > 60000) {
            Date clampedTime = new Date();
            clampedTime.setTime(deviceNow.getTime() - 60000);
            return DateUtils.format(clampedTime);
        }
        return isoTimestamp;
    }

    // Rescales point durations towards the target total and spreads the extra delay over the points
    public static void scaleTrackPoints(Queue<TrackPoint> points, float targetDistance, long totalDuration) {
        if (points == null) {
            return;
        }
        long currentDuration = 0;
        for (TrackPoint point : points) {
            if (point != null)
                currentDuration += point.getDuration();
        }
        // The size counts null entries too. Example: 4 points with totalDuration 900 give 300
        // each, while 2 or fewer points each get the whole totalDuration.
        long extraDelay = totalDuration / ((points.size() > 2) ? points.size() - 1 : 1);
        // Durations change only when their sum is below targetDistance, or above about 1.4 times
        // it with more than two points; otherwise no scaling and no extraDelay is applied.
        // Example: 2000 and 3000 against 10000 give ratio 2, so 4000 and 6000, each plus
        // extraDelay.
        if (currentDuration > 0) {
            if (currentDuration < targetDistance) {
                float scaleRatio = targetDistance / currentDuration;
                for (TrackPoint point : points) {
                    if (point == null)
                        continue;
                    point.setDuration((long) (point.getDuration() * scaleRatio));
                    point.setDuration(point.getDuration() + extraDelay);
                }
            } else if (currentDuration > targetDistance * 1.399999976158142 && points.size() > 2) {
                float scaleRatio = targetDistance / currentDuration;
                for (TrackPoint point : points) {
                    if (point == null)
                        continue;
                    point.setDuration((long) (point.getDuration() * scaleRatio));
                    point.setDuration(point.getDuration() + extraDelay);
                }
            }
        }
    }

    /**
     * Does nothing unless both orders have crews with tracks available. New points are appended to
     * the old crew's queue unless an equal point is already in it. The new crew moves to the last
     * incoming point only when its latitude and longitude are both nonzero.
     */
    public static void mergeRouteTracks(Order previousOrder, Order targetOrder) {
        if (previousOrder == null || targetOrder == null)
            return;
        Crew oldCrew = previousOrder.getCrew();
        if (oldCrew == null || !oldCrew.isTrackAvailable())
            return;
        Crew newCrew = targetOrder.getCrew();
        if (newCrew == null || !newCrew.isTrackAvailable())
            return;
        CrewTrack newTrack = targetOrder.getTrack();
        Queue<TrackPoint> combinedPoints = oldCrew.getTrackPoints();
        if (newTrack != null) {
            List<TrackPoint> incomingPoints = newTrack.getPoints();
            if (incomingPoints != null) {
                for (TrackPoint newPoint : incomingPoints) {
                    if (!combinedPoints.contains(newPoint)) {
                        combinedPoints.offer(newPoint);
                    }
                }
                TrackPoint lastPoint;
                if (!incomingPoints.isEmpty() && (lastPoint = incomingPoints.get(incomingPoints.size() - 1)) != null && lastPoint.getLatitude() != 0 && lastPoint.getLongitude() != 0) {
                    newCrew.setLatitude(lastPoint.getLatitude());
                    newCrew.setLongitude(lastPoint.getLongitude());
                }
            }
        }
        // The combined points are saved before they are rescaled against a 10000 target and the
        // order's track delay, and then they are set on the new crew.
        AppSettings.getInstance().saveTrackPoints(combinedPoints);
        long timeForPoints = OrderManager.getInstance().getTrackDelay();
        scaleTrackPoints(combinedPoints, 10000.0f, timeForPoints);
        newCrew.setTrackPoints(combinedPoints);
    }
}
