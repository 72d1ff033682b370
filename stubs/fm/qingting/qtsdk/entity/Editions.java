// Stand-in for the Qingting audio SDK: the editions of a program.
package fm.qingting.qtsdk.entity;

import java.util.ArrayList;
import java.util.List;

public class Editions {
    private final List<Edition> mEditions;

    public Editions(List<Edition> editions) {
        mEditions = editions == null ? new ArrayList<Edition>() : editions;
    }

    public List<Edition> getEditions() {
        return mEditions;
    }
}
