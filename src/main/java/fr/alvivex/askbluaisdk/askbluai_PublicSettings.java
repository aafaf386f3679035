/*
 * Gives the integer codes the game and the SDK exchange for difficulty, stage result, how a stage
 * ended and whether help was used. Each enum turns a constant into its ordinal with getValue, and
 * turns a number back into a constant through the shared first helper.
 */
package fr.alvivex.askbluaisdk;

/**
 * Values the game passes to and gets from the SDK. Each enum is numbered from 0 in its declared
 * order; fromInteger gives the first constant for a number it does not know.
 */
public final class askbluai_PublicSettings {

    public enum askbluai_Diff {
        DEFAULT, EASIER, HARDER;

        /**
         * The declared order is the value sent and read, so reordering constants changes what
         * every number means.
         */
        public int getValue() {
            return ordinal();
        }

        public static askbluai_Diff fromInteger(int value) {
            return first(values(), value);
        }
    }

    public enum askbluai_Result {
        FAILURE, SUCCESS;

        public int getValue() {
            return ordinal();
        }

        public static askbluai_Result fromInteger(int value) {
            return first(values(), value);
        }
    }

    public enum askbluai_How {
        COMPLETED, ABANDONED;

        public int getValue() {
            return ordinal();
        }

        public static askbluai_How fromInteger(int value) {
            return first(values(), value);
        }
    }

    public enum askbluai_Helped {
        NO, YES;

        public int getValue() {
            return ordinal();
        }

        public static askbluai_Helped fromInteger(int value) {
            return first(values(), value);
        }
    }

    /**
     * Negatives and values past the end both fall back to constants[0]. For DEFAULT, EASIER,
     * HARDER, an input of 2 gives HARDER, while 3 or -1 gives DEFAULT.
     */
    private static <E> E first(E[] constants, int value) {
        return (value >= 0 && value < constants.length) ? constants[value] : constants[0];
    }
}
