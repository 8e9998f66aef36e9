/** VOCABULARY SKELETON. The hero's interface; = MessageHandler, Controllable, Updatable. */
public interface CodeVisitor {
    int MAX_DISTANCE = 0x7fffffff;
}
