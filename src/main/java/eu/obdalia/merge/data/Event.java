/*
 * Carries one game change from Game to the activity: a type code from the list above, plus the
 * cell, the number and the list of cell keys that the type needs.
 */
package eu.obdalia.merge.data;

import java.util.ArrayList;

/**
 * Something that happened in the game for the activity to show. Types: 1 merge, 2 end of game,
 * 3 new tile on the board, 4 new next group, 5 new level, 6 tiles vanish, 7 next group turned.
 */
public class Event {

    private final int type;
    private final int targetTileKey;
    private final int newNumber;
    private final ArrayList<Integer> affectedTileKeys;

    public Event(int type) {
        // Events that carry only their type get key 0, number 0 and an empty list.
        this(type, 0, 0, new ArrayList<>());
    }

    Event(int type, int targetTileKey, int newNumber, ArrayList<Integer> affectedTileKeys) {
        this.type = type;
        this.targetTileKey = targetTileKey;
        this.newNumber = newNumber;
        this.affectedTileKeys = affectedTileKeys;
    }

    public int getType() {
        return type;
    }

    public int getTargetTileKey() {
        return targetTileKey;
    }

    public int getNewNumber() {
        return newNumber;
    }

    /**
     * Returns the stored list itself. For a merge it holds the cells emptied into the target, and
     * for vanishing tiles the cleared cells.
     */
    public ArrayList<Integer> getAffectedTileKeys() {
        return affectedTileKeys;
    }
}
