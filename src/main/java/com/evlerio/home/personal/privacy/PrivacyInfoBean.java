package com.evlerio.home.personal.privacy;

import java.util.List;

/**
 * The newest privacy-policy version the privacy service knows: its status code ("0" when found),
 * the version with its update text (a ContentBean as JSON) and the dialog style.
 */
public class PrivacyInfoBean {
    private String code;
    private String message;
    private String uiStyle;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUiStyle() {
        return uiStyle;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String version;
        private String content;

        public String getVersion() {
            return version;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * The update text: two sections, each with %s places for its links.
     */
    public static class ContentBean {
        private Section firstSection;
        private Section secondSection;

        public Section getFirstSection() {
            return firstSection;
        }

        public Section getSecondSection() {
            return secondSection;
        }
    }

    public static class Section {
        private String content;
        private List<SectionLinks> links;

        public String getContent() {
            return content;
        }

        public List<SectionLinks> getLinks() {
            return links;
        }
    }

    public static class SectionLinks {
        private String text;
        private String url;

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }
    }
}
