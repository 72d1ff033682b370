package com.evlerio.reader.ui.surfing.newbie;

import java.util.ArrayList;
import java.util.List;

/**
 * A book of the newbie recommendation pages (read with fastjson: bean properties by name).
 */
public class NewbieRecommendBean {
    private String cover;
    private String title;
    private String uuid;
    private String author;
    private String score;
    private String content;
    private List<CommentInfo> commends = new ArrayList<>();

    public NewbieRecommendBean() {
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<CommentInfo> getCommends() {
        return commends;
    }

    public void setCommends(List<CommentInfo> commends) {
        this.commends = commends;
    }

    /**
     * A reader's comment on the book.
     */
    public static class CommentInfo {
        private String avatar;
        private String userName;
        private String commend;

        public CommentInfo() {
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCommend() {
            return commend;
        }

        public void setCommend(String commend) {
            this.commend = commend;
        }
    }
}
