/** A waypoint of the level data. */
public class Coord {
    int x, y, z;     // 8.8
    int duration;    // ms to wait there
    int next;        // id of the next waypoint, -1 = end
}
