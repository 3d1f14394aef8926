package app.model;

/**
 * Static helpers for integer state values made of single-bit flags.
 */
public abstract class BitUtils {

    // cycles the state bits 2 -> 4 -> 8 -> 2; without any of them 4 is set
    public static Integer nextFlagState(Integer state) {

        // The lowest set bit among 2, 4 and 8 is removed and the next one set; e.g. state 6 (bits
        // 2 and 4) clears 2 and sets 4, giving 4.
        int clear=(state & 2)!=0
                ? 2
                : (state & 4)!=0
                ? 4
                : (state & 8)!=0
                ? 8
                : 0;

        int set=(state & 2)!=0
                ? 4
                : (state & 4)!=0
                ? 8
                : (state & 8)!=0
                ? 2
                : 4;

        return (clear!=0 ? state & ~clear : state) | set;
    }

    public static boolean hasFlag(Integer state, Integer flag) {
        return (state & flag)!=0;
    }
}
