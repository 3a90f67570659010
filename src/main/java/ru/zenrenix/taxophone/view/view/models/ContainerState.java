package ru.zenrenix.taxophone.view.view.models;

/**
 * How far the crews panel is open: the whole list, one item, or only its draggable part.
 */
public enum ContainerState {
    FULLY_EXPANDED,
    SINGLE_ITEM,
    FULLY_COLLAPSED
}
