/** VOCABULARY SKELETON. A waypoint of the level data. */
public class Coord {
    int x, y, z;     // 8.8
    int duration;    // ms to wait there; = delay (A.9)
    int next;        // id of the next waypoint, -1 = end
}
