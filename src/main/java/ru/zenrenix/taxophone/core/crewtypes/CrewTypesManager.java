package ru.zenrenix.taxophone.core.crewtypes;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class CrewTypesManager {

    private static CrewTypesManager instance;

    private CrewType selected;
    private boolean resetRequired;

    public static synchronized CrewTypesManager getInstance() {
        if (instance == null)
            instance = new CrewTypesManager();
        return instance;
    }

    /** The crew type chosen for orders; after a reset is required, none until one is chosen again. */
    public CrewType getSelected() {
        return resetRequired ? null : selected;
    }

    public void setSelected(CrewType crewType) {
        selected = crewType;
        resetRequired = false;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }
}
