/** A waypoint of the level data. */
public class Coord {
    // x, y, z in 8.8
    int x, y, z;
    // ms to wait there
    int duration;
    // id of the next waypoint, -1 = end
    int next;
}
