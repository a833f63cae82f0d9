/*
 * Runs a puzzle level in which pieces from a tray are dragged onto a board drawn as a rotated
 * diamond grid. startLevel resets the per-level state, and buildBoard lays out the top bar, the
 * board tiles and the tray. Tray touches flow through startDrag, moveDragPreview and
 * markPlacement, which fills selectedCells; dropPiece then commits those cells through placePiece.
 * After each placement onBackAction checks whether any pending piece still fits, and if none does,
 * showResultDialog ends the round. Placed pieces live in three parallel vectors indexed together,
 * and rewarded-video hints mark solution cells with pulsing animators stored under cellKey.
 */
package com.obbevel.diamond.box;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.TouchLock;
import com.obbevel.common.activity.ActivityHolder;
import com.obbevel.common.ads.PurchaseListener;
import com.obbevel.common.alerts.DialogUtils;
import com.obbevel.common.banner.MessageBanner;
import com.obbevel.common.dialog.DialogHelper;
import com.obbevel.common.dialog.PromptDialogs;
import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.promo.AdHelper;
import com.obbevel.common.session.GameSession;
import com.obbevel.common.share.LevelShare;
import com.obbevel.common.share.ShareListener;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.common.sound.SoundManager;
import com.obbevel.common.sound.SoundType;
import com.obbevel.common.tracking.Tracker;
import com.obbevel.common.tracking.TrackingSession;
import com.obbevel.common.ui.AutoResizeTextViewNew;
import com.obbevel.common.ui.BoardCell;
import com.obbevel.common.ui.GhostTileView;
import com.obbevel.common.ui.TileBoard;
import com.obbevel.common.ui.TileType;
import com.obbevel.common.ui.TileView;
import com.obbevel.common.util.InternetCheckTask;
import com.obbevel.common.util.Point;
import com.obbevel.diamond.box.data.DataProvider;
import com.obbevel.diamond.box.data.ScreenGrid;
import com.obbevel.diamond.box.figures.Figure;
import com.obbevel.diamond.box.figures.FigureView;
import com.obbevel.diamond.box.level.BoardRenderer;
import com.obbevel.diamond.box.level.Difficulty;
import com.obbevel.diamond.box.level.LevelCache;
import com.obbevel.diamond.box.level.LevelCodec;
import com.obbevel.diamond.box.level.LevelData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

public class DiamondBox extends ObbevelActivity {

    /**
     * Ratio of a tile's height to its width on the diamond grid. buildBoard derives cellHeight
     * from cellWidth, or the reverse, with it, and the half-height used for positioning is
     * cellAspect times half of cellSpan.
     */
    static double cellAspect = 1.4;
    public LinearLayout mainLayout;
    View menuHeaderView;
    View imageContainer;
    View navigationView;
    LevelData level;
    int boardOffsetX;
    int boardOffsetY;
    int headerHeight;
    /**
     * Result of findHint as {found flag, index into level.getPlacements(), index into
     * remainingPieces}. Every updateHintButton call that finds the button recomputes it, and
     * applyHint reads it.
     */
    public int[] hintTarget;
    /**
     * Pulse animations of hint cells, keyed by cellKey. The code treats a ValueAnimator under a
     * cell's key as the mark of a hinted cell, even after that animator has been stopped, until
     * the entry is removed.
     */
    HashMap<String, ValueAnimator> pulseAnimators = new HashMap<String, ValueAnimator>();
    /**
     * Tile type the hint expects at each hinted cell, keyed by cellKey. placePiece compares it
     * with the dropped figure's ball, and resetSelectedCells and removeSelectedPieces restore the
     * cell image from it.
     */
    HashMap<String, TileType> cellImageKeys = new HashMap<String, TileType>();
    /**
     * Grid of cells for the current level. startLevel rebuilds it, placements swap its TileView
     * cells for GhostTileView cells, and takebacks swap them back.
     */
    private TileBoard board = null;
    /**
     * Blocks tray and board touches while locked. dropPiece locks it before a placement, and
     * onBackAction or undoLastPiece unlock it again.
     */
    private TouchLock touchLock = new TouchLock(this, 0.0);
    /**
     * Runs the splash timers, the posted view invalidation and the delayed end-of-round step.
     */
    Handler delayHandler = new Handler();
    boolean levelDone = false;
    /**
     * Counts takebacks of placed pieces plus two for each failed round. Difficulty.saveProc
     * receives the total when the board is finished.
     */
    int mistakes = 0;
    boolean sharedLevel = false;
    String sharedLevelName = null;
    /**
     * Code returned when the player shares the current level. showResultDialog records completion
     * under "code=" plus this value, and startLevel resets it to null.
     */
    String levelCode = null;
    /**
     * Tray views, one per level shape, in the order of level.getShapes().
     */
    ArrayList<FigureView> pieceViews = new ArrayList<FigureView>();
    /**
     * Shapes not yet on the board. dropPiece removes a shape and every takeback adds it back.
     * canPlaceAnyPiece and findHint read this list.
     */
    ArrayList<Figure> pendingPieces = new ArrayList<Figure>();
    /**
     * Shapes not yet consumed by a hint. It is filled per level and shrunk only by applyHint, so
     * its indices are the ones stored in hintTarget[2].
     */
    ArrayList<Figure> remainingPieces = new ArrayList<Figure>();
    RelativeLayout boardLayout = null;
    /**
     * Side of the square area given to the board, set by layoutBoard. The tile sizes are fractions
     * of it.
     */
    int boardAreaSize = 0;
    int cellHeight = 0;
    int cellWidth = 0;
    int originX = 0;
    int originY = 0;
    /**
     * Pixel width of two grid columns, twice cellWidth. It stays -1 until buildBoard computes the
     * cell size.
     */
    int cellSpan = -1;
    /**
     * Floating copy of the dragged piece, added to R.id.global, or null when no drag is under way.
     * A second drag cannot start while it is set.
     */
    FigureView dragPiece = null;
    /**
     * Tray view hidden during a drag. onPause shows it again if the drag is cut short.
     */
    FigureView touchedPiece = null;
    /**
     * placedCells, placedPieces and placedViews are parallel: the same index names the board
     * cells, the shape and the tray view of one placement. They are appended together in dropPiece
     * and removed together in every takeback.
     */
    Vector<Vector<Point>> placedCells = new Vector<Vector<Point>>();
    Vector<Figure> placedPieces = new Vector<Figure>();
    Vector<FigureView> placedViews = new Vector<FigureView>();
    /**
     * Padding from layoutBoard that centres the square board area on the screen's longer free
     * side.
     */
    int offsetX = 0;
    int offsetY = 0;
    private final Handler uiHandler = new Handler();
    ImageView menuButton = null;
    ImageView hintButton = null;
    /**
     * Cells currently highlighted for the dragged piece. dropPiece commits only when its size
     * equals the piece's point count.
     */
    Vector<Point> selectedCells = new Vector<Point>();
    boolean hintShown = false;
    TileType pendingImage = null;
    BoardCell pendingView = null;
    Point hoverCell = null;
    Figure hoverPiece = null;
    boolean boardDirty = false;
    private LinearLayout stageBar;
    private ImageCache resourceLoader;
    private AutoResizeTextViewNew levelNumberText;
    private AutoResizeTextViewNew scoreText;

    /**
     * When set, taps on the level number and on the score text change the saved level; buildTopBar
     * installs those listeners.
     */
    public static boolean cheatEnabled = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Initialises the mobile ads SDK before initServices creates the purchase listener and
        // before the ad loads scheduled below.
        MobileAds.initialize(this, "ADMOB_APP_ID");
        // Creates prefs and the other services. The prefs calls just below depend on it having
        // run.
        initServices();
        prefs.putBoolean("hasAdapter", true);
        prefs.setMediationEnabled(true);
        setContentView(R.layout.main);
        mainLayout = (LinearLayout) findViewById(R.id.main);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.FILL_VERTICAL);
        // The banner is attached only on screens at least 320 pixels tall.
        if (displayMetrics.heightPixels >= 320) {
            RelativeLayout l = (RelativeLayout) findViewById(R.id.adLayout);
            purchaseListener.attachBanner(l);
        }
        final LinearLayout l2 = (LinearLayout) findViewById(R.id.l2);
        final LinearLayout splash = (LinearLayout) findViewById(R.id.splash);
        splash.setBackgroundDrawable(getResources().getDrawable(R.drawable.label));
        imageContainer = findViewById(R.id.image_container);
        menuHeaderView = findViewById(R.id.menuheader);
        navigationView = findViewById(R.id.navigation);
        // Loads the interstitial and the rewarded ads 100 ms after creation, ahead of the 1500 ms
        // splash step.
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                purchaseListener.loadInterstitial();
                loadRewardAd();
                loadRewardedVideo("ADMOB_REWARDED_AD_UNIT_ID");
            }
        }, 100);
        // After 1500 ms the splash is removed and a level starts. A level link in the launching
        // intent takes precedence; otherwise the saved or next level loads. The help flag is
        // stored before the welcome dialog opens, so the dialog appears once.
        delayHandler.postDelayed(new Runnable() {
                                          public void run() {
                                              l2.removeView(splash);
                                              if (!handleLevelLink(getIntent(), true)) {
                                                  loadNextLevel(false);
                                              }
                                              onSplashDone();
                                              if (!prefs.isHelpShown() && !welcomeShown) {
                                                  prefs.setHelpShown(true);
                                                  showWelcomeDialog();
                                              }
                                          }
                                      }

                , 1500);
    }

    /**
     * Looks in the intent URI for a "diamondbox/" segment and, if one is found, asks LevelShare to
     * fetch the level for the text after its last occurrence. 11 is the length of "diamondbox/",
     * so ".../diamondbox/abc" yields "abc". Returns true as soon as the request starts, before any
     * result arrives. Returns false when there is no URI or no segment, so the caller loads a
     * level itself.
     */
    protected boolean handleLevelLink(Intent intent, final boolean loadNextOnFailure) {
        Uri uri = intent.getData();
        if (uri != null) {
            if (uri.toString().lastIndexOf("diamondbox/") > -1) {
                String code = uri.toString().substring(uri.toString().lastIndexOf("diamondbox/") + 11);
                LevelShare levelShare = new LevelShare(new ShareListener() {
                    @Override
                    public void onCodeReceived(Object level, String code) {
                        // A fetched level that fails to decode shows an error and falls back to
                        // the next level. A missing level loads the next one only when
                        // loadNextOnFailure is set, so a link opened during play through
                        // onNewIntent keeps the current level.
                        if (level != null) {
                            Tracker.getInstance().trackEvent("ShareLevel", "LoadLinkLevel", code, 1);
                            LevelData data = LevelCodec.decodeLevel(level + "");
                            if (data == null) {
                                DialogUtils.showMessage(R.string.level_loading, String.format(getResources().getString(R.string.level_loading_fail), code), R.string.dialog_ok, Gravity.CENTER);
                                loadNextLevel(false);
                            } else {
                                loadSharedLevel(LevelCodec.decodeLevel(level + ""), code);
                            }
                        } else {
                            if (loadNextOnFailure) {
                                loadNextLevel(false);
                            }

                        }

                    }

                    @Override
                    public void onCodeShared(String code) {

                    }
                }, prefs, "diamondbox", null);
                levelShare.sendShareIntent(this, code);
                return true;
            }
        }
        return false;
    }

    private void showWelcomeDialog() {
        DialogUtils.showInfo(R.string.welcome, R.string.help_content, R.string.dialog_ok);
        // Showing the welcome dialog also stops the tracking session that initServices started.
        TrackingSession.stop(prefs);
    }

    @Override
    public String getGameKey() {
        return "GAME_SECRET_KEY";
    }


    /**
     * prefs is created before purchaseListener, dialogHelper and DataProvider, which receive it.
     * ScreenGrid is sized from the activity header height plus one seventh of the screen width.
     */
    private void initServices() {
        resourceLoader = new ImageCache(this);
        ActivityHolder.init(this, "diamondbox");
        SoundManager.getInstance().init(this);
        MusicManager.getInstance().init(this, R.raw.music);
        GameSession.getInstance().init(this);
        prefs = new PreferenceStore(this, "diamondbox");
        purchaseListener = new PurchaseListener(this, "ADMOB_AD_UNIT_ID_1", "ADMOB_AD_UNIT_ID_2");
        dialogHelper = new DialogHelper(prefs, purchaseListener);
        purchaseListener.setAdUnitId("ADMOB_AD_UNIT_ID_3");
        ScreenGrid.initInstance(displayMetrics, getHeaderHeight() + displayMetrics.widthPixels / 7);
        DataProvider.initInstance(prefs, this);
        TrackingSession.start(prefs);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels a drag in progress: the hidden tray view is shown again, the highlight is
        // cleared and the floating preview is removed. No drag state survives the pause.
        if (dragPiece != null) {
            if (touchedPiece != null) touchedPiece.setVisibility(FigureView.VISIBLE);
            resetSelectedCells();
            selectedCells.clear();
            invalidateViews();
            RelativeLayout l = (RelativeLayout) findViewById(R.id.global);
            l.removeView(dragPiece);
            dragPiece = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link received while running may load a shared level; if the fetch fails, the current
        // level stays.
        handleLevelLink(intent, false);
    }


    public void playLevel(LevelData data) {
        startLevel(data, false);
    }

    /**
     * Remembers the share code, which the top bar shows as "#code" and showResultDialog records on
     * completion.
     */
    public void loadSharedLevel(LevelData data, String code) {
        sharedLevelName = code;
        startLevel(data, true);
    }

    /**
     * Resets all per-level state and rebuilds the screen for data. Non-shared levels are saved
     * first, so loadNextLevel can restore the same level later. The save happens even when the
     * activity is finishing, because that check comes after it.
     */
    public void startLevel(LevelData data, boolean shared) {
        sharedLevel = shared;
        levelCode = null;
        if (!sharedLevel)
            try {
                LevelCodec.saveLevel(prefs, data);
            } catch (Exception e) {
                e.printStackTrace();
            }


        if (isFinishing()) {
            return;
        }

        // Counts every start, including restarts of the same saved level after a win on a shared
        // level.
        prefs.setGamesPlayed(prefs.getGamesPlayed() + 1);
        mainLayout = (LinearLayout) findViewById(R.id.main);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.FILL_VERTICAL);
        RelativeLayout global = (RelativeLayout) findViewById(R.id.global);
        global.setBackgroundDrawable(loadScaledDrawable(R.drawable.back, displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2));

        global.setPadding(0, 0, -200, 0);
        level = data;
        levelDone = false;
        // A new TouchLock, board and placement vectors replace the old ones, so takebacks cannot
        // reach a previous level's pieces.
        touchLock = new TouchLock(this, 0.0);
        placedCells = new Vector<Vector<Point>>();
        placedPieces = new Vector<Figure>();
        placedViews = new Vector<FigureView>();
        mistakes = 0;
        selectedCells.removeAllElements();
        hoverPiece = null;
        // TileBoard takes columns, then rows. buildBoard needs the board before it can lay out any
        // cell.
        board = new TileBoard(level.getColumnCount(), level.getRowCount());
        touchLock.setBoard(board);
        buildBoard(level);
        loadRewardAd();
        updateHintButton();
        MusicManager.getInstance().play(R.raw.music);
        // Shows an interstitial on non-shared levels whose LevelData.getLevelType() is above 10
        // and a multiple of 4. Types 12, 16 and 20 qualify; 8 and 14 do not.
        if (!sharedLevel && LevelData.getLevelType() > 10 && LevelData.getLevelType() % 4 == 0) {
            showLevelAd();
            purchaseListener.loadInterstitial();
            loadRewardAd();
        }

    }

    @Override
    public void loadNextLevel(boolean fromShared) {
        // Restores the saved level. If reading or decoding it throws, LevelCache.getLevel()
        // supplies one instead.
        try {
            playLevel(LevelCodec.loadLevel(prefs));
        } catch (Exception e) {
            e.printStackTrace();
            playLevel(LevelCache.getLevel());
        }

    }


    @Override
    public AdRequest buildAdRequest() {
        // Attaches the Chartboost adapter's extras bundle, which names the framework as "other"
        // with a version string, to each ad request built here.
        ChartboostAdapter.ChartboostExtrasBundleBuilder bundleBuilder = new ChartboostAdapter.ChartboostExtrasBundleBuilder();
        Bundle extras = bundleBuilder.setFramework(Chartboost.CBFramework.CBFrameworkOther, "1.2.3").build();
        return new AdRequest.Builder().addNetworkExtrasBundle(ChartboostAdapter.class, extras).build();
    }


    @Override
    public void invalidateViews() {
        // Posted rather than run at once, so the invalidation happens after the current touch or
        // layout work. boardLayout must already exist, which buildBoard ensures.
        delayHandler.post(new Runnable() {
            public void run() {
                boardLayout.invalidate();
                boardLayout.refreshDrawableState();
                getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
            }
        });
    }


    /**
     * Builds the three rows of mainLayout in order: the top bar, the board and the tray. The top
     * bar is created before layoutBoard because layoutBoard measures it to find its height. The
     * board's extent on the diamond grid then fixes the cell size and the pixel origin that
     * setupPlacedCellTouch uses to place each tile.
     */
    private void buildBoard(final LevelData level) {
        mainLayout.removeAllViews();

        stageBar = new LinearLayout(this);

        stageBar.setHorizontalGravity(Gravity.CENTER);
        stageBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_back));
        buildTopBar();


        updateHintButton();

        // The top bar row is a sixth of the screen width tall.
        mainLayout.addView(stageBar, displayMetrics.widthPixels, displayMetrics.widthPixels / 6);

        boardLayout = new RelativeLayout(this);

        boardOffsetY = 0;
        boardOffsetX = 0;

        layoutBoard(boardLayout, stageBar, level.getGrid().size(), board, -1);
        // BoardRenderer fills the cells from the level before the extent scan, which counts only
        // TileView cells.
        BoardRenderer.fillBoard(this, touchLock, board, level);


        int maxY = 0;
        int minX = 1000;
        int maxX = 0;
        int minY = 1000;
        // Finds the board's extent on the diamond grid. minX and maxX track the smallest and
        // largest row+col, which is the horizontal position in half-cells. minY and maxY track the
        // vertical position: cols-1+row-col, and that value plus one. Only
        // TileView cells count.
        for (int i = 0; i < board.getRowsCount(); i++) {
            for (int j = 0; j < board.getColsCount(); j++) {
                if (board.getCell(i, j) instanceof TileView) {
                    if (board.getCell(i, j).getRow() + board.getCell(i, j).getCol() < minX)
                        minX = board.getCell(i, j).getRow() + board.getCell(i, j).getCol();
                    if (board.getCell(i, j).getRow() + board.getCell(i, j).getCol() > maxX)
                        maxX = board.getCell(i, j).getRow() + board.getCell(i, j).getCol();
                    if (board.getColsCount() - (board.getCell(i, j).getCol() + 1) + board.getCell(i, j).getRow() < minY)
                        minY = board.getColsCount() - (board.getCell(i, j).getCol() + 1) + board.getCell(i, j).getRow();
                    if (board.getColsCount() + (board.getCell(i, j).getRow() + 1) - (board.getCell(i, j).getCol() + 1) > maxY)
                        maxY = board.getColsCount() + (board.getCell(i, j).getRow() + 1) - (board.getCell(i, j).getCol() + 1);
                }
            }
        }

        // widthCount adds 2 because a tile at horizontal position maxX spans two half-cells. For a
        // full 3x3 board, row+col runs 0..4 and the vertical position runs 0..4, with the upper
        // bound one more, so widthCount is 6 and heightCount is 6.
        int diffX = 0;
        int widthCount = maxX - minX + 2;
        int heightCount = maxY - minY + 1;

        // the board is laid out for at least 8 cells in height
        if (heightCount < 8) {
            // Continuing the 3x3 case, heightCount 6 becomes 8 and widthCount grows by the same 2
            // to 8. diffX stores those 2 so the offsets below can centre on the real extent.
            widthCount += (8 - heightCount);
            diffX = 8 - heightCount;
            heightCount = 8;
        }


        cellHeight = boardAreaSize / heightCount;
        cellWidth = boardAreaSize / widthCount;

        // The axis that limits the size keeps its cell length, and the other length is derived
        // through cellAspect. With boardAreaSize 800 and both counts 8, 8*1.4 > 8, so cellHeight
        // is 100 and cellWidth is (int)(100/1.4) = 71. boardOffsetX is (800 - 6*71)/2 = 187 and,
        // since diffX is 2, boardOffsetY is (800 - 6*100)/2 = 100.
        if (heightCount * cellAspect > widthCount) {

            cellWidth = (int) (cellHeight / cellAspect);

            boardOffsetX = (boardAreaSize - (widthCount - diffX) * cellWidth) / 2;
            if (diffX > 0)
                boardOffsetY = (boardAreaSize - (heightCount - diffX) * cellHeight) / 2;
        } else {
            cellHeight = (int) (cellWidth * cellAspect);
            boardOffsetY = (boardAreaSize - (heightCount - diffX) * cellHeight) / 2;
            if (diffX > 0)
                boardOffsetX = (boardAreaSize - (widthCount - diffX) * cellWidth) / 2;
        }

        // Pixel position of the board's leftmost and topmost tile. setupPlacedCellTouch subtracts
        // it so the board begins at the layout's padding.
        originX = cellWidth * minX;
        originY = cellHeight * minY;
        // Left and top padding combine the centring from layoutBoard with the centring of the
        // board's own extent; the bottom matches the top.
        boardLayout.setPadding(boardOffsetX + offsetX, boardOffsetY + offsetY, 0, boardOffsetY + offsetY);
        // cellSpan must be set before setupPlacedCellTouch and startDrag use it.
        cellSpan = cellWidth * 2;
        for (int i = 0; i < board.getRowsCount(); i++) {
            for (int j = 0; j < board.getColsCount(); j++) {
                if (board.getCell(i, j) instanceof TileView) {
                    setupPlacedCellTouch(board.getCell(i, j));
                }
                // Grid positions within this board that still hold a pulse animator from earlier
                // play have it stopped and dropped on the UI thread, so a new level starts without
                // hint marks.
                if (pulseAnimators.isEmpty() || !(pulseAnimators.get(cellKey(i, j)) instanceof ValueAnimator))
                    continue;
                final int rn = i;
                final int cn = j;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimator(pulseAnimators.get(cellKey(rn, cn)));
                        pulseAnimators.remove(cellKey(rn, cn));
                    }
                });
            }
        }

        // The board row is 400 pixels wider than the screen. Its height adds the vertical centring
        // offset above and below the board area.
        mainLayout.addView(boardLayout, displayMetrics.widthPixels + 400, boardAreaSize + offsetY * 2);
        LinearLayout figuresLayout = new LinearLayout(this);
        figuresLayout.setGravity(Gravity.CENTER);
        figuresLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_back));
        // Passed to moveDragPreview as the tray width.
        final int piecesWidth = displayMetrics.widthPixels;


        pieceViews = new ArrayList<FigureView>();
        pendingPieces = new ArrayList<Figure>();
        remainingPieces = new ArrayList<Figure>();
        // Tray slots are a sixth of the screen width for up to 6 shapes, and the screen width
        // divided by the shape count otherwise; 9 shapes give ninths.
        int levelSize = level.getShapes().size() < 7 ? 6 : level.getShapes().size();
        for (final Figure figure : level.getShapes()) {
            // Each shape gets its own tray view and is entered into both pendingPieces and
            // remainingPieces, so all three lists start in the same order.
            final FigureView pieceView = new FigureView(this, displayMetrics.widthPixels / levelSize);
            pieceView.setGravity(Gravity.CENTER);
            pieceViews.add(pieceView);
            pendingPieces.add(figure);
            remainingPieces.add(figure);
            setupPieceView(pieceView, figure);

            figuresLayout.addView(pieceView, displayMetrics.widthPixels / levelSize, displayMetrics.widthPixels / levelSize);
            // Returns false while touches are locked or the figure is missing, so the event is not
            // consumed. Down starts a drag, move updates the preview and up tries to drop; other
            // actions are not consumed.
            pieceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (touchLock.isLocked()) {
                        return false;
                    }
                    if (figure == null) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (dragPiece != null) {
                            // shiftX turns the tray-local x into a tray-row position by adding the
                            // view's left edge. It then centres the preview on the finger and
                            // nudges it left by a fifth of cellSpan.
                            moveDragPreview(pieceView, figure, event.getX(), event.getY(), piecesWidth, v.getLeft() - dragPiece.getWidth() / 2 - cellSpan / 5);
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // A drag starts only from a tray piece that is still visible, that is, not
                        // yet placed, and only when no other drag exists.
                        if (pieceView.getVisibility() != FigureView.INVISIBLE && dragPiece == null) {
                            startDrag(figure);
                            return true;
                        }
                        return false;
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Up is consumed whether or not the drop succeeds; dropPiece decides
                            // from selectedCells.
                            dropPiece(pieceView, figure, false, event.getX(), event.getY());
                            return true;
                        }
                        return false;
                    }

                }
            });
        }
        mainLayout.addView(figuresLayout, displayMetrics.widthPixels, displayMetrics.widthPixels / 5);
        mainLayout.invalidate();
        // Touches are unlocked only after all views and listeners exist.
        touchLock.setLocked(false);
    }

    /**
     * Sizes the square board area from the height left after the activity header, the top bar and
     * the tray, which is a fifth of the screen width. A headerHeight of -1 makes it measure the
     * top bar instead. For a 1080x1920 screen with header 150 and bar 180, the free height is
     * 1920-150-180-216 = 1374, so the board is 1080 square with offsetY (1374-1080)/2 = 147.
     */
    protected void layoutBoard(View parent, LinearLayout topBar, int levelSize, TileBoard board, int headerHeight) {
        this.headerHeight = headerHeight;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        if (headerHeight == -1) {
            topBar.measure(widthSpec, heightSpec);
            this.headerHeight = topBar.getMeasuredHeight();
        }

        int piecesAreaHeight = displayMetrics.widthPixels / 5;

        int availSpace = displayMetrics.heightPixels - getHeaderHeight() - this.headerHeight - piecesAreaHeight;
        int maxDim = displayMetrics.widthPixels;
        offsetY = 0;
        offsetX = 0;
        // When the free height is less than the width, the board shrinks to that height and
        // horizontal padding is used instead. Width 1080, height 1920 and free height 900 give
        // (int)(180 * 1080/1920) / 2 = 50 pixels per side.
        if (maxDim > availSpace) {
            offsetX = (maxDim - availSpace);   // we have extra places on the left and right
            offsetX = (int) ((double) offsetX * ((double) displayMetrics.widthPixels / displayMetrics.heightPixels));
            offsetX = offsetX / 2;
        } else {
            offsetY = (availSpace - maxDim) / 2;
        }
        boardAreaSize = maxDim > availSpace ? availSpace : maxDim;

        if (maxDim > availSpace) {
            parent.setPadding(offsetX, 0, offsetX, 0);
        } else {
            parent.setPadding(0, offsetY, 0, 0);
        }
    }



    /**
     * Places a cell on the board layout at its diamond-grid position and installs a listener that
     * takes back the placed piece covering it. Removing the cell first keeps addView from failing
     * when the cell already sits in boardLayout.
     */
    private void setupPlacedCellTouch(final BoardCell cell) {

        int colCount;
        final int halfHeight;
        boardLayout.removeView(cell);
        colCount = board.getColsCount();
        // Half a tile's height (1.4 * cellWidth). A tile is a square of two such halves.
        halfHeight = (int) (cellAspect * cellSpan / 2.0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(halfHeight * 2, halfHeight * 2);
        // The left margin is (row+col) halves of cellSpan, which is cellWidth each, and the top
        // margin is (colCount-1+row-col) half-heights, each less the origin. With cellWidth 71
        // (cellSpan 142, halfHeight 99) on a 3-column board, cell (1,2) sits at left 213-originX
        // and top 99-originY in a 198-pixel square.
        lp.leftMargin = cell.getRow() * cellSpan / 2 + cell.getCol() * cellSpan / 2 - originX;
        lp.topMargin = (colCount - 1) * halfHeight + cell.getRow() * halfHeight - halfHeight * cell.getCol() - originY;
        boardLayout.addView(cell, lp);
        cell.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (touchLock.isLocked()) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A tap on a cell of a placed piece removes that whole placement. Its cells
                    // become empty tiles again, the shape returns to pendingPieces, its tray view
                    // reappears and mistakes grows by one. Returning right after the removal keeps
                    // the loop from continuing over the changed vector.
                    for (Vector<Point> cells : placedCells) {
                        int ix = placedCells.indexOf(cells);
                        for (Point p : cells) {
                            if (p.getCol() == cell.getCol() && p.getRow() == cell.getRow()) {
                                mistakes++;
                                selectedCells = placedCells.remove(ix);
                                removeSelectedPieces(false);
                                pendingPieces.add(placedPieces.remove(ix));
                                selectedCells.clear();
                                updateHintButton();
                                placedViews.remove(ix).setVisibility(FigureView.VISIBLE);
                                invalidateViews();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Creates the floating preview hidden, because it has no position until the first move. It is
     * drawn with the board's cellSpan, so its tiles match the tile size on the board.
     */
    private void startDrag(Figure figure) {
        RelativeLayout l = (RelativeLayout) findViewById(R.id.global);
        dragPiece = new FigureView(this, (int) (displayMetrics.widthPixels / 2.5));
        dragPiece.setVisibility(FigureView.INVISIBLE);
        if (figure != null) try {
            buildPieceCells(dragPiece, figure, cellSpan);
            l.addView(dragPiece);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles each move of a drag: hides the tray piece, maps the finger to an anchor cell,
     * highlights where the piece would land, and moves the preview. Highlights are cleared first,
     * so each move starts from an unmarked board.
     */
    private void moveDragPreview(final FigureView pieceView, final Figure figure, final float x0, final float y0, final int piecesWidth, final float shiftX) {
        pieceView.setVisibility(FigureView.INVISIBLE);
        touchedPiece = pieceView;
        float x = x0 + shiftX;
        // y shifts the tray-local y below the header and board area, then lifts the point above
        // the finger by a third of the preview height and one cell height.
        float y = headerHeight + boardAreaSize + y0 - dragPiece.getHeight() / 3 - cellHeight;
        resetSelectedCells();
        selectedCells.clear();

        int boardLeft = boardOffsetX + offsetX;
        int boardTop = offsetY + headerHeight + boardOffsetY;
        int colCount = board.getColsCount();

        // touch position relative to the board origin
        int bx = (int) (x - boardLeft) + originX;
        int by = (int) (y - boardTop) + originY;


        // maxCol is the piece's column count, the largest point column plus one.
        int maxCol = 0;
        for (final Point s : figure.getPointList()) {
            maxCol = s.getCol() + 1 > maxCol ? s.getCol() + 1 : maxCol;
        }
        // For a one-column piece on a 3-column board, a touch at the top-left of cell (1,2) gives
        // column index 3, row index 1 and xs 2. The formulas then give i = (3+1-2)/2 = 1 and j =
        // (3-(1-2))/2 = 2, which is that same cell.
        int xs = (colCount - maxCol);
        // convert the screen position to a cell of the diamond grid
        int i = (((bx + cellWidth / 2) / cellWidth + (by + cellHeight / 2) / cellHeight) - xs) / 2;
        int j = ((bx + cellWidth / 2) / cellWidth - ((by + cellHeight / 2) / cellHeight - xs)) / 2;
        final Point cell = new Point(i, j);
        // Anchors outside the level's rows or columns clear the highlight instead. markPlacement
        // runs on the UI thread, and any exception thrown there is ignored.
        if (cell.getRow() < level.getRowCount() && cell.getRow() >= 0 && cell.getCol() < level.getColumnCount() && cell.getCol() >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        markPlacement(figure, cell);
                        invalidateViews();

                    } catch (Exception e) {
                    }

                }
            });

        } else {
            resetSelectedCells();
            selectedCells.clear();
            invalidateViews();
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The preview is clamped to the screen. Its width is taken as (largest row+col of the
        // piece + 2) cell widths, so a piece reaching the right edge is pinned there, and the same
        // is done vertically with its measured height.
        if (x <= 0) {
            x = 0;
        }
        int xMax = 0;
        for (final Point s : figure.getPointList()) {
            xMax = s.getCol() + s.getRow() > xMax ? s.getCol() + s.getRow() : xMax;
        }
        int maxWidth = (xMax + 2) * cellWidth;
        lp.leftMargin = (int) ((maxWidth + x) > displayMetrics.widthPixels ? (displayMetrics.widthPixels - maxWidth) : x);
        if (y < 0) {
            y = 0;
        }
        lp.topMargin = (int) ((dragPiece.getHeight() + y) > displayMetrics.heightPixels ? (displayMetrics.heightPixels - dragPiece.getHeight()) : y);
        dragPiece.setLayoutParams(lp);
        dragPiece.setVisibility(FigureView.VISIBLE);
    }

    /**
     * Commits only when markPlacement highlighted every point of the piece; otherwise the tray
     * piece reappears. Touches are locked before placePiece, whose end-of-placement check unlocks
     * them again when some pending piece still fits.
     */
    private void dropPiece(final FigureView pieceView, final Figure figure, boolean init, float x, float y) {
        if (selectedCells.size() == figure.getPointCount()) {
            pieceView.setVisibility(FigureView.INVISIBLE);
            pendingPieces.remove(figure);
            touchLock.setLocked(true);
            Vector<Point> cells = new Vector<Point>();
            // selectedCells is copied because it is cleared right after placement.
            cells.addAll(selectedCells);
            placedCells.add(cells);
            placedPieces.add(figure);
            placedViews.add(pieceView);
            placePiece(selectedCells, figure, SoundType.SOUND_BLOW_ELEM.ordinal());
        } else {
            pieceView.setVisibility(FigureView.VISIBLE);
        }
        // Runs for both outcomes: the hint state is refreshed, the highlight cleared and the
        // preview removed, which ends the drag.
        updateHintButton();
        touchedPiece = null;
        resetSelectedCells();
        selectedCells.clear();
        invalidateViews();
        RelativeLayout l = (RelativeLayout) findViewById(R.id.global);
        l.removeView(dragPiece);
        dragPiece = null;
    }

    /**
     * Highlights where figure would land, with its points offset from cell. Cells are marked only
     * when every point falls inside the board on a TileView cell; placed cells are GhostTileView.
     * A partial fit therefore shows nothing and leaves selectedCells empty.
     */
    private void markPlacement(Figure figure, Point cell) {
        Point origin = new Point(0, 0);
        int fits = 0;
        for (Point p : figure.getPointList()) {
            int row = cell.getRow() + p.getRow() - origin.getRow();
            int col = p.getCol() + cell.getCol() - origin.getCol();
            if (row >= 0 && col >= 0 && row < board.getRowsCount() && col < board.getColsCount() && board.getCell(row, col) instanceof TileView) {
                fits++;
            }
        }
        if (fits <= 0) {
            fits = 0;
            origin = null;
        }
        if (fits == figure.getPointCount()) {
            for (Point p : figure.getPointList()) {
                int row = cell.getRow() + p.getRow() - origin.getRow();
                int col = p.getCol() + cell.getCol() - origin.getCol();
                if (board.getCell(row, col) instanceof TileView) {
                    // The old image's callback is detached before the drawable is replaced.
                    if (board.getCell(row, col).getImage() != null) {
                        board.getCell(row, col).getImage().setCallback(null);
                    }
                    board.getCell(row, col).setBackgroundDrawable(resourceLoader.getTileDrawable(figure.getBall()));
                    board.getCell(row, col).setImage(resourceLoader.getTileDrawable(figure.getBall()));
                    // Non-hint cells show the piece only as their image. Hint cells keep the tile
                    // as background as well.
                    if (!(pulseAnimators.get(cellKey(row, col)) instanceof ValueAnimator)) {
                        board.getCell(row, col).setBackgroundDrawable(null);
                    } else {
                        board.getCell(row, col).setBackgroundDrawable(resourceLoader.getTileDrawable(figure.getBall()));
                    }
                    ((TileView) board.getCell(row, col)).setCustomAlpha(150);
                    // The highlighted cell is recorded so dropPiece can commit it and
                    // resetSelectedCells can undo it.
                    selectedCells.add(new Point(row, col));
                }
            }
        }
        boardLayout.invalidate();
    }

    @Override
    public void openScores(String name, boolean forResult) {
        prefs.setScoreName(name);
        if (forResult) {
            startActivityForResult(new Intent(getBaseContext(), ScoresTab.class), 2);
        } else {
            startActivity(new Intent(getBaseContext(), ScoresTab.class));
        }
    }

    /**
     * Rebuilds the top bar as one table row of four quarter-width columns: menu, stage with level
     * number, score, and hint. updateLevelText and updateHintButton are called only after the
     * views they set have been created.
     */
    public void buildTopBar() {
        stageBar.removeAllViews();
        TableLayout barTable = new TableLayout(this);
        barTable.setStretchAllColumns(true);
        TableRow barRow = new TableRow(this);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        AutoResizeTextViewNew stageLabel = new AutoResizeTextViewNew(this);
        stageLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        stageLabel.setTextSize(150);
        stageLabel.setTypeface(typeface);
        stageLabel.setTextColor(Color.WHITE);
        stageLabel.setText(R.string.stage);
        AutoResizeTextViewNew scoreLabel = new AutoResizeTextViewNew(this);
        scoreLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        scoreLabel.setTextSize(150);
        scoreLabel.setTypeface(typeface);
        scoreLabel.setTextColor(Color.WHITE);
        scoreLabel.setText(R.string.stat_score);
        levelNumberText = new AutoResizeTextViewNew(this);
        levelNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
        levelNumberText.setTextSize(150);
        levelNumberText.setTypeface(typeface);
        levelNumberText.setTextColor(Color.WHITE);
        levelNumberText.setPadding(0, 0, 0, displayMetrics.widthPixels / 64);
        scoreText = new AutoResizeTextViewNew(this);
        scoreText.setGravity(Gravity.CENTER_HORIZONTAL);
        scoreText.setTextSize(150);
        scoreText.setTypeface(typeface);
        scoreText.setTextColor(Color.WHITE);
        scoreText.setPadding(0, 0, 0, displayMetrics.widthPixels / 64);
        TableLayout menuTable = new TableLayout(this);
        menuTable.setStretchAllColumns(true);
        LinearLayout menuHolder = new LinearLayout(this);
        menuHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        menuButton = new ImageView(this);
        // The menu shows the badge drawable only for non-premium users when hasMenuBadge is true.
        // A tap switches it back to the plain drawable and opens the options menu.
        int menuRes = !purchaseListener.isPremium() && hasMenuBadge() ? R.drawable.b_menu_ad : R.drawable.b_menu;
        menuButton.setBackgroundDrawable(getResources().getDrawable(menuRes));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.b_menu));
                openOptionsMenu();
            }
        });
        menuHolder.addView(menuButton, ScreenGrid.getInstance().getColumnWidth(), displayMetrics.widthPixels / 6);
        updateLevelText();
        menuHolder.setPadding(displayMetrics.widthPixels / 64, displayMetrics.widthPixels / 32, displayMetrics.widthPixels / 64, displayMetrics.widthPixels / 32);
        menuTable.addView(menuHolder, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        menuTable.setGravity(Gravity.BOTTOM);
        LinearLayout scoreColumn = new LinearLayout(this);
        scoreColumn.setOrientation(LinearLayout.VERTICAL);
        scoreColumn.setGravity(Gravity.CENTER);
        LinearLayout stageColumn = new LinearLayout(this);
        stageColumn.setGravity(Gravity.CENTER);
        stageColumn.setOrientation(LinearLayout.VERTICAL);
        // The score column shows the stored total score, read once when the bar is built.
        scoreText.setText("" + prefs.getTotalScore());
        scoreLabel.setTextColor(Color.parseColor("#ffe370"));
        stageLabel.setTextColor(Color.parseColor("#ffe370"));
        stageLabel.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));
        scoreLabel.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));
        scoreText.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));
        levelNumberText.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));
        scoreColumn.addView(scoreLabel, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 18);
        scoreColumn.addView(scoreText, displayMetrics.widthPixels / 4, displayMetrics.widthPixels * 2 / 18);
        stageColumn.addView(stageLabel, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 18);
        stageColumn.addView(levelNumberText, displayMetrics.widthPixels / 4, displayMetrics.widthPixels * 2 / 18);
        LinearLayout shareColumn = new LinearLayout(this);
        shareColumn.setOrientation(LinearLayout.VERTICAL);
        shareColumn.setGravity(Gravity.CENTER);
        ImageView shareButton = new ImageView(this);
        shareButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_share));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing encodes the current level. onCodeShared keeps the code in levelCode, and
                // a received level loads as one from a link does, with a decode failure falling
                // back to the next level.
                new LevelShare(new ShareListener() {
                    @Override
                    public void onCodeReceived(Object data, String code) {
                        if (data != null) {
                            Tracker.getInstance().trackEvent("ShareLevel", "LoadLevel", code, 1);
                            if (LevelCodec.decodeLevel("" + data) == null) {
                                DialogUtils.showMessage(R.string.level_loading, String.format(getResources().getString(R.string.level_loading_fail), code), R.string.dialog_ok, Gravity.CENTER);
                                loadNextLevel(false);
                            } else {
                                loadSharedLevel(LevelCodec.decodeLevel("" + data), code);
                            }
                        }
                    }

                    @Override
                    public void onCodeShared(String code) {
                        Tracker.getInstance().trackEvent("ShareLevel", "GetCode", code, 1);
                        levelCode = code;
                    }
                }, prefs, "diamondbox", LevelCodec.encodeLevel(level)).share(DiamondBox.this);
            }
        });
        LinearLayout shareHolder = new LinearLayout(this);
        shareHolder.setGravity(Gravity.CENTER);
        shareHolder.addView(shareButton, displayMetrics.widthPixels / 6 - displayMetrics.widthPixels / 13, displayMetrics.widthPixels / 6 - displayMetrics.widthPixels / 11);
        shareColumn.addView(shareHolder, displayMetrics.widthPixels / 4, displayMetrics.widthPixels * 2 / 18);
        shareColumn.setGravity(Gravity.BOTTOM);
        TableLayout hintTable = new TableLayout(this);
        hintTable.setStretchAllColumns(true);
        LinearLayout hintHolder = new LinearLayout(this);
        hintHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        hintButton = new ImageView(this);
        hintButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hint_off));
        updateHintButton();
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels / 6 - displayMetrics.widthPixels / 14,
                displayMetrics.widthPixels / 6 - displayMetrics.widthPixels / 14);
        hintParams.setMargins(0, 0, displayMetrics.widthPixels / 32, 0);
        hintHolder.addView(hintButton, hintParams);
        hintHolder.setPadding(displayMetrics.widthPixels / 64, displayMetrics.widthPixels / 32, displayMetrics.widthPixels / 64, displayMetrics.widthPixels / 32);
        hintTable.addView(hintHolder, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        hintTable.setGravity(Gravity.BOTTOM);
        shareButton.setVisibility(View.INVISIBLE);
        barRow.addView(menuTable, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        barRow.addView(stageColumn, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        barRow.addView(scoreColumn, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        barRow.addView(hintTable, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 6);
        barTable.addView(barRow);
        stageBar.addView(barTable, displayMetrics.widthPixels, displayMetrics.widthPixels / 6);
        // Tapping the level number skips ten levels and tapping the score restarts from level 0;
        // both then load from LevelCache.
        if (cheatEnabled) {
            levelNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.setLevel(prefs.getLevel() + 10);
                    playLevel(LevelCache.getLevel());
                }
            });
        }
        if (cheatEnabled) {
            scoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.setLevel(0);
                    playLevel(LevelCache.getLevel());
                }
            });
        }
    }

    // returns {found, solution index, remaining piece index}
    public int[] findHint() {
        // Scans solution placements in order and returns the first whose shape matches a remaining
        // shape k that also matches a pending shape with the same ball. The breaks stop at the
        // first match, so the earliest solution entry wins, and {0,-1,-1} means no hint is
        // available. The method also requests a rewarded ad.
        int[] hint = {0, -1, -1};
        loadRewardAd();
        for (int i = 0; i < level.getPlacements().size(); i++) {
            for (int j = 0; j < pendingPieces.size(); j++) {
                for (int k = 0; k < remainingPieces.size(); k++) {
                    if (level.getPlacements().get(i).getShape().sameShape(remainingPieces.get(k)) && pendingPieces.get(j).sameShape(remainingPieces.get(k))
                            && remainingPieces.get(k).getBall().equals(pendingPieces.get(j).getBall())) {
                        hint[0] = 1;
                        hint[1] = i;
                        hint[2] = k;
                        break;
                    }
                }
                if (hint[0] > 0) {
                    break;
                }
            }
            if (hint[0] > 0) {
                return hint;
            }
        }
        return hint;
    }

    /**
     * Does nothing until buildTopBar creates the button. Otherwise it recomputes the hint each
     * time it is called.
     */
    public void updateHintButton() {
        if (hintButton != null) {
            hintTarget = findHint();
            hintButton.setBackgroundResource(R.drawable.hint_off);
            if (prefs.isHintsEnabled()) {
                hintButton.setClickable(true);
                hintButton.setVisibility(View.VISIBLE);
                // The button is active, showing hint_on and opening a rewarded video, only when
                // hints are enabled, a rewarded ad is loaded, the lists are non-empty and findHint
                // found a hint. In the other branches it shows hint_off, and a tap shows the
                // no-hints dialog.
                if (rewardedAd != null && pendingPieces != null && remainingPieces != null && level.getPlacements() != null && rewardedAd.isLoaded() && !level.getPlacements().isEmpty() && !remainingPieces.isEmpty()
                        && !pendingPieces.isEmpty() && hintTarget[0] > 0) {
                    hintButton.setClickable(true);
                    hintButton.setBackgroundResource(R.drawable.hint_on);
                    hintButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRewardedVideo();
                        }
                    });
                } else if (!pendingPieces.isEmpty() && hintTarget[0] > 1) {
                    hintButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadRewardAd();
                            Tracker.getInstance().trackEvent("Hint", "TapNoHints", level.getTypeKey(), 0);
                            DialogUtils.showNoHints();
                        }
                    });
                } else {
                    hintButton.setBackgroundResource(R.drawable.hint_off);
                    hintButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.getInstance().trackEvent("Hint", "TapNoHints", level.getTypeKey(), 0);
                            DialogUtils.showNoHints();
                        }
                    });
                }
                // An asynchronous connectivity check then replaces the listener when the device is
                // offline, so a tap reports no internet even if an ad is loaded.
                new InternetCheckTask() {
                    @Override
                    public void onResult(boolean online) {
                        if (!online) {
                            hintButton.setBackgroundResource(R.drawable.hint_off);
                            hintButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Tracker.getInstance().trackEvent("Hint", "TapNoInet", level.getTypeKey(), 0);
                                    DialogUtils.showNoInternet();
                                }
                            });
                        }
                    }
                }.execute(new String[]{""});
            }
        }
    }

    /**
     * Map key shared by pulseAnimators and cellImageKeys; (2,5) gives "ROW=2, COL=5".
     */
    private String cellKey(int row, int col) {
        return "ROW=" + row + ", COL=" + col;
    }

    /**
     * Acts only when hints are enabled: it gets the rewarded video instance, sets a listener and
     * starts a load. Each lifecycle event refreshes the hint button. Closing or rewarding destroys
     * the ad and loads a new one, and only onRewarded applies the hint, after updateHintButton has
     * refreshed the hint state.
     */
    public void loadRewardAd() {
        if (prefs.isHintsEnabled()) {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    updateHintButton();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    updateHintButton();
                }

                @Override
                public void onRewardedVideoStarted() {
                    Tracker.getInstance().trackEvent("Hint", "ShowVideo", level.getTypeKey(), 0);
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Tracker.getInstance().trackEvent("Hint", "NoEndVideo", level.getTypeKey(), 0);
                    updateHintButton();
                    rewardedAd.destroy(DiamondBox.this);
                    loadRewardAd();
                }

                @Override
                public void onRewarded(RewardItem item) {
                    Tracker.getInstance().trackEvent("Hint", "EndVideo", level.getTypeKey(), 0);
                    updateHintButton();
                    rewardedAd.destroy(DiamondBox.this);
                    loadRewardAd();
                    applyHint();
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    updateHintButton();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    rewardedAd.destroy(DiamondBox.this);
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
            loadRewardedVideo("ADMOB_REWARDED_AD_UNIT_ID");
        }
    }

    /**
     * Shows the hinted solution placement on the board. Each hint cell gets the hinted tile as its
     * image, has its ball recorded in cellImageKeys and starts a 0.4 to 0.7 alpha pulse. The used
     * remaining shape and solution placement are then removed, so findHint moves on to another.
     */
    public void applyHint() {
        loadRewardAd();
        // The loop below calls updateHintButton, which reassigns the field; this hint is the one
        // that was paid for.
        int[] hintTarget = this.hintTarget;
        if (hintTarget != null && hintTarget[0] > 0) {
            int placed = 0;
            // placed becomes 1 when any piece on the board has the hint's shape; only then are
            // covering pieces taken back.
            for (int i = 0; i < placedPieces.size(); i++) {
                if (level.getPlacements().get(hintTarget[1]).getShape().sameShape(placedPieces.get(i))) {
                    placed = 1;
                }
            }
            // The solution's anchor, to which the row and column of each shape point are added.
            Point origin = new Point(level.getPlacements().get(hintTarget[1]).getPosition().row,
                    level.getPlacements().get(hintTarget[1]).getPosition().column);
            for (Point p : level.getPlacements().get(hintTarget[1]).getShape().getPointList()) {
                final int row = origin.getRow() + p.getRow();
                final int col = origin.getCol() + p.getCol();
                if (placed != 0) {
                    // take back the placed piece that covers this hint cell
                    search:
                    for (Vector<Point> cells : placedCells) {
                        int ix = placedCells.indexOf(cells);
                        for (Point q : cells) {
                            if (q.getRow() == row && q.getCol() == col) {
                                mistakes++;
                                selectedCells = placedCells.remove(ix);
                                removeSelectedPieces(false);
                                pendingPieces.add(placedPieces.remove(ix));
                                selectedCells.clear();
                                updateHintButton();
                                placedViews.remove(ix).setVisibility(FigureView.VISIBLE);
                                invalidateViews();
                                break search;
                            }
                        }
                    }
                }
                // board.getCell is read again here because a takeback may have replaced the cell
                // object.
                board.getCell(row, col).setBackgroundDrawable(getResources().getDrawable(R.drawable.level1));
                board.getCell(row, col).setImage(resourceLoader.getTileDrawable(remainingPieces.get(hintTarget[2]).getBall()));
                cellImageKeys.put(cellKey(row, col), remainingPieces.get(hintTarget[2]).getBall());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(board.getCell(row, col), "alpha", 0.4f, 0.7f);
                        startPulse(row, col, anim);
                    }
                });
            }
            // The remaining shape is removed before the placement. Each removal uses its own index
            // from hintTarget.
            remainingPieces.remove(hintTarget[2]);
            level.getPlacements().remove(hintTarget[1]);
        }
    }

    /**
     * Shared levels show "#" followed by their share code; others show the level's type key.
     */
    private void updateLevelText() {
        if (!sharedLevel) {
            levelNumberText.setText("" + level.getTypeKey());
        } else {
            levelNumberText.setText("#" + sharedLevelName);
        }
    }

    /**
     * Tray pieces split the view's figure width by the point count: a width of 180 with 4 points
     * gives a cellSpan of 45.
     */
    private void setupPieceView(FigureView view, Figure figure) {
        buildPieceCells(view, figure, view.getFigureWidth() / figure.getPointCount());
    }

    /**
     * Lays out the piece's points with the same diamond formula as the board, relative to the
     * piece. topOffset is (column count - 1) half-heights, so the highest point, in the first row
     * and last column, lands at top 0. With three columns, point (0,2) gets top 0 and point (0,0)
     * gets two half-heights.
     */
    private void buildPieceCells(FigureView view, Figure figure, int cellSpan) {

        int maxWidth = 0;
        int maxHeight = 0;
        for (Point s : figure.getPointList()) {
            maxWidth = s.getCol() + 1 > maxWidth ? s.getCol() + 1 : maxWidth;
            maxHeight = s.getRow() + 1 > maxHeight ? s.getRow() + 1 : maxHeight;
        }
        int halfHeight = (int) (cellAspect * cellSpan / 2.0);

        int topOffset = halfHeight * (maxWidth - 1);

        for (Point s : figure.getPointList()) {
            // Each point is a TileView drawn with the figure's ball; the row and column given to
            // it are 0.
            BoardCell cell = new TileView(this, touchLock, 0, 0, figure.getBall(), 0);
            cell.setPadding(0.0);
            cell.setPaddingProc(0.0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(halfHeight * 2, halfHeight * 2);
            lp.leftMargin = s.getRow() * cellSpan / 2 + s.getCol() * cellSpan / 2;
            lp.topMargin = s.getRow() * halfHeight + topOffset - s.getCol() * halfHeight;
            view.addView(cell, lp);
        }
    }


    @Override
    public Drawable loadDrawable(TileType ball) {
        if (resourceLoader == null) {
            resourceLoader = new ImageCache(this);
        }
        return resourceLoader.getTileDrawable(ball);
    }


    @Override
    public boolean onBackAction(boolean isHidden) {
        invalidateViews();
        if (canPlaceAnyPiece()) {
            touchLock.setLocked(false);
        } else {
            RelativeLayout l = (RelativeLayout) findViewById(R.id.global);
            if (l != null && dragPiece != null) {
                l.removeView(dragPiece);
                dragPiece = null;
            }
            // The drag preview is removed and the music stopped before the result is decided.
            GameSession.getInstance().registerAction();
            MusicManager.getInstance().stop();
            boolean finished = true;
            // Any remaining TileView cell, which is an empty tile, clears finished.
            for (int i = 0; i < board.getRowsCount(); i++) {
                for (int j = 0; j < board.getColsCount(); j++) {
                    finished = board.getCell(i, j) instanceof TileView ? false : finished;
                }
            }
            if (finished) {
                Difficulty.saveProc(mistakes);
                int i = placedCells.size();
                while (i - 1 >= 0) {
                    i--;
                    selectedCells = placedCells.remove(i);
                    removeSelectedPieces(true);
                    selectedCells.clear();
                    touchLock.setLocked(false);
                    invalidateViews();
                }
            } else {
                mistakes = mistakes + 2;
            }
            showResultDialog(finished);
        }
        return false;
    }

    /**
     * Returns false when pendingPieces is empty, so placing the last piece ends the round.
     */
    private boolean canPlaceAnyPiece() {
        for (Figure p : pendingPieces) {
            if (canPlacePiece(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries each board cell as an anchor and returns true at the first one where all points land
     * on empty cells. A null figure gives false.
     */
    private boolean canPlacePiece(Figure figure) {
        if (figure != null) {
            for (int i = 0; i < board.getRowsCount(); i++) {
                for (int j = 0; j < board.getColsCount(); j++) {
                    int filled = 0;
                    // A point outside the board is skipped rather than counted. The anchor then
                    // falls short of getPointCount() and is rejected. Every anchor from (0,0)
                    // onward is tried.
                    for (final Point p : figure.getPointList()) {
                        if (p.getRow() + i >= board.getRowsCount() || p.getCol() + j >= board.getColsCount()) {
                            continue;
                        }
                        if (board.isEmpty(p.getRow() + i, p.getCol() + j)) {
                            filled++;
                        }
                    }
                    if (figure.getPointCount() == filled) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    public int loadCellSound(SoundType type) {
        if (resourceLoader == null) {
            resourceLoader = new ImageCache(this);
        }
        return resourceLoader.getSoundResource(type);
    }

    @Override
    public boolean shouldHandleTouch(BoardCell cell, BoardCell cell2) {
        return false;
    }

    @Override
    public void onRewardGranted(int reward) {

    }

    @Override
    public boolean isAdShowing() {
        return false;
    }

    @Override
    public boolean isBannerShown() {
        return false;
    }

    @Override
    public boolean canShowAd(BoardCell from) {
        return true;
    }

    /**
     * Turns each target cell into a GhostTileView showing the piece, in one of three ways. A
     * hinted cell with another ball keeps the hinted tile as background and the piece as image,
     * and all hint pulses restart at 0.2 to 0.6. A hinted cell with the matching ball stops its
     * pulse and shows only the piece. Other cells just show the piece.
     */
    public boolean placePiece(Vector<Point> cells, Figure figure, int sound) {
        SoundManager.getInstance().play(sound);
        GameSession.getInstance().registerAction();
        loadRewardAd();
        for (int index = 0; index < cells.size(); index++) {
            if (pulseAnimators.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())) instanceof ValueAnimator
                    && !cellImageKeys.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())).equals(figure.getBall())) {
                // The stopped animator stays in pulseAnimators, so later checks still treat the
                // cell as a hint cell.
                stopAnimator(pulseAnimators.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())));
                boardLayout.removeView(board.getCell(cells.get(index).getRow(), cells.get(index).getCol()));
                BoardCell ghostCell = new GhostTileView(this, touchLock, cells.get(index).getRow(), cells.get(index).getCol());
                ghostCell.setPadding(0.0);
                ghostCell.setPaddingProc(0.0);
                board.setCell(cells.get(index).getRow(), cells.get(index).getCol(), ghostCell);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setImage(resourceLoader.getTileDrawable(figure.getBall()));
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setBGImage(null);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setBackgroundDrawable(resourceLoader.getTileDrawable(cellImageKeys.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol()))));
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setPadding(0.0);
                for (int i = 0; i < board.getRowsCount(); i++) {
                    for (int j = 0; j < board.getColsCount(); j++) {
                        if (!(pulseAnimators.get(cellKey(i, j)) instanceof ValueAnimator))
                            continue;
                        final int rn = i;
                        final int cn = j;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (board.getCell(rn, cn) instanceof GhostTileView) {
                                    ((GhostTileView) board.getCell(rn, cn)).setCustomAlpha(150);
                                }
                                ObjectAnimator anim = ObjectAnimator.ofFloat(board.getCell(rn, cn), "alpha", 0.2f, 0.6f);
                                startPulse(rn, cn, anim);
                            }
                        });
                    }
                }
            } else if (pulseAnimators.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())) instanceof ValueAnimator
                    && cellImageKeys.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())).equals(figure.getBall())) {
                // As above, the stopped animator keeps its map entry, so resetSelectedCells and
                // removeSelectedPieces still see a hint cell here.
                stopAnimator(pulseAnimators.get(cellKey(cells.get(index).getRow(), cells.get(index).getCol())));
                boardLayout.removeView(board.getCell(cells.get(index).getRow(), cells.get(index).getCol()));
                BoardCell ghostCell = new GhostTileView(this, touchLock, cells.get(index).getRow(), cells.get(index).getCol());
                ghostCell.setPadding(0.0);
                ghostCell.setPaddingProc(0.0);
                board.setCell(cells.get(index).getRow(), cells.get(index).getCol(), ghostCell);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setImage(null);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setBGImage(resourceLoader.getTileDrawable(figure.getBall()));
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setPadding(0.0);
            } else {
                boardLayout.removeView(board.getCell(cells.get(index).getRow(), cells.get(index).getCol()));
                BoardCell ghostCell = new GhostTileView(this, touchLock, cells.get(index).getRow(), cells.get(index).getCol());
                ghostCell.setPadding(0.0);
                ghostCell.setPaddingProc(0.0);
                board.setCell(cells.get(index).getRow(), cells.get(index).getCol(), ghostCell);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setImage(null);
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setBGImage(resourceLoader.getTileDrawable(figure.getBall()));
                board.getCell(cells.get(index).getRow(), cells.get(index).getCol()).setPadding(0.0);
            }
            // The new ghost cell gets its position and a takeback listener.
            setupPlacedCellTouch(board.getCell(cells.get(index).getRow(), cells.get(index).getCol()));
        }
        invalidateViews();
        selectedCells.clear();

        // Ends with the end-of-placement check, which may unlock touches or finish the round; the
        // return value is true in every case.
        onBackAction(true);
        return true;
    }


    /**
     * Shows the result banner and then moves on. codeKnown is true when the shared code, or for an
     * own level its share code, has been completed before. In that case the points text is blanked
     * for a shared level, and no item is granted again.
     */
    private void showResultDialog(final boolean complete) {
        final boolean codeKnown = sharedLevel ? prefs.getBoolean("code=" + sharedLevelName, false) : levelCode != null ? prefs.getBoolean("code=" + levelCode, false) : false;
        String message = formatPointsText(level.getTypeKey());
        if (sharedLevel && codeKnown) message = "";
        // A win records the code as completed and sends tracking only for levels below 50.
        if (complete) {
            SoundManager.getInstance().play(SoundType.SOUND_WIN.ordinal());
            prefs.onLevelCompleted();
            prefs.setCurrentLevelState(-1);

            if (sharedLevel) {
                Tracker.getInstance().trackEvent("LevelShared", "Complete", sharedLevelName, 1);
                prefs.putBoolean("code=" + sharedLevelName, true);
            } else {
                if (levelCode != null)
                    prefs.putBoolean("code=" + levelCode, true);
                if (prefs.getLevel() < 50)
                    Tracker.getInstance().trackEvent("Level", "Complete", prefs.getLevel() + "", 1);
            }
        } else {
            if (sharedLevel) {
                Tracker.getInstance().trackEvent("LevelShared", "Failed", sharedLevelName, 1);
            } else {
                if (prefs.getLevel() < 50)
                    Tracker.getInstance().trackEvent("Level", "Failed", prefs.getLevel() + "", 1);
            }

            SoundManager.getInstance().play(SoundType.SOUND_GAME_OVER.ordinal());

        }
        message = "\n" + String.format(getResources().getString(R.string.level_done), sharedLevel ? "#" + sharedLevelName : level.getTypeKey(), message);

        // Only non-shared wins advance the saved level, before LevelCache.getLevel() is called in
        // the delayed step.
        if (complete && !sharedLevel) {
            prefs.setLevel(prefs.getLevel() + 1);
        }

        // Banner time is 2620 ms for a win and 1500 ms for a failure; the delayed step waits the
        // same time.
        int duration = 2620;
        if (!complete) {
            message = "\n" + getResources().getString(R.string.level_failure) + "\n";
            duration = 1500;
        }


        MessageBanner.show(this, findViewById(R.id.main), message, Color.WHITE, 18, duration, typeface, 0);

        // After the banner, a win starts the next level: non-shared levels from LevelCache, shared
        // ones by restoring the saved own level. The dialog helper shows when the code is new and
        // (getLevelType()-1) % 10 == 0, as for 1, 11 or 21; otherwise a prompt may show. A failure
        // undoes the last piece so the player can continue.
        delayHandler.postDelayed(new Runnable() {

            public void run() {
                if (level == null)
                    return;
                if (complete) {
                    if (!codeKnown)
                        DataProvider.getInstance().applyItem(level);
                    if (!sharedLevel) {
                        startLevel(LevelCache.getLevel(), false);
                    } else {
                        loadNextLevel(false);
                    }
                    if (!codeKnown && (LevelData.getLevelType() - 1) % 10 == 0) {
                        dialogHelper.show();
                    } else {
                        PromptDialogs.showPromptIfDue(prefs, true);
                    }
                } else {
                    undoLastPiece();
                }

            }
        }, duration);
    }

    /**
     * Picks the resource for the points phrase: none for 0, "point" for 1, "points1" for 2 to 4,
     * and "points2" for any other value, such as 7 or a negative number.
     */
    public String formatPointsText(int typeKey) {
        String pointsText = "";
        if (typeKey == 0) {
        } else if (typeKey == 1)
            pointsText = String.format(getResources().getString(R.string.point), typeKey);
        else if (typeKey == 2 || typeKey == 3 || typeKey == 4)
            pointsText = String.format(getResources().getString(R.string.points1), typeKey);
        else
            pointsText = String.format(getResources().getString(R.string.points2), typeKey);
        return pointsText;
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onLoadFailed(int i) {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Undoes markPlacement's highlight. Hint cells get their hinted tile image back and other
     * cells lose their image; all get full alpha and the level1 background. Callers clear
     * selectedCells afterwards.
     */
    private void resetSelectedCells() {
        for (Point cell : selectedCells) {
            board.getCell(cell.getRow(), cell.getCol()).setBackgroundDrawable(getResources().getDrawable(R.drawable.level1));
            if (pulseAnimators.get(cellKey(cell.getRow(), cell.getCol())) instanceof ValueAnimator) {
                board.getCell(cell.getRow(), cell.getCol()).setImage(resourceLoader.getTileDrawable(cellImageKeys.get(cellKey(cell.getRow(), cell.getCol()))));
                if (board.getCell(cell.getRow(), cell.getCol()) instanceof TileView)
                    ((TileView) board.getCell(cell.getRow(), cell.getCol())).setCustomAlpha(255);
            } else {
                board.getCell(cell.getRow(), cell.getCol()).setImage(null);
                if (board.getCell(cell.getRow(), cell.getCol()) instanceof TileView)
                    ((TileView) board.getCell(cell.getRow(), cell.getCol())).setCustomAlpha(255);
            }
        }
    }

    /**
     * The repeat count is set to 0 and the listeners removed before end(), so the animator stops
     * at its final value without further updates.
     */
    private void stopAnimator(final ValueAnimator pulse) {
        pulse.setRepeatCount(0);
        pulse.removeAllUpdateListeners();
        pulse.end();
        pulse.cancel();
    }

    /**
     * Stores the animator under the cell's key, which marks the cell as hinted, and starts it
     * repeating forever, reversing every 2000 ms. Nothing happens when the animator or the cell is
     * null.
     */
    private void startPulse(final int rn, final int cn, final ObjectAnimator anim) {
        if (anim != null && board.getCell(rn, cn) != null) {
            pulseAnimators.put(cellKey(rn, cn), anim);
            pulseAnimators.get(cellKey(rn, cn)).setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimators.get(cellKey(rn, cn)).setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimators.get(cellKey(rn, cn)).setDuration(2000);
            pulseAnimators.get(cellKey(rn, cn)).start();
        }
    }

    /**
     * Refreshes the hint button, then clears the cells in selectedCells. With animateFall, used on
     * a won board, each cell stops its pulse and falls off the screen while turning a full circle.
     * Otherwise each cell becomes a new empty TileView at the same place with a takeback listener.
     */
    private void removeSelectedPieces(final boolean animateFall) {
        updateHintButton();
        if (animateFall) {

            // Child 2 is the tray, added third after the top bar and the board; the board then
            // grows to screen height, without bottom padding, so the tiles can fall past it.
            mainLayout.removeView(mainLayout.getChildAt(2));
            boardLayout.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels + 400, displayMetrics.heightPixels));
            boardLayout.setPadding(boardLayout.getPaddingLeft(), boardLayout.getPaddingTop(), boardLayout.getPaddingRight(), 0);
            Random generator = new Random();
            for (final Point cell : selectedCells) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pulseAnimators.get(cellKey(cell.getRow(), cell.getCol())) instanceof ValueAnimator) {
                            stopAnimator(pulseAnimators.get(cellKey(cell.getRow(), cell.getCol())));
                            pulseAnimators.remove(cellKey(cell.getRow(), cell.getCol()));
                        }
                    }
                });
                // Cells with an even row or an even column turn clockwise; the rest turn
                // counterclockwise.
                int angle = -360;
                if (cell.getRow() % 2 == 0 || cell.getCol() % 2 == 0) {
                    angle = 360;
                }
                board.getCell(cell.getRow(), cell.getCol()).getParent().bringChildToFront(board.getCell(cell.getRow(), cell.getCol()));
                // The later setDuration call wins, so each fall lasts 2700 to 3600 ms, since
                // nextInt(901) gives 0 to 900, after a 100 ms delay.
                board.getCell(cell.getRow(), cell.getCol()).animate().translationY(displayMetrics.heightPixels + 500).setDuration(generator.nextInt(901) + 2800).setStartDelay(100).rotation(angle).setDuration(generator.nextInt(901) + 2700).setStartDelay(100);
            }
        } else {
            for (final Point cell : selectedCells) {
                boardLayout.removeView(board.getCell(cell.getRow(), cell.getCol()));
                BoardCell bcell = new TileView(this, touchLock, cell.getRow(), cell.getCol(), TileType.LEVEL_0, 0);
                bcell.setPadding(0.0);
                bcell.setPaddingProc(0.0);
                board.setCell(cell.getRow(), cell.getCol(), bcell);
                board.getCell(cell.getRow(), cell.getCol()).setBackgroundDrawable(getResources().getDrawable(R.drawable.level1));
                // If the cleared cell was hinted, each hinted cell that is still empty gets its
                // hinted image back and a restarted 0.2 to 0.6 pulse.
                if (pulseAnimators.get(cellKey(cell.getRow(), cell.getCol())) instanceof ValueAnimator) {
                    board.getCell(cell.getRow(), cell.getCol()).setImage(null);
                    for (int i = 0; i < board.getRowsCount(); i++) {
                        for (int j = 0; j < board.getColsCount(); j++) {
                            if (pulseAnimators.get(cellKey(i, j)) instanceof ValueAnimator && board.getCell(i, j) instanceof TileView) {
                                board.getCell(i, j).setImage(resourceLoader.getTileDrawable(cellImageKeys.get(cellKey(i, j))));
                                final int rn = i;
                                final int cn = j;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ObjectAnimator anim = ObjectAnimator.ofFloat(board.getCell(rn, cn), "alpha", 0.2f, 0.6f);
                                        startPulse(rn, cn, anim);
                                    }
                                });
                            }
                        }
                    }
                }
                board.getCell(cell.getRow(), cell.getCol()).setPadding(0.0);
                setupPlacedCellTouch(board.getCell(cell.getRow(), cell.getCol()));
            }
        }
        invalidateViews();
    }


    @Override
    protected int getMusicRes() {
        return R.raw.music;
    }

    @Override
    public AdHelper getAdHelper() {
        return null;
    }


    /**
     * Takes back the most recent placement after a failed round and unlocks touches. Nothing
     * happens when no piece is placed.
     */
    private void undoLastPiece() {
        int i = placedCells.size() - 1;
        if (i >= 0) {
            selectedCells = placedCells.remove(i);
            removeSelectedPieces(false);
            pendingPieces.add(placedPieces.remove(i));
            selectedCells.clear();
            placedViews.remove(i).setVisibility(FigureView.VISIBLE);
            touchLock.setLocked(false);
            invalidateViews();
        }
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }
}
