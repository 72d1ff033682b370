/*
 * Plain mutable holder for one word lookup: a success flag, an optional corrected word, and nested
 * objects for translation entries and Chinese character details.
 */
package com.evlerio.reader.domain.plugins.dict;

import java.util.LinkedList;
import java.util.List;

/**
 * 用于保存word查找结果
 */
public class WordSearchResult {


    public static class Chinese2ChineseMean {

        public String wubi; // 五笔字型法
        public String radical; // 部首
        public String strokes; // 总笔画
        public String structure; // 结构；

        /**
         * Lists start empty rather than null, so items can be appended directly.
         */
        public List<SpellItem> ccWordItemList = new LinkedList<>();
    }


    public static class BaseInfo {
        public int translationType;
        public String translationMessage; // 翻译信息
        public String translationResult; // 翻译结果
        public String exchange; // 交换

        public List<WordItem> wordItemList = new LinkedList<>();

    }


    public static class WordItem {
        public String pronunciation; // 发音
        public List<MeaningItem> meanings = new LinkedList<>();
    }


    public static class MeaningItem {
        public String partOfSpeech; // 词性
        public String meanings; // 意思
    }

    /**
     * Reuses the part-of-speech and meaning fields and adds the words they belong to.
     */
    public static class SpellItem extends MeaningItem {
        public String words;
    }

    public String correctedWord;
    public BaseInfo baseInfo; // 基础信息
    public Chinese2ChineseMean chinese2ChineseMean;
    /**
     * Stays false unless set, so a result nobody fills reads as unsuccessful.
     */
    public boolean success = false; // 是否返回成功


}
