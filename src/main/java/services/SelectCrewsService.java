package services;

import lf.CrewRepository;
import session.SessionCache;

/**
 * The search of crews for the order being made; stopping it drops the crews found.
 */
public class SelectCrewsService {

    public static SelectCrewsService getInstance() {
        return SessionCache.getInstance().get(SelectCrewsService.class, SelectCrewsService::new);
    }

    public void stop() {
        CrewRepository.getInstance().clear();
    }
}
