public class Actor extends Entity {

    int action;

    // hit area of this actor
    int[] bounds = new int[4];
    private Animation game;

    final void dispatch(int code, int a, int b) {

        switch (code) {
            case 5:
                // The old bounds are unregistered before the array is overwritten, because this
                // same array is registered again below; doing it after the copy would unregister
                // the new area and leave the old one registered.
                unregisterArea(bounds);
                {
                    // The hit area is copied from params 8 to 11, in that order.
                    bounds[0] = params[8];
                    bounds[1] = params[9];
                    bounds[2] = params[10];
                    bounds[3] = params[11];
                }
                registerArea(bounds);
                break;
            case 2:
                refresh();
                break;
            case 0:
                Actor self = this;
                // Only action values 0 to 3 are handled here; any other value does nothing.
                switch (self.action) {
                    case 0:
                        if (Entity.containsPoint(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, self.bounds)) {
                            self.setState(1);
                        }
                        break;
                    case 1:
                        self.flushPending();
                        break;
                    case 2:
                        self.flushPending();
                        if (Entity.containsPoint(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, self.bounds)) {
                            OpcodeRewriter.instance2.sendEvent(2053, -1, self);
                        }
                        break;
                    case 3:
                        if (Entity.containsPoint(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, self.bounds)) {
                            OpcodeRewriter.instance2.sendEvent(2053, -1, self);
                        }
                        break;
                }
                break;
            case 4:
                self = this;
                switch (self.action) {
                    case 0:
                        self.playAnimation(self.params[5], -1);
                        break;
                    case 1:
                        // The target is params[5] offset by the action number: action 1 uses
                        // params[5] + 1, action 2 uses params[5] + 2.
                        self.setTarget(self.params[5] + 1, 2);
                        break;
                    case 2:
                        self.setTarget(self.params[5] + 2, 3);
                        Engine.signal(11);
                        if (Entity.containsPoint(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, self.bounds)) {
                            OpcodeRewriter.instance2.sendEvent(2053, -1, self);
                        }
                        break;
                    case 3:
                        if (Entity.containsPoint(OpcodeRewriter.instance2.y, OpcodeRewriter.instance2.z, self.bounds)) {
                            OpcodeRewriter.instance2.sendEvent(2053, -1, self);
                        }
                        break;
                }
                break;
            // Codes -1 and -2 both reset state and layer to 0.
            case -1:
            case -2:
                setState(0);
                setLayer(0);
                return;
            default:
        }

    }
}
