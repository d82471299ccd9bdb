/**
 * One cell a unit can reach (targetX, targetY) and one step of the way there (stepX, stepY).
 * Unit.buildMoveTargets chains the steps through next; a step of -1 is skipped.
 */
public final class PathNode {
    /**
     * -1 marks a field that is not set yet; distanceTo on an unset target measures from -1,-1.
     */
    public int targetX = -1;
    public int targetY = -1;
    public int stepX = -1;
    public int stepY = -1;
    public PathNode next = null;

    /**
     * Manhattan distance from the reachable cell to the given cell.
     */
    public final int distanceTo(int x, int y) {
        return GameCanvas.abs(this.targetX - x) + GameCanvas.abs(this.targetY - y);
    }

    public final void release() {
        // Only the link is cut; the coordinates keep their values.
        this.next = null;
    }
}
