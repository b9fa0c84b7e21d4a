/*
 * Holds the game board as a ring of cells, with parallel per-cell arrays (type, state, owner, use
 * count, pair flag, mini-map position) and a row-and-column grid for the mini map, kept mostly in
 * static fields. The constructor loads images and the map file through loadAssets. For a new game
 * it then randomises decorations with initCells; otherwise it leaves cell state for loadState to
 * fill, and saveState writes those same fields in the same order. Build, buy, transfer and
 * demolish calls update the base cell of a two-cell plot and recolour its mini-map squares.
 * paintMap draws thirteen cells around centerId, scrolled by scrollMap, and paintInfo draws the
 * mini map with a cursor at selectIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    /**
     * Selects the resources loadAssets reads: the sky, sign and cons images and the
     * /map/<id>.rich4 board file.
     */
    public static byte mapId; // 地图编号
    public static Image skyImage;
    public static Image signImage;
    public static Image consImage;
    /**
     * Horizontal positions of the sign and cons background layers; scrollMap shifts them by 1 and
     * 2 px per call and wraps them.
     */
    public int signX = 90;
    public int consX = 80;
    /**
     * Indexed [row][column] through cellVid and cellHid; paintInfo draws each value minus one as a
     * mini-map tile, ownership writes 12 plus the owner id and demolition writes 11.
     */
    public static byte[][] cellGrid; // 格子数组
    public static Image miniMapImage;
    /**
     * Mini-map tile width, overwritten from the map file header; paintInfo uses it as the clip
     * width and as the step between image slices.
     */
    public static byte cellWidth = 22;
    public static byte cellHeight = 16;
    /**
     * Pixel distance between neighbouring cells in paintMap, and the unit scrollMap uses to turn
     * offsetX into whole cells.
     */
    public static byte cellStep = 35;
    public static byte rowOffset = 45;
    /**
     * Per board cell, the cellGrid row (cellVid) and column (cellHid) of its mini-map square.
     */
    public static byte[] cellVid;
    public static byte[] cellHid;
    /**
     * Read from the map file; types 30 and above are not drawn, are skipped by the cursor and are
     * not counted as steps by stepDistance and countGoSteps.
     */
    private static byte[] cellType;
    /**
     * 0 means nothing on the cell, 1 to 7 draw consImages[state - 1], and 8 or more marks a
     * building whose build type is state - 8, the index into buildCost, buildValue, tollRate and
     * loftImages.
     */
    private static byte[] cellState;
    /**
     * Use count of a building's base cell; calcRent applies buildValue once per use.
     */
    private static byte[] cellUses;
    /**
     * Holds a player id that indexes RichManCanvas.players, or 4 for no owner.
     */
    private static byte[] cellOwner;
    /**
     * An odd flag marks the second cell of a two-cell plot, whose owner, state and uses are kept
     * in the cell before it.
     */
    private static byte[] cellFlag;
    /**
     * Indexed by build type, like buildValue and tollRate, and filled by the constructor.
     */
    public static int[] buildCost;
    public static int[] buildValue;
    private static byte[] tollRate;
    public byte mapCols;
    public byte mapRows;
    /**
     * Board cell drawn at the screen centre; paintMap draws from centerId - 6 to centerId + 6.
     */
    public static int centerId = 0;
    private static int cellCount;
    /**
     * Sub-cell scroll in pixels; scrollMap moves whole steps into centerId and keeps only the
     * remainder here.
     */
    public static int offsetX;
    public static Image[] consImages;
    public static Image[] cellImages;
    public static Image wildImage;
    /**
     * Board cell under the mini-map cursor; the moveSelect methods move it and paintInfo draws the
     * cursor and name for it while it is not negative.
     */
    public static int selectIndex;
    public static Image cursorImage;
    public static Image[] loftImages;
    public static Role[] players;
    /**
     * buildCell adds one; demolishCell and releaseCellsOf subtract one per cleared cell.
     */
    public static int buildingCount = 0;
    /**
     * Cell the bomb sits on while no role holds it; while a role holds it, paintMap copies that
     * role's cell here each frame.
     */
    public static int bombCenter;
    public static byte bombRoleId;
    public static byte bombCountdown;
    public static AnimPlayer bombEffect;
    /**
     * 0 when no god is on the board, otherwise UiDrawer.randomInt(3) + 1 as chosen by
     * updateGodState, which also picks its animation.
     */
    public static byte godActive;
    public static int godCenter;
    public static byte godRoleId;
    /**
     * Counted down by updateGodState only on the holding role's turns.
     */
    public static byte godTurns;
    public static AnimPlayer godEffect;
    /**
     * Cell indices of types 1 and 2, recorded by initCells and kept in saved games.
     */
    public static int hospitalIndex;
    public static int prisonIndex;
    public static AnimPlayer roleMarkEffect;
    public static String[] cityNames = new String[]{"京都塔", "东帝广场", "中环广场", "中银大厦", "克莱斯大厦", "金融中心", "多伦电视塔", "大笨钟", "帝王大厦", "奇美拉酒店", "共合广场", "艾菲耳铁塔", "西尔斯大厦", "阿塔大酒店", "阿连酋大厦"};
    public static String[] regionNames = new String[]{"台湾", "上海", "纽约"};
    /**
     * Left x of the first drawn cell, chosen so the seventh of thirteen cells lands at centerX + 6
     * * cellStep, half the screen width up to rounding.
     */
    public static final int centerX = ((RichManCanvas.screenWidth - 12 * cellStep) >> 1);
    /**
     * Bottom edge of the ground tiles; decorations and buildings are drawn rowOffset higher.
     */
    public static final int rowY = RichManCanvas.screenHeight - 93;
    /**
     * Mini-map origin: each column moves 11 px right and 6 px down, each row 11 px left and 6 px
     * down.
     */
    public static final int nameX = (RichManCanvas.screenWidth >> 1) - 11;
    // 校验值：与 IntegrityTable.values 中对应项不一致时，各方法直接返回
    public static int integrityKey14 = 33239;
    public static int integrityKey15 = 39205;
    public static int integrityKey16 = 45412;
    public static int integrityKey17 = 31866;

    /**
     * Fills the per-build-type tables and loads all assets and the map file. With isLoading false
     * it randomises cell states and resets buildingCount; with isLoading true the states keep
     * their file defaults until loadState overwrites them.
     */
    public GameMap(boolean isLoading) {
        String info = "mapID =";
        info += mapId;
        // Entry k is build type k; a buildValue below 10 multiplies the value per use, 10 or more
        // is added per use (see calcRent), and tollRate is a percentage of the current value.
        buildCost = new int[]{1000, 2000, 200, 200, 100, 2000, 2000, 500, 500, 800, 5000, 1000, 200, 500, 100};
        buildValue = new int[]{1000, 100, 200, 2, 3, 200, 200, 500, 1000, 200, 500, 500, 1000, 200, 5};
        tollRate = new byte[]{50, 50, 100, 50, 50, 20, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        this.loadAssets();
        if (!isLoading) {
            this.initCells();
            buildingCount = 0;
        }

    }

    /**
     * Must run before the other methods, since it creates every array they index.
     */
    public final void loadAssets() {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        roleMarkEffect = new AnimPlayer(1, "RoleMark.bin");
        skyImage = UiDrawer.loadImage("map/sky" + mapId + ".png");
        signImage = UiDrawer.loadImage("map/signCon" + mapId + ".png");
        consImage = UiDrawer.loadImage("map/cons" + mapId + ".png");
        bombEffect = new AnimPlayer(1, "timeBomb.bin");
        bombEffect.start(0, 0);
        godEffect = new AnimPlayer(1, "god.bin");
        // Map file layout, read in order: column and row counts, tile width and height, one more
        // header byte, rows × columns grid bytes, an int cell count, then four bytes per cell.
        InputStream mapStream = this.getClass().getResourceAsStream("/map/" + mapId + ".rich4");
        DataInputStream mapDis = new DataInputStream(mapStream);

        try {
            this.mapCols = mapDis.readByte();
            this.mapRows = mapDis.readByte();
            cellWidth = mapDis.readByte();
            cellHeight = mapDis.readByte();
            byte cellZHeight = mapDis.readByte();
            cellGrid = new byte[this.mapRows][this.mapCols];

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapCols; ++col) {
                    cellGrid[row][col] = mapDis.readByte();
                }
            }

            cellCount = mapDis.readInt();
            cellHid = new byte[cellCount];
            cellVid = new byte[cellCount];
            cellType = new byte[cellCount];
            cellState = new byte[cellCount];
            cellOwner = new byte[cellCount];
            cellUses = new byte[cellCount];
            cellFlag = new byte[cellCount];

            int cellIdx;
            // Each cell record is row, column, type and flag; state and uses start at 0 and owner
            // at 4, which getCellName reports as a vacant plot.
            for (cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
                cellVid[cellIdx] = mapDis.readByte();
                cellHid[cellIdx] = mapDis.readByte();
                cellType[cellIdx] = mapDis.readByte();
                cellFlag[cellIdx] = mapDis.readByte();
                cellUses[cellIdx] = 0;
                cellOwner[cellIdx] = 4;
                cellState[cellIdx] = 0;
            }

            // Any exception in this block is swallowed, leaving later arrays and images unset; the
            // stream is still closed in finally.
            miniMapImage = Image.createImage("/MiniMap.png");
            // Tile images 0 to 10 match cell types 0 to 10; the odd-flagged half of a type-10 plot
            // uses wildImage instead.
            cellImages = new Image[11];

            for (cellIdx = 0; cellIdx < 11; ++cellIdx) {
                cellImages[cellIdx] = Image.createImage("/map/" + cellIdx + ".png");
            }

            wildImage = Image.createImage("/map/11.png");
            consImages = new Image[7];

            for (cellIdx = 0; cellIdx < 7; ++cellIdx) {
                consImages[cellIdx] = Image.createImage("/cons/" + cellIdx + ".png");
            }

            cursorImage = Image.createImage("/mapCursor.png");
            loftImages = new Image[15];

            for (cellIdx = 0; cellIdx < 15; ++cellIdx) {
                loftImages[cellIdx] = Image.createImage("/loft/" + cellIdx + ".png");
            }

            // 20 marks the bomb as inactive; paintMap and tickBombCountdown skip it at this value.
            // Role id 3 means no role holds it.
            bombCountdown = 20;
            bombRoleId = 3;
        } catch (Exception loadError) {
        } finally {
            try {
                mapStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }

        }

    }

    /**
     * Rewrites mini-map colours from the cell arrays so cellGrid agrees with them. For each
     * type-10 cell holding a building, it writes 12 plus the owner into the grid squares of that
     * cell and the next one, wrapping at the end of the ring.
     */
    public final void markBuiltCells() {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return;
        }
        for (int cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
            byte cellTypeVal = cellType[cellIdx];
            if (cellTypeVal == 10) {
                byte gridHx = cellHid[cellIdx];
                byte gridVx = cellVid[cellIdx];
                byte stateVal = cellState[cellIdx];
                if (stateVal >= 8) {
                    byte ownerId = cellOwner[cellIdx];
                    cellGrid[gridVx][gridHx] = ((byte) (ownerId + 12));
                    int nextIdx = (cellIdx + 1) % cellCount;
                    gridHx = cellHid[nextIdx];
                    gridVx = cellVid[nextIdx];
                    cellGrid[gridVx][gridHx] = ((byte) (ownerId + 12));
                }
            }
        }

    }

    public final int findPullDownCell(byte playerId) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return 0;
        }
        Role role = RichManCanvas.players[playerId];
        int posId = -1;
        int lowerBound = role.cellIndex - 6;
        int upperBound = role.cellIndex + 6;

        // Scans from six cells behind to six ahead of the role's cell. Returns the first cell
        // holding a building, the farthest behind first, or −1 if none.
        for (int ptr = lowerBound; ptr <= upperBound; ++ptr) {
            // Wraps positions on the ring: with 40 cells and the role on cell 2, the scan starts
            // at ptr -4, which maps to 36.
            int offset = (ptr + cellCount) % cellCount;
            if (cellState[offset] > 7) {
                posId = offset;
                break;
            }
        }

        return posId;
    }

    /**
     * Walks up to six cells from startId in the chosen direction and returns the step count to the
     * first cell of type 3 or 6, from 1 to 6, or 0 if none is that close. Example with 40 cells,
     * going backward from 1 with type 3 at 38: the steps reach 0, 39 and 38, so 3.
     */
    public final byte findStepsToCard(boolean forward, int startId) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return 0;
        }
        byte steps = 0;
        int ptr = startId;

        for (int i = 0; i < 6; ++i) {
            if (forward) {
                ++ptr;
            } else {
                --ptr;
            }

            ptr = (ptr + cellCount) % cellCount;
            byte type = cellType[ptr];
            if (type == 3 || type == 6) {
                steps = (byte) (i + 1);
                break;
            }
        }

        return steps;
    }

    /**
     * Writes the header, bomb and god state, then type, state, uses and owner for each cell;
     * loadState reads exactly this order, so both must change together. Positions and flags are
     * not written, because loadAssets reads them from the map file.
     */
    public final void saveState(DataOutputStream stream) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        try {
            stream.writeByte(this.mapCols);
            stream.writeByte(this.mapRows);
            stream.writeInt(prisonIndex);
            stream.writeInt(hospitalIndex);
            stream.writeInt(buildingCount);
            stream.writeInt(bombCenter);
            stream.writeByte(bombRoleId);
            stream.writeByte(bombCountdown);
            stream.writeInt(godCenter);
            stream.writeByte(godActive);
            stream.writeByte(godRoleId);
            stream.writeByte(godTurns);
            stream.writeInt(cellCount);

            // cellVid.length equals cellCount after loadAssets, so the count written above matches
            // the records.
            for (int i = 0; i < cellVid.length; ++i) {
                stream.writeByte(cellType[i]);
                stream.writeByte(cellState[i]);
                stream.writeByte(cellUses[i]);
                stream.writeByte(cellOwner[i]);
            }
        } catch (IOException writeError) {
            writeError.printStackTrace();
        }

    }

    /**
     * Reads what saveState wrote over the arrays built by loadAssets; the map file for mapId must
     * describe the same board, because cellVid, cellHid, cellFlag and cellGrid are not restored
     * here. A read failure is swallowed, keeping whatever was read up to that point.
     */
    public final void loadState(DataInputStream stream) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return;
        }
        try {
            this.mapCols = stream.readByte();
            this.mapRows = stream.readByte();
            prisonIndex = stream.readInt();
            hospitalIndex = stream.readInt();
            buildingCount = stream.readInt();
            bombCenter = stream.readInt();
            bombRoleId = stream.readByte();
            bombCountdown = stream.readByte();
            godCenter = stream.readInt();
            godActive = stream.readByte();
            godRoleId = stream.readByte();
            godTurns = stream.readByte();
            cellCount = stream.readInt();
            cellType = new byte[cellCount];
            cellState = new byte[cellCount];
            cellUses = new byte[cellCount];
            cellOwner = new byte[cellCount];

            for (int i = 0; i < cellCount; ++i) {
                cellType[i] = stream.readByte();
                cellState[i] = stream.readByte();
                cellUses[i] = stream.readByte();
                cellOwner[i] = stream.readByte();
            }
        } catch (Exception readError) {
        }

    }

    /**
     * Drops every image, array and effect reference; loadAssets has to run again before the map is
     * used.
     */
    public final void releaseResources() {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return;
        }
        skyImage = null;
        signImage = null;
        consImage = null;
        cellGrid = (byte[][]) null;
        miniMapImage = null;
        cellVid = null;
        cellHid = null;
        cellType = null;
        cellState = null;
        cellUses = null;
        cellOwner = null;
        cellFlag = null;
        buildCost = null;
        buildValue = null;
        loftImages = null;
        tollRate = null;
        consImages = null;
        players = null;
        godEffect = null;
        bombEffect = null;
        roleMarkEffect = null;
    }

    /**
     * While the bomb is active (below 20), counts it down by one per call and returns true only on
     * the call that reaches 0.
     */
    public final boolean tickBombCountdown() {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return false;
        }
        boolean expired = false;
        if (bombCountdown < 20) {
            --bombCountdown;
            if (bombCountdown == 0) {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * With no god on the board, it places a new, unheld god on a random cell and starts its
     * animation. Otherwise it only counts down godTurns on the holder's turn.
     */
    public final void updateGodState() {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        if (godActive == 0) {
            byte godKind = (byte) (UiDrawer.randomInt(3) + 1);
            godActive = godKind;
            godEffect.start(godActive * 2 - 2, 0);
            godRoleId = 3;
            int len = cellType.length;
            godCenter = UiDrawer.randomInt(len);

            // Steps forward from the random cell until it finds a type below 30, so at least one
            // such cell must exist.
            for (byte typeVal = cellType[godCenter]; typeVal >= 30; typeVal = cellType[godCenter]) {
                ++godCenter;
                godCenter %= len;
            }
        } else if (RichManCanvas.currentPlayer == godRoleId) {
            // At 0 or below the god is cleared and left unheld.
            --godTurns;
            if (godTurns <= 0) {
                godActive = 0;
                godRoleId = 3;
            }
        }

    }

    /**
     * Picks the god animation: kind k uses index 2k - 2, plus one when a holding role faces left,
     * and index 0 with no god. For example, kind 2 held by a left-facing role gives 3.
     */
    public static final void refreshGodEffect() {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return;
        }
        byte effectState = 0;
        if (godActive != 0) {
            byte godKind = godActive;
            effectState = (byte) (godKind * 2 - 2);
            Role taker = null;
            if (godRoleId != 3) {
                taker = RichManCanvas.players[godRoleId];
                if (!taker.facingRight) {
                    ++effectState;
                }
            }
        }

        godEffect.start(effectState, 0);
    }

    // 地块由两个格子组成，标记为奇数的格子归属于前一个格子
    public final byte getCellOwner(int cellIdx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        return cellOwner[(cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount];
    }

    /**
     * Counts cells with a building owned by ownerId; buildCell clears the following cell's state,
     * so each plot counts once.
     */
    public final int countBuildings(byte ownerId) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return 0;
        }
        int level = 0;
        int len = cellState.length;

        for (int i = 0; i < len; ++i) {
            if (cellState[i] > 7 && cellOwner[i] == ownerId) {
                ++level;
            }
        }

        return level;
    }

    /**
     * Builds the caption for a build type: cost, the gain per level (a value below 10 is shown as
     * a factor, larger values as an added amount, as calcRent applies them) and the toll
     * percentage. Example for type 3: 200, times 2, 50%.
     */
    public final String getBuildInfo(byte buildType) {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return null;
        }
        byte buildTypeVal = buildType;
        String info = "建造金额：\n" + buildCost[buildTypeVal] + "\n";
        int multiplier = buildValue[buildTypeVal];
        if (multiplier < 10) {
            info = info + "每一级价值提升：\n翻" + multiplier + "倍\n";
        } else {
            info = info + "每一级价值提升：\n" + multiplier + "\n";
        }

        info = info + "收取过路费：\n" + tollRate[buildTypeVal] + "%当前楼盘价值\n";
        return info;
    }

    /**
     * Returns state - 8 of the plot's base cell, the build type buildCell stored; an empty plot
     * gives a negative value.
     */
    public final byte getBuildLevel(int cellIdx) {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return 0;
        }
        return (byte) (cellState[(cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount] - 8);
    }

    /**
     * Returns the index of the owner's building with the highest use count, or -1 if the owner has
     * none; because the test is >=, the last of equal counts wins.
     */
    public final int findMostUsedBuilding(byte ownerId) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        int owner = -1;
        int maxLevel = 0;
        int len = cellState.length;

        for (int i = 0; i < len; ++i) {
            if (cellState[i] > 7 && cellOwner[i] == ownerId) {
                byte uses = cellUses[i];
                if (uses >= maxLevel) {
                    maxLevel = uses;
                    owner = i;
                }
            }
        }

        return owner;
    }

    /**
     * Returns the shorter walk from fromId to toId, positive going forward and negative going
     * backward, counting only cells of type below 30. With 40 cells and none skipped, 38 to 2 is 4
     * forward against 36 back and gives 4, 2 to 38 gives -4, and equal ids give 0. A tie returns
     * the forward value.
     */
    public final int stepDistance(int fromId, int toId) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return 0;
        }
        // Unrolls the ring so toId lies ahead of fromId.
        if (fromId > toId) {
            toId += cellCount;
        }

        int forwardDist = toId - fromId;

        for (int ptr = fromId + 1; ptr <= toId; ++ptr) {
            int idx = ptr % cellCount;
            byte v = cellType[idx];
            if (v >= 30) {
                --forwardDist;
            }
        }

        // toId may now be above cellCount; lifting fromId above it lets the backward walk run from
        // fromId down to toId, with indices reduced mod cellCount.
        if (fromId < toId) {
            fromId += cellCount;
        }

        int backwardDist = fromId - toId;

        for (int ptr = fromId - 1; ptr >= toId; --ptr) {
            int idx = ptr % cellCount;
            byte t = cellType[idx];
            if (t >= 30) {
                --backwardDist;
            }
        }

        if (backwardDist < forwardDist) {
            forwardDist = -backwardDist;
        }

        return forwardDist;
    }

    /**
     * Anchor 40 is RIGHT | BOTTOM, so the image's bottom-right corner sits 20 px left of the
     * screen's right edge at posY.
     */
    public final void drawLoftAt(int loftIdx, int posY, Graphics canvas) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        int drawX = RichManCanvas.screenWidth - 20;
        canvas.drawImage(loftImages[loftIdx], drawX, posY, 40);
    }

    // 经过的非地块格子不计步数，因此需要多走相应的格数
    public final int countGoSteps(int steps, int fromId, boolean forward) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return 0;
        }
        int countGoSteps = steps;
        int ptr = fromId;
        int step;
        if (forward) {
            for (step = 0; step < countGoSteps; ++step) {
                ptr = (ptr + 1) % cellCount;
                int cellValue = cellType[ptr];
                if (cellValue >= 30) {
                    ++countGoSteps;
                }
            }
        } else {
            for (step = 0; step < countGoSteps; ++step) {
                ptr = (ptr - 1 + cellCount) % cellCount;
                byte v = cellType[ptr];
                if (v >= 30) {
                    ++countGoSteps;
                }
            }
        }

        return countGoSteps;
    }

    /**
     * Places random decorations, then fixes the special cells. First every cell gets state 6
     * whenever UiDrawer.randomInt(3) is not zero. Then cells of types 0, 1, 2, 7, 8 and 9 get a
     * fixed decoration state and both their neighbours are cleared to 0. Types 1 and 2 also record
     * hospitalIndex and prisonIndex.
     */
    private void initCells() {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return;
        }
        int idx;
        for (idx = 0; idx < cellType.length; ++idx) {
            if (UiDrawer.randomInt(3) != 0) {
                cellState[idx] = 6;
            }
        }

        for (idx = 0; idx < cellType.length; ++idx) {
            byte t = cellType[idx];
            byte resolved;
            switch (t) {
                case 0:
                    resolved = 1;
                    cellState[idx] = resolved;
                    break;
                case 1:
                    resolved = 3;
                    cellState[idx] = resolved;
                    hospitalIndex = idx;
                    break;
                case 2:
                    resolved = 4;
                    cellState[idx] = resolved;
                    prisonIndex = idx;
                    break;
                case 7:
                    resolved = 7;
                    cellState[idx] = resolved;
                    break;
                case 8:
                    resolved = 2;
                    cellState[idx] = resolved;
                    break;
                case 9:
                    resolved = 5;
                    cellState[idx] = resolved;
                    break;
                default:
                    resolved = -1;
            }

            if (resolved != -1) {
                int left = (idx - 1 + cellCount) % cellCount;
                cellState[left] = 0;
                int right = (idx + 1) % cellCount;
                cellState[right] = 0;
            }
        }

    }

    // 楼盘当前价值：建造金额按等级逐级提升
    private int calcRent(int cellIdx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        byte uses = cellUses[cellIdx];
        byte lv = (byte) (cellState[cellIdx] - 8);
        int rent = buildCost[lv];
        int mult = buildValue[lv];

        for (byte i = 0; i < uses; ++i) {
            if (mult < 10) {
                rent *= mult;
            } else {
                rent += mult;
            }
        }

        return rent;
    }

    /**
     * Returns how much one more use would raise the plot's value, that is getGrossRent minus
     * calcRent: value × (multiplier - 1) for a multiplier below 10, the multiplier itself
     * otherwise. Example for type 3 with 2 uses: 800 × 1 = 800.
     */
    public final int getNetRent(int cellIdx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        cellIdx = (cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount;
        int rent = this.calcRent(cellIdx);
        byte level = (byte) (cellState[cellIdx] - 8);
        int multiplier = buildValue[level];
        if (multiplier < 10) {
            rent *= multiplier - 1;
        } else {
            rent = multiplier;
        }

        return rent;
    }

    /**
     * Value the plot would have after one more use, applying the same rule as calcRent's loop.
     * Example for type 3 with 2 uses: 800 × 2 = 1600.
     */
    public final int getGrossRent(int idx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        idx = (cellFlag[idx] % 2 == 0 ? idx : idx - 1 + cellCount) % cellCount;
        int base = this.calcRent(idx);
        byte level = (byte) (cellState[idx] - 8);
        int multiplier = buildValue[level];
        if (multiplier < 10) {
            base *= multiplier;
        } else {
            base += multiplier;
        }

        return base;
    }

    /**
     * Adds one use to every cell whose owner is ownerId.
     */
    public final void addLevelForOwner(byte ownerId) {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return;
        }
        players = RichManCanvas.players;

        for (int i = 0; i < cellUses.length; ++i) {
            if (cellOwner[i] == ownerId) {
                ++cellUses[i];
            }
        }

        players = null;
    }

    /**
     * Takes one use from each of the owner's cells, never going below 0.
     */
    public final void removeLevelForOwner(int ownerId) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        for (int i = 0; i < cellUses.length; ++i) {
            if (cellOwner[i] == ownerId && cellUses[i] > 0) {
                --cellUses[i];
            }
        }

    }

    /**
     * Moves a plot to newOwnerId. The use is added first, so the price is calcRent with the new
     * count, paid by the buyer to the current owner, whose id must index players. Both mini-map
     * squares, the given cell and its partner, take colour 12 + newOwnerId.
     */
    public final void buyCell(int cellIdxParam, int newOwnerId) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        byte flag = cellFlag[cellIdxParam];
        int cellIdx = (flag % 2 == 0 ? cellIdxParam : cellIdxParam - 1 + cellCount) % cellCount;
        players = RichManCanvas.players;
        ++cellUses[cellIdx];
        int expense = this.calcRent(cellIdx);
        players[cellOwner[cellIdx]].cash += expense;
        players[newOwnerId].cash -= expense;
        cellOwner[cellIdx] = (byte) newOwnerId;
        int color = 12 + newOwnerId;
        byte gridHx = cellHid[cellIdxParam];
        byte gridVx = cellVid[cellIdxParam];
        cellGrid[gridVx][gridHx] = ((byte) color);
        // The partner is the next cell for an even flag and the previous one for an odd flag.
        if (flag % 2 == 0) {
            ++cellIdxParam;
        } else {
            --cellIdxParam;
        }

        cellIdxParam = (cellIdxParam + cellCount) % cellCount;
        gridHx = cellHid[cellIdxParam];
        gridVx = cellVid[cellIdxParam];
        cellGrid[gridVx][gridHx] = ((byte) color);
        players = null;
    }

    /**
     * Moves the cursor to the next cell of type below 30, wrapping from the last cell to 0.
     */
    public final void moveSelectNext() {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        ++selectIndex;
        if (selectIndex >= cellType.length) {
            selectIndex = 0;
        }

        byte cellTypeVal = cellType[selectIndex];

        // Skips cells of type 30 or above; at least one cell must qualify.
        while (cellTypeVal >= 30) {
            ++selectIndex;
            if (selectIndex >= cellType.length) {
                selectIndex = 0;
            }

            cellTypeVal = cellType[selectIndex];
        }

    }

    /**
     * Mirrors moveSelectNext: it steps back, wrapping from 0 to the last cell, past cells of type
     * 30 or above, so at least one cell must have a lower type.
     */
    public final void moveSelectPrev() {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        --selectIndex;
        if (selectIndex < 0) {
            selectIndex = cellType.length - 1;
        }

        byte cellTypeVal = cellType[selectIndex];

        while (cellTypeVal >= 30) {
            --selectIndex;
            if (selectIndex < 0) {
                selectIndex = cellType.length - 1;
            }

            cellTypeVal = cellType[selectIndex];
        }

    }

    /**
     * Steps the cursor back to the previous cell holding a building (state above 7) within
     * fromIdxParam to toIdxParam, where -1 stands for the first or the last cell; going below the
     * low end jumps to the high end. At least one cell in the range must hold a building for the
     * loop to stop. Example with 40 cells and both ends -1: from cell 0 the cursor goes to 39.
     */
    public final void moveSelectPrevTo(int fromIdxParam, int toIdxParam) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        int size = cellState.length;
        int rangeLow = fromIdxParam;
        int rangeHigh = toIdxParam;
        if (fromIdxParam == -1) {
            rangeLow = 0;
        }

        if (toIdxParam == -1) {
            rangeHigh = size - 1;
        }

        rangeLow = (rangeLow + size) % size;
        rangeHigh = (rangeHigh + size) % size;
        int upperBound = rangeHigh;
        --selectIndex;

        // A range that wraps past the end (upper below lower) is unrolled by adding size to its
        // upper end and to cursor positions below it, so the plain comparisons still hold; the
        // final mod size folds the index back.
        if (rangeHigh < rangeLow) {
            rangeHigh += size;
            if (selectIndex < upperBound) {
                selectIndex += size;
            }
        }

        if (selectIndex < rangeLow) {
            selectIndex = rangeHigh;
        }

        selectIndex += size;
        selectIndex %= size;
        byte stateVal = cellState[selectIndex];

        while (stateVal <= 7) {
            --selectIndex;
            if (upperBound < rangeLow) {
                rangeHigh += size;
                if (selectIndex <= upperBound) {
                    selectIndex += size;
                }
            }

            if (selectIndex < rangeLow) {
                selectIndex = rangeHigh;
            }

            selectIndex += size;
            selectIndex %= size;
            stateVal = cellState[selectIndex];
        }

    }

    /**
     * Forward counterpart of moveSelectPrevTo: steps to the next building in the range, jumping
     * from past the high end back to the low end. Example with 40 cells, range 35 to 3 and the
     * cursor on 2: the step gives 3, which unrolls to 43, is not past 43, and folds back to 3.
     */
    public final void moveSelectNextTo(int fromIdxParam, int toIdxParam) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        int size = cellState.length;
        int rangeLow = fromIdxParam;
        int rangeHigh = toIdxParam;
        if (fromIdxParam == -1) {
            rangeLow = 0;
        }

        if (toIdxParam == -1) {
            rangeHigh = size - 1;
        }

        rangeLow = (rangeLow + size) % size;
        rangeHigh = (rangeHigh + size) % size;
        int upperBound = rangeHigh;
        ++selectIndex;

        if (upperBound < rangeLow) {
            rangeHigh += size;
            if (selectIndex <= upperBound) {
                selectIndex += size;
            }
        }

        if (selectIndex > rangeHigh) {
            selectIndex = rangeLow;
        }

        selectIndex += size;
        selectIndex %= size;
        byte stateVal = cellState[selectIndex];

        while (stateVal <= 7) {
            ++selectIndex;
            if (upperBound < rangeLow) {
                rangeHigh += size;
                if (selectIndex <= upperBound) {
                    selectIndex += size;
                }
            }

            if (selectIndex > rangeHigh) {
                selectIndex = rangeLow;
            }

            selectIndex += size;
            selectIndex %= size;
            stateVal = cellState[selectIndex];
        }

    }

    /**
     * Names a cell by its type. A type-10 plot is named by its base cell's owner, with 4 giving
     * the vacant-plot name; other types and other owner ids give the empty string.
     */
    public final String getCellName(int cellIdx) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return null;
        }
        String name = "";
        byte cellTypeVal = cellType[cellIdx];
        switch (cellTypeVal) {
            case 0:
                name = "银行";
                break;
            case 1:
                name = "医院";
                break;
            case 2:
                name = "监狱";
                break;
            case 3:
                name = "卡片";
                break;
            case 4:
                name = "占卜";
                break;
            case 5:
                name = "问答";
                break;
            case 6:
                name = "金币";
                break;
            case 7:
                name = "电视台";
                break;
            case 8:
                name = "法院";
                break;
            case 9:
                name = "商店";
                break;
            case 10:
                byte state = cellFlag[cellIdx];
                int baseIdx = state % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount;
                baseIdx %= cellCount;
                byte owner = cellOwner[baseIdx];
                if (owner == 4) {
                    name = "建筑空地";
                } else if (owner == 0) {
                    name = "孙小美楼盘";
                } else if (owner == 1) {
                    name = "忍太郎楼盘";
                } else if (owner == 2) {
                    name = "沙隆巴斯楼盘";
                }
        }

        return name;
    }

    /**
     * Gives the plot to newOwnerId and charges them the getNetRent amount, computed before the use
     * count is raised by one. Only the new owner's cash changes, and the mini-map colours stay as
     * they are.
     */
    public final void transferCell(int cellIdx, int newOwnerId) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return;
        }
        cellIdx = (cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount;
        players = RichManCanvas.players;
        int rent = this.calcRent(cellIdx);
        byte maxLevel = (byte) (cellState[cellIdx] - 8);
        int netRent = buildValue[maxLevel];
        if (netRent < 10) {
            rent *= netRent - 1;
        } else {
            rent = netRent;
        }

        cellUses[cellIdx]++;
        players[newOwnerId].cash -= rent;
        cellOwner[cellIdx] = (byte) newOwnerId;
        players = null;
    }

    /**
     * Builds type buildType on the plot containing cellIdxParam. The base cell gets state
     * buildType + 8, the owner and zero uses, and the following cell's state is cleared so only
     * one loft is drawn. The owner pays buildCost[buildType], and both mini-map squares take
     * colour 12 + ownerId.
     */
    public final void buildCell(int buildType, int ownerId, int cellIdxParam) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        byte flag = cellFlag[cellIdxParam];
        int baseIdx = (flag % 2 == 0 ? cellIdxParam : cellIdxParam - 1 + cellCount) % cellCount;
        cellUses[baseIdx] = 0;
        cellOwner[baseIdx] = (byte) ownerId;
        cellState[baseIdx] = (byte) (buildType + 8);
        int nextIdx = (baseIdx + 1) % cellCount;
        cellState[nextIdx] = 0;
        ++buildingCount;
        players = RichManCanvas.players;
        players[ownerId].cash -= buildCost[buildType];
        int color = 12 + ownerId;
        byte gridHx = cellHid[cellIdxParam];
        byte gridVx = cellVid[cellIdxParam];
        cellGrid[gridVx][gridHx] = ((byte) color);
        int pairIdx = (flag % 2 == 0 ? cellIdxParam + 1 : cellIdxParam - 1 + cellCount) % cellCount;
        gridHx = cellHid[pairIdx];
        gridVx = cellVid[pairIdx];
        cellGrid[gridVx][gridHx] = ((byte) color);
        players = null;
    }

    /**
     * Draws the sky, the sign and two copies of the cons layer, then the thirteen cells around
     * centerId in two passes: decorations and buildings first, then ground tiles at rowY. The bomb
     * and god effects come last. The clip rectangle is saved first and restored at the end.
     */
    public final void paintMap(Graphics g) {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return;
        }
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();
        g.drawImage(skyImage, 0, 0, 0);
        g.drawImage(signImage, this.signX, 186, 33);
        g.drawImage(consImage, this.consX, 186, 33);
        // The second copy sits one image width to the left, so the layer stays continuous as
        // scrollMap wraps consX.
        g.drawImage(consImage, this.consX - consImage.getWidth(), 186, 33);
        int startId = centerId - 6;
        int endId = centerId + 6;
        // Cell centerId - 6 starts at centerX + offsetX, and each following cell is cellStep
        // further right; anchor 33 is HCENTER | BOTTOM.
        int drawX = centerX + offsetX;
        int drawY = rowY - rowOffset + 4;

        for (int i = startId; i <= endId; ++i) {
            int idx = (i + cellCount) % cellCount;
            byte state = cellState[idx];
            if (state > 0) {
                // A building is centred half a step right of its cell, over the two-cell plot,
                // with the owner's mark animation started with the owner id and drawn at the
                // building image's top edge.
                if (state > 7) {
                    Image loft = loftImages[state - 8];
                    g.drawImage(loft, drawX + (cellStep >> 1), drawY, 33);
                    byte owner = cellOwner[idx];
                    int anchorY = drawY - loft.getHeight();
                    roleMarkEffect.start(owner, 0);
                    roleMarkEffect.draw(g, drawX + (cellStep >> 1), anchorY);
                } else {
                    g.drawImage(consImages[state - 1], drawX, drawY, 33);
                }
            }

            drawX += cellStep;
        }

        startId = centerId - 6;
        endId = centerId + 6;
        drawY = rowY - rowOffset;
        drawX = centerX + offsetX;

        for (int i = startId; i <= endId; ++i) {
            int idx = (i + cellCount) % cellCount;
            byte type = cellType[idx];
            if (type < 30) {
                // The odd-flagged half of a type-10 plot uses wildImage in place of tile 10.
                if (type == 10) {
                    byte st = cellFlag[idx];
                    if (st % 2 == 0) {
                        g.drawImage(cellImages[type], drawX, rowY, 33);
                    } else {
                        g.drawImage(wildImage, drawX, rowY, 33);
                    }
                } else {
                    g.drawImage(cellImages[type], drawX, rowY, 33);
                }
            }

            drawX += cellStep;
        }

        if (bombCountdown < 20) {
            players = RichManCanvas.players;
            int bombY = drawY + 20;
            Role bombTaker = null;
            // Role id 3 means the bomb stays on the board at bombCenter. Any other id makes it
            // follow that role's cell, and draws it 40 px higher.
            if (bombRoleId != 3) {
                bombTaker = players[bombRoleId];
                bombCenter = bombTaker.cellIndex;
                bombY -= 40;
            }

            // Places the bomb at its cell relative to the centre: with centerId 10, bombCenter 12
            // and cellStep 35 it lands 70 px right of the screen centre, plus offsetX. A holding
            // role that is entering has it drawn at the centre instead.
            drawX = (RichManCanvas.screenWidth >> 1) - (centerId - bombCenter) * cellStep + offsetX;
            if (bombRoleId != 3 && bombTaker.isEntering) {
                drawX = RichManCanvas.screenWidth >> 1;
            }

            bombEffect.setPosition(drawX, bombY);
            bombEffect.draw(g);
            bombEffect.update();
        }

        if (godActive != 0) {
            players = RichManCanvas.players;
            Role godTaker = null;
            if (godRoleId != 3) {
                godTaker = players[godRoleId];
                godCenter = godTaker.cellIndex;
            }

            // Same placement as the bomb; a held god is shifted 30 px, to the left when the holder
            // faces right and to the right otherwise.
            drawX = (RichManCanvas.screenWidth >> 1) - (centerId - godCenter) * cellStep + offsetX;
            if (godRoleId != 3) {
                boolean facingRight = godTaker.facingRight;
                if (godTaker.isEntering) {
                    drawX = RichManCanvas.screenWidth >> 1;
                }

                if (facingRight) {
                    drawX -= 30;
                } else {
                    drawX += 30;
                }
            }

            godEffect.setPosition(drawX, rowY - 24);
            godEffect.draw(g);
            godEffect.update();
        }

        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
    }

    /**
     * Draws the isometric mini map from cellGrid, the cursor at selectIndex, and a caption box
     * with displayText, which defaults to the selected cell's name when null.
     */
    public final void paintInfo(Graphics g, String displayText, int boxY) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return;
        }
        for (int row = 0; row < this.mapRows; ++row) {
            int anchorX = nameX - row * 11;
            int anchorY = 32 + row * 6;

            for (int col = 0; col < this.mapCols; ++col) {
                // Each square shows one 19 px high, cellWidth wide slice of miniMapImage, chosen
                // by clipping and shifting the image left (anchor 36 is LEFT | BOTTOM). Grid value
                // v uses slice v - 1; slices 7 and up come from the image's bottom strip, lower
                // ones from the strip above it. Example: value 13 is slice 12, column 5 of the
                // bottom strip counting from 0.
                int cellVal = cellGrid[row][col] - 1;
                g.setClip(anchorX, anchorY - 19, cellWidth, 19);
                if (cellVal >= 7) {
                    g.drawImage(miniMapImage, anchorX - (cellVal - 7) * cellWidth, anchorY, 36);
                } else {
                    g.drawImage(miniMapImage, anchorX - cellVal * cellWidth, anchorY + 19, 36);
                }

                anchorX += 11;
                anchorY += 6;
            }
        }

        // Resets the clip to the full screen so the last tile's clip does not cut off the cursor
        // and caption.
        g.setClip(0, 0, RichManCanvas.screenWidth, RichManCanvas.screenHeight);
        if (selectIndex >= 0) {
            byte selX = cellHid[selectIndex];
            byte selY = cellVid[selectIndex];
            // Projects the selected cell's column x and row y the same way as the tile loop: x
            // moves 11 px right and 6 px down, y moves 11 px left and 6 px down.
            int cursorX = nameX + (selX - selY) * 11;
            int cursorY = 32 + (selX + selY) * 6 - 3;
            g.drawImage(cursorImage, cursorX, cursorY, 36);
        }

        if (displayText == null) {
            displayText = this.getCellName(selectIndex);
        }

        UiDrawer.drawCaptionBox(g, 185, displayText, boxY);
    }

    public final byte getCellUses(int cellIdx) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return 0;
        }
        return cellUses[cellIdx];
    }

    public final byte getCellType(int cellIdx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        return cellType[cellIdx];
    }

    public final byte getCellFlag(int cellIdx) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return 0;
        }
        return cellFlag[cellIdx];
    }

    public final int getTollPrice(int cellIdx) {
        if (integrityKey17 != IntegrityTable.values[17]) {
            return 0;
        }
        // Toll for landing on a plot: the base cell's value from calcRent times its type's
        // tollRate percentage, using integer division. Example for type 0 with no uses: 1000 × 50
        // / 100 = 500.
        cellIdx = (cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount;
        int rent = this.calcRent(cellIdx);
        byte level = (byte) (cellState[cellIdx] - 8);
        return rent * tollRate[level] / 100;
    }

    /**
     * Resets every cell the owner holds to an empty, unowned plot, subtracting one from
     * buildingCount per cell and painting that cell and the next one on the mini map with value
     * 11.
     */
    public final void releaseCellsOf(byte ownerId) {
        if (integrityKey14 != IntegrityTable.values[14]) {
            return;
        }
        for (int i = 0; i < cellCount; ++i) {
            byte owner = cellOwner[i];
            if (owner == ownerId) {
                cellUses[i] = 0;
                cellOwner[i] = 4;
                cellState[i] = 0;
                --buildingCount;
                byte gridHx = cellHid[i];
                byte gridVx = cellVid[i];
                cellGrid[gridVx][gridHx] = 11;
                int nextIdx = (i + 1) % cellCount;
                gridHx = cellHid[nextIdx];
                gridVx = cellVid[nextIdx];
                cellGrid[gridVx][gridHx] = 11;
            }
        }

    }

    /**
     * Clears the plot containing cellIdxParam the way releaseCellsOf does for one plot; as in
     * buildCell, the partner square is found from the given cell's flag.
     */
    public final void demolishCell(int cellIdxParam) {
        if (integrityKey15 != IntegrityTable.values[15]) {
            return;
        }
        int cellIdx = cellIdxParam;
        cellIdx = (cellFlag[cellIdx] % 2 == 0 ? cellIdx : cellIdx - 1 + cellCount) % cellCount;
        cellUses[cellIdx] = 0;
        cellOwner[cellIdx] = 4;
        cellState[cellIdx] = 0;
        buildingCount--;
        byte toggleFlag = cellFlag[cellIdxParam];
        byte gridHx = cellHid[cellIdxParam];
        byte gridVx = cellVid[cellIdxParam];
        cellGrid[gridVx][gridHx] = 11;
        int pairIdx = (toggleFlag % 2 == 0 ? cellIdxParam + 1 : cellIdxParam - 1 + cellCount) % cellCount;
        gridHx = cellHid[pairIdx];
        gridVx = cellVid[pairIdx];
        cellGrid[gridVx][gridHx] = 11;
    }

    /**
     * Adds movePixels to offsetX, then turns whole cellSteps into centerId changes and keeps the
     * remainder. An offsetX more than half but less than one step from zero snaps to the full
     * step. Example with cellStep 35: offsetX 20 snaps to 35, centerId drops by one and offsetX
     * becomes 0, while offsetX -10 stays and moves no cell.
     */
    public final void scrollMap(int movePixels) {
        if (integrityKey16 != IntegrityTable.values[16]) {
            return;
        }
        offsetX += movePixels;
        if (offsetX < 0) {
            if (offsetX > -cellStep && offsetX < -(cellStep >> 1)) {
                offsetX = -cellStep;
            }

            // The sign moves 1 px and the cons layer 2 px per call in the scroll direction,
            // whatever the distance scrolled.
            --this.signX;
            this.consX -= 2;
        } else if (offsetX > 0) {
            if (offsetX > cellStep >> 1 && offsetX < cellStep) {
                offsetX = cellStep;
            }

            ++this.signX;
            this.consX += 2;
        }

        if (this.signX > RichManCanvas.screenWidth + 15) {
            this.signX = -15;
        } else if (this.signX < -15) {
            this.signX = RichManCanvas.screenWidth + 15;
        }

        // Keeps consX within half an image width of the screen's right edge by shifting it a whole
        // image width, which paintMap's two side-by-side copies hide.
        if (this.consX > RichManCanvas.screenWidth + (consImage.getWidth() >> 1)) {
            this.consX -= consImage.getWidth();
        } else if (this.consX < RichManCanvas.screenWidth - (consImage.getWidth() >> 1)) {
            this.consX += consImage.getWidth();
        }

        // Integer division truncates toward zero, so a positive offset moves centerId back and a
        // negative one forward by whole cells; the following lines wrap it into 0 to cellCount -
        // 1.
        centerId -= offsetX / cellStep;
        centerId %= cellCount;
        if (centerId < 0) {
            centerId += cellCount;
        }

        offsetX %= cellStep;
    }
}
