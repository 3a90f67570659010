package ru.zenrenix.taxophone.core.crews;

public class CrewsManager {

    private static final int CREWS_LIMIT = 20;

    private static CrewsManager instance;

    public static synchronized CrewsManager getInstance() {
        if (instance == null)
            instance = new CrewsManager();
        return instance;
    }

    /** How many crews the map shows at most. */
    public int getCrewsLimit() {
        return CREWS_LIMIT;
    }
}
