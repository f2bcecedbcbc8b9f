/*
 * Declares android.os.Build with an inner, non-static VERSION class whose instance field SDK_INT
 * starts at zero.
 */
package android.os;

public class Build {

    public class VERSION {
        public int SDK_INT = 0;
    }
}
