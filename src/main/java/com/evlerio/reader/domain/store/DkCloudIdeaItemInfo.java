package com.evlerio.reader.domain.store;

/**
 * An idea as a list of a passage's ideas shows it: the passage (mRefContent), the idea
 * (mIdeaContent), and whether its replies are shown expanded.
 */
public class DkCloudIdeaItemInfo extends DkCloudIdeaInfo {
    public String mRefContent = "";
    public String mIdeaContent = "";
    public boolean mExpanded = false;

    public DkCloudIdeaItemInfo() {
    }
}
