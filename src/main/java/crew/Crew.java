package crew;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A crew: a driver with a car.
 */
public class Crew {

    /**
     * The picture of the tariff's car.
     */
    public static Drawable getCrewTypeDrawable(CrewType crewType) {
        return new BitmapDrawable(TaxophoneApplication.instance().getResources(), CrewType.loadIcon(crewType.getIconId()));
    }
}
