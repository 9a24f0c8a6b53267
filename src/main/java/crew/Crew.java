package crew;

/**
 * A crew: a driver with a car.
 */
public class Crew {
}
