/*
 * Holds one game and applies the player's moves to it: a board of Tile cells, a next group whose
 * keys are relative to its first tile, the level, and the events the activity still has to show.
 * placeNextAt drops the group on the board, merges runs, raises the level, clears numbers that
 * fell below the new range, deals a new group and checks for game over, then adds all resulting
 * events together. The activity removes each shown event with removeEvent, which republishes the
 * shorter list, while addEvents publishes only into an empty list. toJSON and the JSONObject
 * constructor keep everything except pending events.
 */
package eu.obdalia.merge.data;

import android.content.Context;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import eu.obdalia.merge.Constants;
import eu.obdalia.merge.R;

/**
 * One game: a hexagonal board of flat-topped cells, the next group of one to three tiles and the
 * current level. Every change is told to the activity through the events list.
 */
public class Game {

    /**
     * Key offsets of the six neighbours: (1,0), (1,-1), (0,-1), (-1,0), (-1,1) and (0,1).
     */
    static final int[] NEIGHBOURS = {16, 15, -1, -16, -15, 1};

    /**
     * Game type constant. It picks the board radius, the value window, the group size and the
     * leaderboard.
     */
    private final int type;
    /**
     * Highest number merged so far. It starts at 3 and is also the score.
     */
    private int level;
    /**
     * Every board cell keyed by Tile key. Cells are created only by buildBoard and afterwards only
     * their type changes, so a missing key always means a cell outside the board.
     */
    private final SparseArray<Tile> board = new SparseArray<>();
    /**
     * Relative keys with the first tile at 0. dealNextGroup and rotateNext replace the whole list.
     */
    private ArrayList<Tile> nextGroup = new ArrayList<>();
    /**
     * Events the activity has not removed yet, oldest first. eventsToHandle carries this same list
     * object.
     */
    private final ArrayList<Event> events = new ArrayList<>();
    // Holds the (empty) list from the start, so the activity's observer runs and turns dragging on
    private final MutableLiveData<ArrayList<Event>> eventsToHandle = new MutableLiveData<>(events);
    private final Random random = new Random();

    // A new game at level 3 with an empty board and a dealt next group
    public Game(int type) {
        this.type = type;
        this.level = 3;
        buildBoard();
        // Dealt after type and level are set, because dealing reads both.
        nextGroup = dealNextGroup();
    }

    // Restores a game saved by toJSON. Pending events are not saved, so there are none.
    public Game(JSONObject jo) throws JSONException {
        type = jo.getInt("type");
        level = jo.getInt("level");
        buildBoard();
        JSONArray tiles = jo.getJSONArray("board");
        for (int i = 0; i < tiles.length(); ++i) {
            JSONArray pair = tiles.getJSONArray(i);
            // Cells come from buildBoard, so a saved key that the current type's board lacks gives
            // null here.
            Tile tile = board.get(pair.getInt(0));
            if (tile == null) {
                throw new JSONException("Tile outside the board: " + pair);
            }
            // Cells not listed in the save stay empty, as buildBoard made them.
            tile.type = pair.getInt(1);
        }
        JSONArray next = jo.getJSONArray("next");
        for (int i = 0; i < next.length(); ++i) {
            JSONArray pair = next.getJSONArray(i);
            // Relative keys are taken as saved. Their number is not checked against the level's
            // range.
            nextGroup.add(new Tile(pair.getInt(0), pair.getInt(1)));
        }
        // With no next group there would be nothing to place or to test for game over.
        if (nextGroup.isEmpty()) {
            throw new JSONException("No next group");
        }
    }

    /**
     * {"type":2,"level":5,"board":[[key,number],...],"next":[[relKey,number],...]} with only the
     * non-empty cells of the board.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray tiles = new JSONArray();
        for (int i = 0; i < board.size(); ++i) {
            Tile tile = board.valueAt(i);
            // Empty cells are left out, because the restoring constructor rebuilds them empty.
            if (tile.type != 0) {
                tiles.put(new JSONArray().put(tile.getKey()).put(tile.type));
            }
        }
        JSONArray next = new JSONArray();
        for (Tile tile : nextGroup) {
            next.put(new JSONArray().put(tile.getKey()).put(tile.type));
        }
        return new JSONObject()
                .put("type", type)
                .put("level", level)
                .put("board", tiles)
                .put("next", next);
    }

    // Every cell within the radius (2 for TYPE_SMALL, otherwise 3) of the centre, all empty
    private void buildBoard() {
        // Radius 2 gives 19 cells and radius 3 gives 37.
        int radius = type == Constants.TYPE_SMALL ? 2 : 3;
        for (int q = -radius; q <= radius; ++q) {
            // The r bounds keep |q + r| within the radius. For example, with radius 2 and q = 2, r
            // runs from max(-2, -4) = -2 to min(2, 0) = 0.
            for (int r = Math.max(-radius, -q - radius); r <= Math.min(radius, radius - q); ++r) {
                int key = Tile.key(q, r);
                board.put(key, new Tile(key, 0));
            }
        }
    }

    public int getType() {
        return type;
    }

    public SparseArray<Tile> getBoard() {
        return board;
    }

    public ArrayList<Tile> getNextGroup() {
        return nextGroup;
    }

    public int getCurrentLevel() {
        return level;
    }

    // The score is the level reached
    public int getHighestNumber() {
        return level;
    }

    /**
     * The numbers a next group may hold at the given level, ascending. The lowest is negative when
     * the next level up eliminates it.
     */
    public ArrayList<Integer> getPossibleNextValues(int level) {
        ArrayList<Integer> values = new ArrayList<>();
        // Runs from the lowest dealt value up to one below the level. For example, level 3 of a
        // normal game gives lowestValue 1 and values 1 and 2.
        for (int n = lowestValue(level); n < level; ++n) {
            values.add(n);
        }
        // The lowest value is negated when the next level raises the lowest value. For example, at
        // level 6 of a normal game the values are 1 to 5, and lowestValue(7) = 2 > 1 gives [-1, 2,
        // 3, 4, 5]. The list is empty when lowestValue is not below the level.
        if (!values.isEmpty() && lowestValue(level + 1) > lowestValue(level)) {
            values.set(0, -values.get(0));
        }
        return values;
    }

    private int lowestValue(int level) {
        // Width of the range of dealt values below the level, one wider for TYPE_HARD.
        int window = type == Constants.TYPE_HARD ? 6 : 5;
        return Math.max(1, level - window);
    }

    /**
     * One to three tiles (one or two for TYPE_12): the first at 0,0 and the others on distinct
     * neighbours of it, each with a random possible value.
     */
    private ArrayList<Tile> dealNextGroup() {
        ArrayList<Integer> values = getPossibleNextValues(level);
        // nextInt(2) gives one or two tiles for TYPE_12, and nextInt(3) gives one to three for the
        // other types.
        int size = 1 + random.nextInt(type == Constants.TYPE_12 ? 2 : 3);
        int direction = random.nextInt(6);
        // The third key lies 1 to 5 steps round from the second neighbour, so it never equals the
        // second. Keys beyond size are left unused.
        int[] keys = {0, NEIGHBOURS[direction], NEIGHBOURS[(direction + 1 + random.nextInt(5)) % 6]};
        ArrayList<Tile> group = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            // abs removes the negative marker from the lowest value.
            group.add(new Tile(keys[i], Math.abs(values.get(random.nextInt(values.size())))));
        }
        return group;
    }

    // True when the next group fits with its first tile on the given tile's cell
    public boolean mayPlaceNextAt(Tile tile) {
        return fits(nextGroup, tile.getKey());
    }

    private boolean fits(ArrayList<Tile> group, int key) {
        for (Tile tile : group) {
            // null means the tile would land outside the board.
            Tile cell = board.get(key + tile.getKey());
            if (cell == null || cell.type != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Absolute keys of the group with its first tile on the given tile, in group order. Whether
     * they fit is not checked.
     */
    public ArrayList<Integer> getNextKeysWithCenter(Tile tile) {
        ArrayList<Integer> keys = new ArrayList<>();
        for (Tile t : nextGroup) {
            keys.add(tile.getKey() + t.getKey());
        }
        return keys;
    }

    // Looks at every rotation of the next group, without turning it
    public boolean mayPlaceNextSomewhere() {
        // Starts with the group as it stands. Six turns bring it back, and nextGroup itself is
        // never changed here.
        ArrayList<Tile> group = nextGroup;
        for (int turn = 0; turn < 6; ++turn) {
            for (int i = 0; i < board.size(); ++i) {
                if (fits(group, board.keyAt(i))) {
                    return true;
                }
            }
            group = rotated(group, 1);
        }
        return false;
    }

    /**
     * Turns the next group one sixth around its first tile: -1 left, 1 right (clockwise on
     * screen). The order of the tiles stays, as the activity moves view i to tile i.
     */
    public void rotateNext(int direction) {
        nextGroup = rotated(nextGroup, direction);
        // Event 7 lets the activity move each view to its turned tile.
        addEvent(new Event(7));
    }

    private static ArrayList<Tile> rotated(ArrayList<Tile> group, int direction) {
        ArrayList<Tile> result = new ArrayList<>();
        for (Tile tile : group) {
            int q = Tile.q(tile.getKey());
            int r = Tile.r(tile.getKey());
            // Axial turn by one sixth. Key 0 maps to 0, so the first tile stays put. For example,
            // (1,0), key 16, goes to (0,1), key 1, for direction > 0, and to (1,-1), key 15,
            // otherwise. Any direction of 0 or below takes the second branch.
            int key = direction > 0 ? Tile.key(-r, q + r) : Tile.key(q + r, -q);
            result.add(new Tile(key, tile.type));
        }
        return result;
    }

    /**
     * Places the next group with its first tile on key, merges, levels up, eliminates and deals a
     * new group. Returns false, changing nothing, where the group does not fit.
     */
    public boolean placeNextAt(int key) {
        // Checked before any change, so a refused move leaves the board, the group and the events
        // untouched.
        if (!fits(nextGroup, key)) {
            return false;
        }
        // The whole move is worked out first and its events are published together, so the
        // activity keeps dragging off until it has shown all of them.
        ArrayList<Event> batch = new ArrayList<>();
        ArrayList<Integer> placed = new ArrayList<>();
        for (Tile tile : nextGroup) {
            int k = key + tile.getKey();
            // Never null, because fits has just checked every cell.
            board.get(k).type = tile.type;
            placed.add(k);
            // Event 3 for each tile, in group order.
            batch.add(new Event(3, k, tile.type, new ArrayList<>()));
        }

        int highestMerged = 0;
        for (int k : placed) {
            Tile target = board.get(k);
            ArrayList<Integer> run;
            // A placed tile taken by an earlier merge is empty now and merges no more
            while (target.type > 0 && (run = runOf(k)).size() >= 3) {
                // A run of five or more adds 2 instead of 1. For example, five 3s become a 5.
                target.type += run.size() >= 5 ? 2 : 1;
                // Removes the target's own key, so the list holds only the cells that are emptied
                // and carried by event 1.
                run.remove(Integer.valueOf(k));
                for (int other : run) {
                    board.get(other).type = 0;
                }
                highestMerged = Math.max(highestMerged, target.type);
                batch.add(new Event(1, k, target.type, run));
            }
        }

        // The level moves only when a merge passed it. A chain of merges can raise it by more than
        // one at once.
        if (highestMerged > level) {
            level = highestMerged;
            batch.add(new Event(5, 0, level, new ArrayList<>()));
            // abs gives the lowest number still dealt at the new level. For example, when a normal
            // game reaches 7 the values are [-2, 3, 4, 5, 6], so lowest is 2 and every 1 vanishes.
            int lowest = Math.abs(getPossibleNextValues(level).get(0));
            ArrayList<Integer> gone = new ArrayList<>();
            for (int i = 0; i < board.size(); ++i) {
                Tile tile = board.valueAt(i);
                if (tile.type > 0 && tile.type < lowest) {
                    tile.type = 0;
                    gone.add(tile.getKey());
                }
            }
            if (!gone.isEmpty()) {
                // Event 6 is added only when some tile vanished.
                batch.add(new Event(6, 0, 0, gone));
            }
        }

        // Dealt after the level update, so the new group uses the new range.
        nextGroup = dealNextGroup();
        batch.add(new Event(4));
        // Game over is tested against the newly dealt group in all six turns.
        if (!mayPlaceNextSomewhere()) {
            batch.add(new Event(2));
        }
        // One call, so the whole move reaches the activity in a single publish.
        addEvents(batch);
        return true;
    }

    // The keys of the connected cells holding the same number as the given cell, itself first
    private ArrayList<Integer> runOf(int key) {
        // Only called for a non-empty cell. The run grows breadth first, and each new key's
        // neighbours are visited in turn.
        int number = board.get(key).type;
        ArrayList<Integer> run = new ArrayList<>();
        run.add(key);
        for (int i = 0; i < run.size(); ++i) {
            for (int offset : NEIGHBOURS) {
                int k = run.get(i) + offset;
                Tile tile = board.get(k);
                // The contains check stops cells from being added twice. A null tile means a
                // neighbour off the board.
                if (tile != null && tile.type == number && !run.contains(k)) {
                    run.add(k);
                }
            }
        }
        return run;
    }

    public LiveData<ArrayList<Event>> getEventsToHandle() {
        return eventsToHandle;
    }

    /**
     * Appends the event and publishes only when it is the head, as the activity handles the head
     * on each publish and an animated head is still in flight otherwise.
     */
    public void addEvent(Event event) {
        addEvents(Collections.singletonList(event));
    }

    private void addEvents(List<Event> batch) {
        // An empty batch never publishes. A non-empty batch publishes only when nothing was
        // pending before.
        boolean wasEmpty = events.isEmpty();
        events.addAll(batch);
        if (wasEmpty && !events.isEmpty()) {
            eventsToHandle.setValue(events);
        }
    }

    public void removeEvent(Event event) {
        events.remove(event);
        // Publishes on every removal, even when the list is now empty, so the activity sees the
        // next head or learns that all events are shown.
        eventsToHandle.setValue(events);
    }

    /**
     * Any type not matched falls back to the normal leaderboard.
     */
    public static String getLeaderboardId(int type) {
        switch (type) {
            case Constants.TYPE_12:
                return Constants.LEADERBOARD_12;
            case Constants.TYPE_HARD:
                return Constants.LEADERBOARD_HARD;
            case Constants.TYPE_SMALL:
                return Constants.LEADERBOARD_SMALL;
            default:
                return Constants.LEADERBOARD_NORMAL;
        }
    }

    public static String gameTypeName(Context context, int type) {
        switch (type) {
            case Constants.TYPE_12:
                return context.getString(R.string.gameType12);
            case Constants.TYPE_HARD:
                return context.getString(R.string.gameTypeHard);
            case Constants.TYPE_SMALL:
                return context.getString(R.string.gameTypeSmall);
            default:
                return context.getString(R.string.gameTypeNormal);
        }
    }
}
