/*
 * Drives the game screen: it draws the board, the group of next tiles and a column of possible
 * next values, and replays the game's events as animations. mViewModel supplies the current Game
 * through LiveData, and each emission makes updateGame rebuild every view from scratch and observe
 * the game's event list again. handleEvent takes the first pending event, animates it and then
 * calls removeEvent, and only an empty list sets mayDrag so the player can drag the next group
 * again. A drag from nextView dropped on a background cell calls dropAt with that cell's key, and
 * the rotate buttons call rotateNext, both turning mayDrag off first.
 */
package eu.obdalia.merge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.merge.data.Event;
import eu.obdalia.merge.data.Game;
import eu.obdalia.merge.data.Tile;
import eu.obdalia.merge.dialogs.EndOfGameDialog;
import eu.obdalia.merge.dialogs.HelpDialog;
import eu.obdalia.merge.dialogs.MenuDialog;
import eu.obdalia.merge.dialogs.NewGameTypeDialog;
import eu.obdalia.merge.dialogs.NewMaxDialog;
import eu.obdalia.merge.dialogs.NextInfoDialog;
import eu.obdalia.merge.dialogs.SignInDialog;
import eu.obdalia.merge.ui.ImageWithTextView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The board geometry fields (cx, cy, tileSize, imgSize) hold values only after updateGame has run
 * on a laid-out board, and every tile placement helper below reads them.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Base duration in milliseconds: merges, slides and removals use it as is, a rotation of the
     * next group uses a third of it (100 ms), and the pulse of a possible value uses three times
     * it (900 ms).
     */
    public static final long TILE_ANIMATION_TIME = 300L;
    private MainViewModel mViewModel;
    private FrameLayout boardView;
    private FrameLayout nextView;
    private FrameLayout possibleNextView;
    /**
     * Set when a drag of the next group starts and cleared when a background cell receives
     * ACTION_DRAG_ENDED.
     */
    View.DragShadowBuilder nextGroupShadow;

    /**
     * Gate for starting a drag of the next group: it becomes true only when handleEvent sees an
     * empty or null event list, and a drop or either rotate button sets it false, so the player
     * cannot act while events are still being animated.
     */
    boolean mayDrag = false;

    /**
     * Pixel center of boardView, recomputed in updateGame; every tile position on the board is an
     * offset from it.
     */
    int cx, cy;

    /**
     * Side of each tile image in pixels, set by updateGame to twice tileSize.
     */
    int imgSize;

    // View for the current game level
    TextView levelView;

    // View for the game type and personal best
    TextView gameTypeView;


    // Sound variables
    SoundPool soundPool;
    /**
     * Sound IDs returned by SoundPool.load in onCreate and passed to soundPool.play when a click
     * or an event happens.
     */
    int sound_click;
    int sound_plopp;
    int sound_swosh;
    int sound_achievement;
    int sound_end_of_game;


    Button menuButton;
    View rotLeft, rotRight;

    /**
     * One step of the board grid in pixels: boardView width * 6 / 68 with integer division, so a
     * 1080 px wide board gives 6480 / 68 = 95 and imgSize 190.
     */
    int tileSize;
    /**
     * Views of occupied cells keyed by tile key, filled by createTileViewOnBoard; merge, removal
     * and creation events find their views here.
     */
    SparseArray<ImageWithTextView> tilesOnBoardViews = new SparseArray<>();
    /**
     * One drop-target view per board cell, keyed by tile key and drawn beneath the tile views; its
     * number serves as highlight state, -1 while the next group hovers over it and 0 otherwise.
     */
    SparseArray<ImageWithTextView> boardBackgroundViews = new SparseArray<>();



    /**
     * Pixel center of nextView, used by getXOfNextTile and getYOfNextTile when a rotation is
     * animated.
     */
    int nextCx, nextCy;
    /**
     * Views of the next group in the order of the game's next group, so the view at index i stands
     * for tile i there when a rotation is animated.
     */
    ArrayList<ImageWithTextView> nextTileViews = new ArrayList<>();

    /**
     * Attached to every background cell: the cell under the finger gets ENTERED, EXITED and DROP,
     * while every cell that accepted the drag gets DRAG_ENDED.
     */
    View.OnDragListener dragListenerForBackgroundTiles = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                // Breaking here still reaches the final return true, which tells the framework
                // this view wants the rest of the drag's events; returning false would cut it off
                // from ENTERED and DROP.
                case DragEvent.ACTION_DRAG_STARTED:
                    // We do not handle this
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // -1 highlights the cells the next group would cover if it were centered on
                    // this cell.
                    markBackgroundAreasIfPossible((ImageWithTextView) v, -1);
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    // Nothing to do here..
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // Leaving the cell clears the highlight it set, so only the cell under the
                    // finger is previewed.
                    markBackgroundAreasIfPossible((ImageWithTextView) v, 0);
                    return true;

                case DragEvent.ACTION_DROP:

                    // We managed to drop it at the target
                    ImageWithTextView cell = (ImageWithTextView)v;

                    // Reset the background for the tiles
                    markBackgroundAreasIfPossible(cell, 0);

                    // Prevent starting drag movement after letting go of the tile
                    boolean mayDragOldValue = mayDrag;
                    // Cleared before dropAt so a touch on nextView while the drop is being handled
                    // cannot start another drag.
                    mayDrag = false;

                    // The cell's key is the center at which the game tries to place the next
                    // group; false means the placement was rejected.
                    boolean dropAccepted = mViewModel.dropAt(cell.getTileKey());
                    if (!dropAccepted) {
                        // Restore the old drag value if the drop was not accepted, so that we can try dropping something else
                        mayDrag = mayDragOldValue;
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Every cell receives DRAG_ENDED, including ones the drag never entered, so
                    // this also clears any highlight left by a cancelled drag.
                    markBackgroundAreasIfPossible((ImageWithTextView) v, 0);
                    nextGroupShadow = null;
                    return true;

                // An unknown action type was received.
                default:
                    return false;
            }
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        setContentView(R.layout.activity_main);
        MessageQueue.getInstance().setActivity(this);

        // ViewModelProvider scopes the model to this activity, so the same MainViewModel and its
        // game outlive a configuration change.
        mViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Initialize sound
        AudioAttributes audioAttr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most five sounds play at once, and the attributes mark them as game sound effects.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttr)
                .setMaxStreams(5)
                .build();
        // load returns an ID at once while the sound is decoded in the background; these IDs are
        // what play takes later.
        sound_click = soundPool.load(this, R.raw.click_0c22_171697_2514850_lq, 1);
        sound_swosh = soundPool.load(this, R.raw.swish_13, 1);
        sound_achievement = soundPool.load(this, R.raw.achievement_1c7_715067_7155498_lq, 1);
        sound_plopp = soundPool.load(this, R.raw.plopp_266945_5012562_lq, 1);
        sound_end_of_game = soundPool.load(this, R.raw.game_over_382310_5421751_lq, 1);


        // Setup view
        levelView = findViewById(R.id.mainLevel);
        boardView = findViewById(R.id.mainBoard);
        nextView = findViewById(R.id.nextBoard);
        possibleNextView = findViewById(R.id.nextPossibleTiles);
        rotRight = findViewById(R.id.rot_right);
        rotLeft = findViewById(R.id.rot_left);
        menuButton = findViewById(R.id.mainMenu);
        gameTypeView = findViewById(R.id.mainGameType);

        // Dialogs to show
        boardView.setOnClickListener(v -> {
            // Display the help dialog
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag check keeps repeated taps on the board from stacking several help dialogs.
            if (fragmentManager.findFragmentByTag(HelpDialog.class.getName()) == null) {
                DialogFragment dialog = HelpDialog.newInstance();
                dialog.show(fragmentManager, HelpDialog.class.getName());
            }
        });

        menuButton.setOnClickListener(v -> {
            playClickSound();

            // Show the menu
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Unlike the other dialogs, the menu has no tag check before it is shown.
            DialogFragment menu = MenuDialog.newInstance();
            menu.show(fragmentManager, MenuDialog.class.getName());
        });

        // Observe game changes
        mViewModel.getCurrentGame().observe(this, game -> {
            // Each new Game value rebuilds the whole screen, and a null value leads to the new
            // game dialog instead.
            updateGame(game);
        });

        // updateGame sizes the tiles from the board's width, so build the board again once it has
        // its size
        boardView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Game game = mViewModel.currentGame.getValue();
            // Only a width change matters, because tile sizes come from the width; posting runs
            // the rebuild after the current layout pass rather than inside it.
            if (right - left != oldRight - oldLeft && game != null) {
                v.post(() -> updateGame(game));
            }
        });

        // Rotate the next group
        rotLeft.setOnClickListener(v -> {
            // Dragging stays off until the rotation's events have been handled and handleEvent
            // sees an empty list again.
            mayDrag = false;
            mViewModel.rotateNext(-1);
        });

        rotRight.setOnClickListener(v -> {
            mayDrag = false;
            mViewModel.rotateNext(1);
        });

        // Update the game type view when the max scores change
        mViewModel.getMyScores().observe(this, array -> {
            // The personal best shown next to the game type comes from these scores, so the label
            // is redrawn whenever they change.
            updateGameTypeAndBest(mViewModel.currentGame.getValue());
        });

        // Any touch event on nextView, not only a long press, starts the drag while mayDrag is
        // true; returning true consumes the touch.
        nextView.setOnTouchListener((v, event) -> {
            if (mayDrag) {
                startDragNext();
            }
            return true;
        });
        nextView.setOnLongClickListener(v -> {
            if (mayDrag) {
                startDragNext();
            }
            return true;
        });

        // Make sure we are logged in to play games
        PlayGames.getGamesSignInClient(this).isAuthenticated()
                .addOnCompleteListener(task -> {
                    boolean isAuthenticated = false;
                    // A failed authentication check is treated the same as not being signed in.
                    if (task.isSuccessful()) {
                        isAuthenticated = task.getResult().isAuthenticated();
                    }

                    if (isAuthenticated) {

                        // Continue with Sign-in success
                        PlayGames.getPlayersClient(this).getCurrentPlayer().addOnCompleteListener(task2 -> {
                            if (task2.isSuccessful()) {
                                Log.d("PLAYSERVICES", "Signed in as: " + task2.getResult().getPlayerId());
                            }

                            // Load max scores from online
                            mViewModel.tryLoadMyScores(MainActivity.this);
                        });
                    } else {
                        // Signing in required
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The tag check keeps a second sign-in dialog from opening on top of one
                        // already shown.
                        if (fragmentManager.findFragmentByTag(SignInDialog.class.getName()) == null) {
                            SignInDialog dialog = SignInDialog.newInstance();
                            dialog.show(fragmentManager, SignInDialog.class.getName());
                        }
                    }
                });




        // Called last, after every observer and listener is in place.
        mViewModel.onActivityCreated();
    }

    void startDragNext() {
        // The drag carries nextView's tag as plain text, as both the clip label and its single
        // item; the drop handler does not read it and works from the cell key instead.
        ClipData.Item item = new ClipData.Item((CharSequence)nextView.getTag());

        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

        ClipData dragData = new ClipData((CharSequence)nextView.getTag(), clipDescription, item);
        // The shadow is drawn from the whole nextView, so the player sees every tile of the group
        // under the finger.
        nextGroupShadow = new View.DragShadowBuilder(nextView);

        nextView.startDragAndDrop(
                dragData,  // ClipData.Item and plain-text MIME type
                nextGroupShadow,   // The drag shadow builder
                null,         // No need to use local data
                0             // Flags
        );

    }








    /**
     * Rebuilds everything from currentGame rather than patching views, so it can run on every game
     * emission, on resume and on every board width change.
     */
    void updateGame(Game currentGame) {
        // Check for new game
        if (currentGame == null) {
            // Show the dialog to create new game
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag check keeps the new game dialog from opening twice when several rebuilds see
            // a null game.
            if (fragmentManager.findFragmentByTag(NewGameTypeDialog.class.getName()) == null) {
                // We need to show the dialog for selecting new game
                NewGameTypeDialog dialog = NewGameTypeDialog.newInstance();
                dialog.show(fragmentManager, NewGameTypeDialog.class.getName());
            }
            return;
        }


        // First clean the old board
        while (boardView.getChildCount() > 0) {
            boardView.removeViewAt(0);
        }
        while (nextView.getChildCount() > 0) {
            nextView.removeViewAt(0);
        }
        while (possibleNextView.getChildCount() > 0) {
            possibleNextView.removeViewAt(0);
        }
        boardBackgroundViews.clear();
        tilesOnBoardViews.clear();
        nextTileViews.clear();

        updateGameTypeAndBest(currentGame);
        updateLevel(currentGame.getCurrentLevel());
        updateNextPossibleValues(currentGame.getCurrentLevel());

        // Before the board is laid out its width and height are 0, so every size below becomes 0;
        // the layout listener rebuilds once the width is known.
        cx = boardView.getWidth() / 2;
        cy = boardView.getHeight() / 2;

        nextCx = nextView.getWidth() / 2;
        nextCy = nextView.getHeight() / 2;

        tileSize = boardView.getWidth() * 6 / 68;
        // Images are drawn at double the tile size
        imgSize = 2 * tileSize;


        // Create background for drop targets
        SparseArray<Tile> board = currentGame.getBoard();
        for (int i = 0; i < board.size(); ++i) {
            Tile tile = board.valueAt(i);
            ImageWithTextView v = new ImageWithTextView(this, tile).setNumber(0);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(imgSize, imgSize);
            // The margins center a 2 * tileSize image on the board center plus the tile's grid
            // offset; getXOfTile and getYOfTile use the same formula, so tile views land exactly
            // on their backgrounds.
            imgParams.leftMargin = (cx - imgSize / 2) + tile.getXPos(tileSize);
            imgParams.topMargin = (cy - imgSize / 2) + tile.getYPos(tileSize);
            v.setLayoutParams(imgParams);
            boardView.addView(v);

            // Enable drop using the view
            v.setOnDragListener(dragListenerForBackgroundTiles);
            // Stored by key so markBackgroundAreasIfPossible can highlight the cells a placement
            // would cover.
            boardBackgroundViews.put(tile.getKey(), v);
        }


        // Create tiles
        for (int i = 0; i < board.size(); ++i) {
            Tile tile = board.valueAt(i);
            // Type 0 marks an empty cell, which gets only its background; tile views are added
            // after all backgrounds, so they draw on top in the FrameLayout.
            if (tile.type > 0) {
                createTileViewOnBoard(tile);
            }
        }

        // Display next view
        updateNextTileGroup(currentGame.getNextGroup());


        // Handle events
        currentGame.getEventsToHandle().removeObservers(this);
        currentGame.getEventsToHandle().observe(this, events -> {
            handleEvent(events);
        });
    }

    /**
     * A null game leaves the label as it is; otherwise it shows the game type name, with the
     * personal best appended only when one is known and above zero.
     */
    void updateGameTypeAndBest(Game game) {
        if (game == null) {
            return;
        }

        Integer personalBest = mViewModel.getPersonalBestScoreEver(game.getType());
        if (personalBest != null && personalBest > 0) {
            gameTypeView.setText(Game.gameTypeName(this, game.getType()) + ", " +
                    getString(R.string.personalMax, personalBest));
        } else {
            gameTypeView.setText(Game.gameTypeName(this, game.getType()));
        }
    }

    void createTileViewOnBoard(Tile tile) {
        // Stored by key in tilesOnBoardViews so later events can move, renumber or remove this
        // view.
        ImageWithTextView v = new ImageWithTextView(this, tile);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        imgParams.leftMargin = getXOfTile(tile);
        imgParams.topMargin = getYOfTile(tile);
        v.setLayoutParams(imgParams);
        boardView.addView(v);

        tilesOnBoardViews.put(tile.getKey(), v);
    }

    int getXOfTile(Tile tile) {
        return (cx - imgSize / 2) + tile.getXPos(tileSize);
    }

    int getYOfTile(Tile tile) {
        return (cy - imgSize / 2) + tile.getYPos(tileSize);
    }

    /**
     * value is -1 to highlight and 0 to clear; nothing is marked when the group cannot be placed
     * centered on this cell, so the highlight doubles as a placement preview.
     */
    void markBackgroundAreasIfPossible(ImageWithTextView v, int value) {
        // Mark the cells the next group would cover with the given value
        Tile tile = new Tile(v.getTileKey(), 0);
        Game g = mViewModel.getCurrentGame().getValue();
        if (g.mayPlaceNextAt(tile)) {
            ArrayList<Integer> keys = g.getNextKeysWithCenter(tile);
            for (int k : keys) {
                ImageWithTextView o = boardBackgroundViews.get(k);
                o.setNumber(value);
                o.invalidate();
            }
        }
    }

    /**
     * Only events.get(0) is handled per call; every case ends in removeEvent, either at once or in
     * its animation's end listener, and until a call sees an empty or null list mayDrag stays
     * false.
     */
    void handleEvent(ArrayList<Event> events) {
        if (events != null && !events.isEmpty()) {
            Event event = events.get(0);
            FragmentManager fragmentManager = getSupportFragmentManager();

            switch (event.getType()) {
                case 1: {
                    // Merge two tiles to one digit higher

                    // Start translating the views that are to be merged
                    // It should give the illusion that the tiles join up
                    // Then afterwards remove the tiles and update the target tile
                    Collection<Animator> animations = new ArrayList<>();
                    // Looked up before the animation, since the affected views leave the board
                    // when it ends while this target view stays and is renumbered.
                    ImageWithTextView v = tilesOnBoardViews.get(event.getTargetTileKey());
                    // Probe tile used only to compute the target cell's position on screen.
                    Tile tile = new Tile(event.getTargetTileKey(), event.getNewNumber());
                    // Every affected tile slides to the target cell together over
                    // TILE_ANIMATION_TIME, giving the look of tiles joining.
                    for (int k : event.getAffectedTileKeys()) {
                        animations.add(
                                animateMoveTo(tilesOnBoardViews.get(k), getXOfTile(tile), getYOfTile(tile), TILE_ANIMATION_TIME));
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animations);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            super.onAnimationEnd(a);


                            // Remove old tile views
                            for (int k : event.getAffectedTileKeys()) {
                                boardView.removeView(tilesOnBoardViews.get(k));
                            }

                            // Update the target view with the new number
                            v.setNumber(event.getNewNumber()).invalidate();

                            // Now the logic can continue, remove this event and handle the next
                            mViewModel.currentGame.getValue().removeEvent(event);
                        }
                    });
                    // The sound starts together with the animation, not when it ends.
                    if (mViewModel.isSoundEnabled()) {
                        soundPool.play(sound_achievement, 1, 1, 0, 0, 1.f);
                    }
                    animatorSet.start();
                    break;
                }

                case 3: {
                    // Create a new tile on the board
                    createTileViewOnBoard(new Tile(event.getTargetTileKey(), event.getNewNumber()));
                    // No animation here, so the event is removed at once.
                    mViewModel.currentGame.getValue().removeEvent(event);
                    break;
                }

                case 4: {
                    // Add new tile group
                    Game g = mViewModel.currentGame.getValue();
                    // The next group is drawn again from the game rather than animated.
                    updateNextTileGroup(g.getNextGroup());
                    g.removeEvent(event);
                    break;
                }

                case 2: {
                    if (mViewModel.isSoundEnabled()) {
                        soundPool.play(sound_end_of_game, 1, 1, 0, 0, 1.f);
                    }

                    Game game = mViewModel.currentGame.getValue();

                    // Store high score
                    int score = game.getHighestNumber();
                    // The highest tile number reached is the score submitted to the leaderboard
                    // for this game type.
                    PlayGames.getLeaderboardsClient(this).submitScore(Game.getLeaderboardId(game.getType()), score);

                    // Check if it is a new max for the player
                    Integer oldPlayerMax = mViewModel.getPersonalBestScoreEver(game.getType());

                    // Update high score
                    mViewModel.setMaxScore(game.getType(), score);
                    // oldPlayerMax was read before setMaxScore, so this compares against the
                    // previous best: an old best of 7 with score 9 gives true, score 7 gives
                    // false, and no stored best gives false.
                    boolean newPlayerMax = oldPlayerMax != null && score > oldPlayerMax;

                    // The tag check keeps the end of game dialog from opening twice.
                    if (fragmentManager.findFragmentByTag(EndOfGameDialog.class.getName()) == null) {
                        // Show the end of game dialog
                        DialogFragment dialog = EndOfGameDialog.newInstance(newPlayerMax);
                        dialog.show(fragmentManager, EndOfGameDialog.class.getName());
                    }
                    mViewModel.currentGame.getValue().removeEvent(event);
                    break;
                }

                case 5: {
                    // Show the new level
                    updateLevel(event.getNewNumber());
                    // Both the level label and the column of possible values follow the new level
                    // carried by the event.
                    updateNextPossibleValues(event.getNewNumber());

                    // Check if the dialog should be shown
                    if (mViewModel.isShowMaxDialog() && fragmentManager.findFragmentByTag(NewMaxDialog.class.getName()) == null) {
                        // Show the dialog telling the new tile number drawn
                        DialogFragment dialog = NewMaxDialog.newInstance(event);
                        dialog.show(fragmentManager, NewMaxDialog.class.getName());
                    }
                    // Remove this event
                    mViewModel.currentGame.getValue().removeEvent(event);
                    break;
                }

                case 6: {
                    // Disappear the tiles
                    Collection<Animator> animations = new ArrayList<>();
                    for (int k : event.getAffectedTileKeys()) {
                        // The affected tiles shrink to nothing together, and their views are
                        // removed once the shrink ends.
                        animations.add(animateRemove(tilesOnBoardViews.get(k)));
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animations);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            super.onAnimationEnd(a);

                            for (int k : event.getAffectedTileKeys()) {
                                boardView.removeView(tilesOnBoardViews.get(k));
                            }

                            // Now the logic can continue, remove this event and handle the next
                            mViewModel.currentGame.getValue().removeEvent(event);
                        }
                    });
                    if (mViewModel.isSoundEnabled()) {
                        soundPool.play(sound_plopp, 1, 1, 0, 0, 1.f);
                    }
                    animatorSet.start();
                    break;
                }

                case 7: {
                    // Animate moving the next group tiles to their new positions
                    Collection<Animator> animations = new ArrayList<>();
                    // Index i of the new next group is the destination of the view at index i, so
                    // both lists must have the same length and order.
                    ArrayList<Tile> nextGroup = mViewModel.getCurrentGame().getValue().getNextGroup();
                    for (int i = 0; i < nextTileViews.size(); ++i) {
                        ImageWithTextView v = nextTileViews.get(i);
                        Tile dstTile = nextGroup.get(i);
                        animations.add(
                                animateMoveTo(v, getXOfNextTile(dstTile), getYOfNextTile(dstTile), TILE_ANIMATION_TIME / 3));
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animations);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            super.onAnimationEnd(a);

                            // Now the logic can continue, remove this event and handle the next
                            mViewModel.currentGame.getValue().removeEvent(event);
                        }
                    });
                    if (mViewModel.isSoundEnabled()) {
                        // Played at 30% volume on both channels, quieter than the other effects.
                        soundPool.play(sound_swosh, 0.3f, 0.3f, 0, 0, 1.f);
                    }
                    animatorSet.start();
                    break;
                }

                // Unhandled types are removed at once, so they do not hold up the events behind
                // them.
                default: {
                    // Some event that we do not handle here
                    mViewModel.currentGame.getValue().removeEvent(event);
                    break;
                }
            }
        } else {
            // Ready to handle drop events
            mayDrag = true;
        }
    }

    private void updateLevel(int currentLevel) {
        // Shows the level number after a fixed prefix.
        levelView.setText("Max " + currentLevel);
    }

    /**
     * Keeps a column of hexagons, one per possible next value, in step with the game's values for
     * this level: old values slide out of the top, the rest move up and new ones rise from below.
     */
    private void updateNextPossibleValues(int currentLevel) {
        Game game = mViewModel.getCurrentGame().getValue();

        // A negative value is drawn at half opacity by addNewPossibleView, and Math.abs gives its
        // level.
        ArrayList<Integer> probValues = game.getPossibleNextValues(currentLevel);

        // Remove old numbers that are lower than the new lowest value
        int desiredLevel = Math.abs(probValues.get(0));

        if (possibleNextView.getChildCount() > 0) {
            // Each child's tag holds the value it shows, so the first child gives the lowest level
            // on screen; when it already matches, that hexagon only pulses instead of moving.
            if (desiredLevel != (Integer) possibleNextView.getChildAt(0).getTag()) {
                // Example: children tagged 1, 2, 3 and new values 2, 3, 4; child 0 (tag 1) is
                // below 2 and slides out, i stops at 1, children 1 and 2 move to slots 0 and 1,
                // and 4 is added afterwards.
                int i = 0;
                while (true) {
                    if (i >= possibleNextView.getChildCount()) {
                        break;
                    }
                    if (desiredLevel <= (Integer) possibleNextView.getChildAt(i).getTag()) {
                        break;
                    }
                    View v = possibleNextView.getChildAt(i);
                    AnimatorSet anim = animatePossibleMoveToPos(v, -1);
                    anim.start();

                    ++i;
                }

                // Move the remaining numbers up
                int pos = 0;
                // pos counts destination slots while j skips the i children sliding out, which
                // remain children until their animation ends and removes them.
                while (true) {
                    int j = pos + i;
                    if (j >= possibleNextView.getChildCount()) {
                        break;
                    }

                    View v = possibleNextView.getChildAt(j);
                    AnimatorSet anim = animatePossibleMoveToPos(v, pos);
                    anim.start();
                    ++pos;

                }
            } else {
                // Make the hex flash, signalling it can be used
                AnimatorSet anim = animatePossibleStay(possibleNextView.getChildAt(0), 0);
                anim.start();
            }
        }

        // Add all new numbers
        int lastLevel = 0;
        // The last child holds the highest value shown, and only values above it are added, so
        // values already on screen are not added again.
        if (possibleNextView.getChildCount() > 0) {
            lastLevel = (Integer) possibleNextView.getChildAt(possibleNextView.getChildCount() - 1).getTag();
        }
        for (int i = 0; i < probValues.size(); ++i) {
            // Only add numbers that are larger than the ones we already have
            if (Math.abs(probValues.get(i)) > lastLevel) {
                TextView v = addNewPossibleView(probValues.get(i));
                possibleNextView.addView(v);
                // A new view starts just below the column and slides to the slot matching its
                // index in probValues.
                AnimatorSet anim = animatePossibleMoveToPos(v, i);
                anim.start();
            }
        }

    }

    /**
     * Scales from 1 to 1.5 and back to 1 over 900 ms, a pulse that leaves the view as it was.
     */
    private AnimatorSet animatePossibleStay(View v, long delay) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, View.SCALE_X.getName(), 1, 1.5f, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v,View.SCALE_Y.getName(), 1, 1.5f, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(delay);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(3 * TILE_ANIMATION_TIME);
        animatorSet.play(scaleX).with(scaleY);
        return animatorSet;
    }

    private TextView addNewPossibleView(int value) {

        // Create the new view
        TextView v = new TextView(this);
        // The text shows the level without its sign; the sign is kept in the tag and shown as half
        // opacity.
        String name = Integer.toString(Math.abs(value));

        if (value < 0) {
            v.setAlpha(0.5f);
        }

        // Remember the value of the level for this TextView
        v.setText(name);
        v.setTag(value);
        v.setOnClickListener(nextPossibleInfo);
        v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        v.setBackgroundResource(R.drawable.hexagon);
        v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Initial position is right below available space
        v.setX(dpToPx(5));
        // Starting at the column's own height puts the view just below the visible area, ready to
        // slide up.
        v.setY(possibleNextView.getHeight());

        // Return the view
        return v;
    }

    private AnimatorSet animatePossibleMoveToPos(View v, int index) {
        // Slot to y offset: 5 dp plus 25 dp per slot, so slot 0 sits at 5 dp, slot 2 at 55 dp and
        // slot -1 at -20 dp, above the top edge.
        float targetPos = dpToPx(5 + index * 25);

        ObjectAnimator moveY = ObjectAnimator.ofFloat(v, View.Y.getName(), targetPos);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(TILE_ANIMATION_TIME);
        animatorSet.play(moveY);

        // Slot -1 is the slide-out case, so the view is removed from the column only once it has
        // moved out of sight.
        if (index < 0) {
            // Remove after animation
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    possibleNextView.removeView(v);
                }
            });
        }
        return animatorSet;
    }

    private AnimatorSet animateMoveTo(View tv, float xPos, float yPos, long time) {
        // View.X and View.Y are the left and top positions plus translation, so this animates the
        // translation to reach an absolute position in the parent while the layout margins stay
        // unchanged.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(tv, View.X.getName(), xPos);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(tv, View.Y.getName(), yPos);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(time);
        animatorSet.play(moveX).with(moveY);
        return animatorSet;
    }

    private AnimatorSet animateRemove(View tv) {
        // Shrinks to scale 0 around the view's pivot; the view stays in its parent until the
        // caller removes it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tv, View.SCALE_X.getName(), 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tv, View.SCALE_Y.getName(), 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(TILE_ANIMATION_TIME);
        animatorSet.play(scaleX).with(scaleY);
        return animatorSet;
    }

    // Update the group of next tiles
    void updateNextTileGroup(ArrayList<Tile> tiles) {
        // Locals with the same names as the board fields, computed from nextView so the group is
        // sized to its own box; the board fields stay unchanged.
        int cx = nextView.getWidth() / 2;
        int cy = nextView.getHeight() / 2;
        int tileSize = nextView.getWidth() * 6 / 68;
        int imgSize = 2 * tileSize;

        while (nextView.getChildCount() > 0) {
            nextView.removeViewAt(0);
        }
        nextTileViews.clear();

        for (Tile tile : tiles) {
            ImageWithTextView v = new ImageWithTextView(this, tile);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(imgSize, imgSize);
            imgParams.leftMargin = (cx - imgSize / 2) + tile.getXPos(tileSize);
            imgParams.topMargin = (cy - imgSize / 2) + tile.getYPos(tileSize);
            v.setLayoutParams(imgParams);
            nextTileViews.add(v);
            nextView.addView(v);
        }

        // The rotate buttons are shown only for a group of more than one tile, and GONE lets them
        // take no space otherwise.
        int state = tiles.size() > 1 ? View.VISIBLE : View.GONE;
        rotLeft.setVisibility(state);
        rotRight.setVisibility(state);
    }

    // Sized from nextView's width, as updateNextTileGroup places the next tiles
    int getXOfNextTile(Tile tile) {
        int tileSize = nextView.getWidth() * 6 / 68;
        // nextCx - tileSize equals nextCx - imgSize / 2 because imgSize is 2 * tileSize, the same
        // offset updateNextTileGroup uses for margins, so a rotated view ends where a freshly
        // drawn one would sit.
        return (nextCx - tileSize) + tile.getXPos(tileSize);
    }

    int getYOfNextTile(Tile tile) {
        int tileSize = nextView.getWidth() * 6 / 68;
        return (nextCy - tileSize) + tile.getYPos(tileSize);
    }






    /**
     * Shared by every possible-value hexagon; the tag check shows at most one info dialog at a
     * time.
     */
    View.OnClickListener nextPossibleInfo = view -> {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(NextInfoDialog.class.getName()) == null) {
            DialogFragment dialog = NextInfoDialog.newInstance();
            dialog.show(fragmentManager, NextInfoDialog.class.getName());
        }
    };







    public void playClickSound() {
        // The sound setting is checked on every click, so turning sound off takes effect at once.
        if (mViewModel.isSoundEnabled()) {
            soundPool.play(sound_click, 1, 1, 0, 0, 1.f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensure the billing client is connected if needed
        MergeApplication myApp = (MergeApplication) getApplication();
        // Gives the application's billing helper its resume call each time this activity comes
        // back.
        myApp.getBilling().onResume();

        // As activity is displayed again, show the game (in case we have gone away from handling updates)
        Game game = mViewModel.currentGame.getValue();
        // Redraws in case the game changed while the activity was not in front; a null game is
        // left to the observer, which shows the new game dialog.
        if (game != null) {
            updateGame(game);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sounds; soundPool must not be played after this.
        soundPool.release();
    }

    public static int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display density and truncates: 5 dp at density 2.75 gives 13.75, cast to
        // 13 px.
        return (int) (dp * metrics.density);
    }
    public static int getDeviceWidth() {
        // Full display width in pixels from the system resources, regardless of this activity's
        // window size.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
