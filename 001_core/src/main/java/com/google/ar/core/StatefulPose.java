/*
 * Pairs a pose with a tracking state and carries that state through pose composition. Composing
 * two stateful poses keeps the lower-ranked state, so a chain is only as valid as its weakest
 * link. Composing with a plain Pose keeps the stateful side's state.
 */
package com.google.ar.core;

class StatefulPose {

    // Declaration order ranks the states; lesser() relies on it.
    enum State {
        UNKNOWN {
            boolean isValid() { return false; }
            int tangoState() { return 3; }
        },
        INVALID {
            boolean isValid() { return false; }
            int tangoState() { return 2; }
        },
        INITIALIZING {
            boolean isValid() { return false; }
            int tangoState() { return 0; }
        },
        VALID {
            boolean isValid() { return true; }
            int tangoState() { return 1; }
        };

        abstract boolean isValid();
        abstract int tangoState();

        /**
         * A lower ordinal wins. For example, lesser(VALID, INITIALIZING) gives INITIALIZING, and
         * UNKNOWN outranks nothing.
         */
        static State lesser(State a, State b) {
            return (a.ordinal() < b.ordinal()) ? a : b;
        }

        /**
         * Codes 0, 1 and 3 map to their states, and every other code, including 2, maps to
         * INVALID. This matches tangoState() for all four states.
         */
        static State fromTangoState(int tangoState) {
            switch (tangoState) {
                case 0:
                    return INITIALIZING;
                case 1:
                    return VALID;
                case 3:
                    return UNKNOWN;
                default:
                    break;
            }
            return INVALID;
        }
    }
    public Pose pose;
    public State state;

    StatefulPose(Pose p, State s) { pose = p; state = s; }

    StatefulPose(Pose p, int tangoState) { this(p, State.fromTangoState(tangoState)); }

    /**
     * A pose without a state is treated as VALID.
     */
    StatefulPose(Pose p) { this(p, State.VALID); }

    StatefulPose compose(Pose rhs) {
        return new StatefulPose(pose.compose(rhs), state);
    }

    /**
     * The result is valid only if both sides are valid.
     */
    StatefulPose compose(StatefulPose rhs) {
        return new StatefulPose(pose.compose(rhs.pose), State.lesser(this.state, rhs.state));
    }

    static StatefulPose compose(Pose lhs, StatefulPose rhs) {
        return new StatefulPose(lhs.compose(rhs.pose), rhs.state);
    }
}
