package unnamed;

/**
 * A* pathfinding over a tile grid. Operates on the tile flag map passed
 * to setMap, using pre-allocated static buffers.
 */
public final class PathFinder {

    /* ----------------------- reusable path buffer ------------------------ */

    private static short[] path;
    private static int pathLength;         // -1 when no path

    /* ---------------------- A* working buffers --------------------------- */

    private static short[] parent;        // parent tile index for each cell
    private static short[] openNext;      // next node in the open list
    private static short[] openPrev;      // previous node in the open list
    private static short[] gCost;         // g = cost from start
    private static short[] hCost;         // h = estimated cost to goal
    private static int openHead;

    /* ----------------------- cost parameters ------------------------------ */

    private static int straightCost;      // cost to step in a cardinal direction
    private static int diagonalCost;      // cost to step diagonally
    private static int turnPenalty;       // extra cost when changing direction
    private static int dirCount;          // 4 (no diagonals) or 8 (with diagonals)

    /* ----------------------- map reference ------------------------------- */

    private static int mapWidth;
    private static byte[] flags;
    private static int blockMask;         // bit mask for "blocked" tiles

    /* -------------------- undo buffer for tile changes -------------------- */

    private static short[] savedCells;    // [index, originalBits] pairs
    /**
     * Number of [index, bits] pairs in savedCells. The 120-short buffer holds 60 markCell calls
     * before reset or setMap.
     */
    public  static int savedCount;

    /* ------------------------ direction vectors --------------------------- */

    // unit vectors for the 8 grid directions: (dx, dy) pairs
    private static int[] dirs = {0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};

    /* ============================== SETUP ================================ */

    public static void setMap(int width, int height, byte[] tileFlags, int straight, int diagonal, int turn, int directions, int mask) {
        mapWidth = width;
        flags = tileFlags;
        savedCells = new short[120];

        blockMask = 0xF;
        straightCost = 10;
        diagonalCost = 14;
        turnPenalty = 10;
        dirCount = 4; // 4 = cardinal directions only, 8 = with diagonals

        // Every working buffer holds 225 cells, so areaW * areaH must not exceed 225 (for example
        // 15 by 15).
        parent = new short[225];
        openPrev = new short[225];
        openNext = new short[225];
        gCost = new short[225];
        hCost = new short[225];
        openHead = -1;
        path = new short[225];
        pathLength = -1;
    }

    /* ========================== FIND PATH ================================ */

    /**
     * Compute the shortest path from (startX,startY) to (endX,endY)
     * within the specified grid region.
     */
    public static void findPath(int startX, int startY, int initDir,
                                int endX, int endY,
                                int areaX, int areaY,
                                int areaW, int areaH) {

        int curDir = initDir;

        // reset working buffers
        for (int i = 0; i < 225; i++) {
            parent[i] = -1;
            openPrev[i] = -1;
            openNext[i] = -1;
            gCost[i] = 0;
            hCost[i] = 0;
            path[i] = 0;
        }
        openHead = -1;

        // Indexes here are relative to the search area. Map indexes add areaX and areaY back and
        // use mapWidth.
        int currentIdx = (startY - areaY) * areaW + (startX - areaX);
        int goalX = endX - areaX;
        int goalY = endY - areaY;

        // A* main loop
        while (currentIdx != -1) {
            // The start node is not in the open list; removeOpen leaves it untouched because its
            // links are -1.
            removeOpen(currentIdx);
            short currentG = gCost[currentIdx];
            // Closed nodes are marked with g = -1, which the neighbour test below skips.
            gCost[currentIdx] = -1; // mark closed
            hCost[currentIdx] = -1;

            int cx = currentIdx % areaW;
            int cy = currentIdx / areaW;

            // Leaves currentIdx on the goal, where the trace below starts. If start equals goal,
            // the path is that one tile.
            if (cx == goalX && cy == goalY) {
                break; // reached goal
            }

            // explore neighbours
            for (int d = 0; d < dirCount; d++) {
                int stepCost;
                // dirs order is 0 up, 1 down, 2 left, 3 right (y grows downward), then 4 up-left,
                // 5 up-right, 6 down-left, 7 down-right. curDir and the corner switch both depend
                // on this order.
                int offX = dirs[d << 1];
                int offY = dirs[(d << 1) + 1];

                if (offX != 0 && offY != 0) {
                    stepCost = diagonalCost;
                } else {
                    stepCost = straightCost;
                }

                int nx = offX + cx;
                int ny = offY + cy;

                // bounds check
                if (nx >= 0 && nx < areaW && ny >= 0 && ny < areaH) {
                    // Only reached when dirCount is 8. A diagonal step is refused if either tile
                    // it cuts past is blocked.
                    if (d >= 4) {
                        // diagonal blocked when either adjacent side tile is blocked
                        int tx = currentIdx % areaW;
                        int ty = currentIdx / areaW;
                        int downRightE = (ty + areaY) * mapWidth + (tx + 1 + areaX);
                        int downRightS = (ty + 1 + areaY) * mapWidth + (tx + areaX);
                        int downLeftW = (ty + areaY) * mapWidth + (tx - 1 + areaX);
                        int downLeftS = (ty + 1 + areaY) * mapWidth + (tx + areaX);
                        int upRightE = (ty + areaY) * mapWidth + (tx + 1 + areaX);
                        int upRightN = (ty - 1 + areaY) * mapWidth + (tx + areaX);
                        int upLeftW = (ty + areaY) * mapWidth + (tx - 1 + areaX);
                        int upLeftN = (ty - 1 + areaY) * mapWidth + (tx + areaX);

                        switch (d) {
                        case 4:
                            if ((flags[upLeftW] & blockMask) != 0 || (flags[upLeftN] & blockMask) != 0) {
                                continue;
                            }
                            break;
                        case 5:
                            if ((flags[upRightE] & blockMask) != 0 || (flags[upRightN] & blockMask) != 0) {
                                continue;
                            }
                            break;
                        case 6:
                            if ((flags[downLeftW] & blockMask) != 0 || (flags[downLeftS] & blockMask) != 0) {
                                continue;
                            }
                            break;
                        case 7:
                            if ((flags[downRightE] & blockMask) != 0 || (flags[downRightS] & blockMask) != 0) {
                                continue;
                            }
                            break;
                        }
                    }

                    int idx = ny * areaW + nx;
                    int mapIdx = (ny + areaY) * mapWidth + (nx + areaX);
                    // Map indexes outside the flag array count as passable; only a set blockMask
                    // bit blocks a tile.
                    if ((mapIdx < 0 || mapIdx >= flags.length || (flags[mapIdx] & blockMask) == 0)
                            && gCost[idx] != -1) {
                        // Costs are stored as shorts, so g must stay under 32768. A move whose
                        // direction differs from curDir pays turnPenalty.
                        int newG = currentG + stepCost + (curDir == d ? 0 : turnPenalty);
                        int dx = Math.abs(nx - goalX);
                        int dy = Math.abs(ny - goalY);
                        int newH;
                        // Example with the goal 5 across and 2 down: 4 directions gives (5+2)*10 =
                        // 70, and 8 directions gives 2*14 + 3*10 = 58.
                        if (dirCount == 4) {
                            newH = (dx + dy) * straightCost;
                        } else if (dx > dy) {
                            newH = dy * diagonalCost + (dx - dy) * straightCost;
                        } else {
                            newH = dx * diagonalCost + (dy - dx) * straightCost;
                        }

                        // A node is outside the open list only when both links are -1 and it is
                        // not the head.
                        if (openPrev[idx] == -1 && openNext[idx] == -1 && openHead != idx) {
                            parent[idx] = (short) currentIdx;
                            gCost[idx] = (short) newG;
                            hCost[idx] = (short) newH;
                            insertOpen(idx);
                        } else if (gCost[idx] > newG) {
                            parent[idx] = (short) currentIdx;
                            gCost[idx] = (short) newG;
                            removeOpen(idx);
                            insertOpen(idx);
                        }
                    }
                }
            }

            // The open list is sorted, so its head has the lowest f.
            currentIdx = openHead;
            if (currentIdx != -1) {
                short parentIdx = parent[currentIdx];
                // This is the direction into the new node from its parent, in dirs numbering. A
                // column change wins, so a diagonal counts as left or right.
                if (currentIdx % areaW != parentIdx % areaW) {
                    curDir = currentIdx % areaW > parentIdx % areaW ? 3 : 2;
                } else if (currentIdx / areaW != parentIdx / areaW) {
                    curDir = currentIdx / areaW > parentIdx / areaW ? 1 : 0;
                } else {
                    curDir = 0;
                }
            }
        }

        // trace path back from goal to start
        if (currentIdx == -1) {
            // The open list emptied without reaching the goal, so there is no path.
            pathLength = -1;
            return;
        }

        pathLength = 0;
        while (currentIdx != -1) {
            int sx = currentIdx % areaW + areaX;
            int sy = currentIdx / areaW + areaY;
            // Filled goal first and start last. Each entry is a map index, so it must fit in a
            // short.
            path[pathLength++] = (short) (sy * mapWidth + sx);
            currentIdx = parent[currentIdx];
        }
        // pathLength ends as the index of the start entry, and getPathLength adds 1 back. For
        // example, a 4-tile path gives 3 here and 4 from getPathLength.
        pathLength--;
    }

    /* ========================= PUBLIC API ================================ */

    /** Returns the number of tiles on the path, or 0 when there is none. */
    public static int getPathLength() {
        return pathLength + 1;
    }

    /** Get the {column, row} at the given step (index from end to start). */
    public static short[] getPathStep(int index) {
        return new short[]{(short) (path[index] % mapWidth), (byte) (path[index] / mapWidth)};
    }

    /** Mark a tile as blocked, saving its original flags. */
    public static void markCell(int idx) {
        // Only the blockMask bits are saved; bit 1 is then set.
        savedCells[savedCount << 1] = (short) idx;
        savedCells[(savedCount << 1) + 1] = (short) (flags[idx] & blockMask);
        savedCount++;
        flags[idx] |= 1;
    }

    /** Restore all tiles modified by markCell. */
    public static void restoreCells() {
        // Walks newest first, so a tile marked twice gets its first saved (original) bits back
        // last.
        for (int i = savedCount - 1; i >= 0; i--) {
            short idx = savedCells[i << 1];
            flags[idx] &= ~blockMask;
            flags[idx] |= savedCells[(i << 1) + 1];
            savedCells[i << 1] = 0;
            savedCells[(i << 1) + 1] = 0;
        }
    }

    /**
     * Drops all buffers, so setMap must run again before findPath or markCell.
     */
    public static void reset() {
        savedCells = null;
        savedCount = 0;
        parent = null;
        openPrev = null;
        openNext = null;
        gCost = null;
        hCost = null;
        pathLength = -1;
        path = null;
    }

    /* ======================= OPEN LIST HELPERS =========================== */

    /** Insert a node into the open list, sorted by f = g + h. */
    private static void insertOpen(int idx) {
        // An empty list takes the node as head; its links are already -1 from the reset or from
        // removeOpen.
        if (openHead == -1) {
            openHead = idx;
            return;
        }

        int f = gCost[idx] + hCost[idx];
        int cur = openHead;

        while (cur != -1) {
            // The comparison is strict, so a node with equal f goes after the ones already there.
            if (f < gCost[cur] + hCost[cur]) {
                if (openPrev[cur] == -1) {
                    openHead = idx;
                } else {
                    openNext[openPrev[cur]] = (short) idx;
                }
                openPrev[idx] = openPrev[cur];
                openNext[idx] = (short) cur;
                openPrev[cur] = (short) idx;
                break;
            }
            if (openNext[cur] == -1) {
                openNext[cur] = (short) idx;
                openPrev[idx] = (short) cur;
                break;
            }
            cur = openNext[cur];
        }
    }

    /** Remove a node from the open list. */
    private static void removeOpen(int idx) {
        // On a node outside the list (both links -1 and not the head), nothing changes.
        if (openNext[idx] != -1) {
            openPrev[openNext[idx]] = openPrev[idx];
        }
        if (openHead == idx) {
            openHead = openNext[idx];
        } else if (openPrev[idx] != -1) {
            openNext[openPrev[idx]] = openNext[idx];
        }
        openPrev[idx] = -1;
        openNext[idx] = -1;
    }
}
