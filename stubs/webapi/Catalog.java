// Stand-in for the app's web API server: the small catalogue it ships (books, serials, chapters, categories, channels, ranks).
package webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shipped catalogue. Everything the store endpoints answer is computed from these records and
 * from the state users add while the server runs. Prices are in cents.
 */
public final class Catalog {

    public enum Kind { BOOK, FICTION, COMIC, AUDIO }

    /** The store's free channel (its 免费 tab). */
    public static final int FREE_CHANNEL = 2304;

    public static final class Chapter {
        public final String id;
        public final String title;
        public final String[] paragraphs;
        public final int price;
        /** A comic chapter's pictures (PNG files), in reading order. */
        public final List<byte[]> pictures = new ArrayList<>();

        Chapter(String id, String title, int price, String... paragraphs) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.paragraphs = paragraphs;
        }

        public int wordCount() {
            int n = 0;
            for (String p : paragraphs) {
                n += p.length();
            }
            return n;
        }
    }

    public static final class Item {
        public final Kind kind;
        public final String id;
        public final String title;
        public final String[] authors;
        public final String summary;
        public final int categoryId;
        public final int price;
        public final int newPrice;
        public final boolean vip;
        public final double score;
        public final int scoreCount;
        public final int hot;
        public final long updated;
        public final boolean finish;
        public final boolean teen;
        public final int color;
        public final String[] tags;
        public final String publisher;
        public final String authorIntro;
        public final List<Chapter> chapters = new ArrayList<>();

        Item(Kind kind, String id, String title, String author, String summary, int categoryId, int price, int newPrice,
             boolean vip, double score, int scoreCount, int hot, long updated, boolean finish, boolean teen, int color,
             String tags, String publisher, String authorIntro) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.authors = author.split(",");
            this.summary = summary;
            this.categoryId = categoryId;
            this.price = price;
            this.newPrice = newPrice;
            this.vip = vip;
            this.score = score;
            this.scoreCount = scoreCount;
            this.hot = hot;
            this.updated = updated;
            this.finish = finish;
            this.teen = teen;
            this.color = color;
            this.tags = tags.split(",");
            this.publisher = publisher;
            this.authorIntro = authorIntro;
        }

        Item chapter(String title, int price, String... paragraphs) {
            String chapterId = String.valueOf(chapters.size());
            chapters.add(new Chapter(chapterId, title, price, paragraphs));
            if (kind == Kind.COMIC) {
                chapters.get(chapters.size() - 1).pictures.add(Epub.cover(color, 600, 800));
            }
            return this;
        }

        public int wordCount() {
            int n = 0;
            for (Chapter c : chapters) {
                n += c.wordCount();
            }
            return n;
        }

        public String authorLine() {
            return String.join(",", authors);
        }

        public boolean isFree() {
            return newPrice <= 0;
        }
    }

    public static final class Category {
        public final int id;
        public final String label;
        public final String group;
        public final int parent;

        Category(int id, String label, String group, int parent) {
            this.id = id;
            this.label = label;
            this.group = group;
            this.parent = parent;
        }
    }

    /**
     * A module of a channel page: a banner, or a list of items laid out in rows.
     */
    public static final class Module {
        public final String adId;
        public final String title;
        public final String type;
        public final String layout;
        public final int listType;
        public final String listId;
        public final List<String> itemIds;

        Module(String adId, String title, String type, String layout, int listType, String listId, String... itemIds) {
            this.adId = adId;
            this.title = title;
            this.type = type;
            this.layout = layout;
            this.listType = listType;
            this.listId = listId;
            this.itemIds = Arrays.asList(itemIds);
        }
    }

    public final Map<String, Item> items = new LinkedHashMap<>();
    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, List<Module>> channels = new LinkedHashMap<>();
    public final Map<String, List<String>> lists = new LinkedHashMap<>();
    public final List<String> hotWords = new ArrayList<>();

    private static final long DAY = 24L * 3600L;
    private static final long BASE_TIME = 1767225600L; // 2026-01-01 00:00 UTC

    public static final String B_LAKE = "3f0c6a1e9b2d4c7a8e5f10b2c3d4e5f6";
    public static final String B_CLOCK = "4a1d7b2f0c3e5d8b9f6a21c3d4e5f607";
    public static final String B_STARS = "5b2e8c3a1d4f6e9c0a7b32d4e5f60718";
    public static final String B_GARDEN = "6c3f9d4b2e5a7f0d1b8c43e5f6071829";
    public static final String B_BRIDGE = "7d4a0e5c3f6b8a1e2c9d54f60718293a";
    public static final String B_SALT = "8e5b1f6d4a7c9b2f3d0e650718293a4b";
    public static final String F_SWORD = "100001";
    public static final String F_MOON = "100002";
    public static final String F_TEA = "100003";
    public static final String C_CAT = "10000001";
    /** A comic of the comic SDK's publisher ("1000028"): its chapters and pictures come through the SDK. */
    public static final String C_ECY = "10000002";
    public static final String A_RAIN = "60000001";

    public Catalog() {
        category(1, "文学", "book", 0);
        category(101, "小说", "book", 1);
        category(102, "散文", "book", 1);
        category(2, "历史", "book", 0);
        category(201, "古代史", "book", 2);
        category(3, "科普", "book", 0);
        category(301, "天文", "book", 3);
        category(4, "成功励志", "book", 0);
        category(1000001, "玄幻仙境", "male", 0);
        category(1000101, "东方玄幻", "male", 1000001);
        category(1000002, "都市生活", "male", 0);
        category(2000001, "浪漫青春", "female", 0);
        category(2000101, "校园", "female", 2000001);
        category(2000002, "古代言情", "female", 0);
        category(3000001, "热血都市", "comic", 0);
        category(3000101, "日常", "comic", 3000001);
        category(4000001, "有声", "audio", 0);
        category(4000101, "电台", "audio", 4000001);

        add(new Item(Kind.BOOK, B_LAKE, "湖边的灯塔", "林远", "一座废弃灯塔的看守人，在湖边的最后一个秋天里，整理着三十年的来信。", 101,
                2800, 1990, false, 8.7, 1260, 930, BASE_TIME - 40 * DAY, true, true, 0xFF3A6EA5, "温情,治愈,书信",
                "北岸出版社", "林远，写湖与船的人，出版过三本小说。")
                .chapter("第一章 秋天的信", 0,
                        "湖水在十月变得很安静。老陈每天早上六点推开灯塔的小门，先看一眼对岸的芦苇，再去取那只生锈的信箱。",
                        "信箱里多半是空的。可这一天，里面躺着一封蓝色信封的信，邮戳来自一个他从没去过的海边城市。",
                        "他把信放在桌上，泡了一杯浓茶，等到阳光照到窗台的第三块砖，才慢慢拆开。")
                .chapter("第二章 灯", 0,
                        "灯塔的灯早在十年前就熄了。船少了，湖上的雾也淡了，没有人再需要它。",
                        "但老陈每个星期都擦一次灯罩。他说，灯不亮，玻璃也要是干净的，这是对它的尊重。",
                        "那封信里写着：我小时候在湖上迷过路，是你的灯把我带回了岸边。")
                .chapter("第三章 回信", 0,
                        "老陈找出一支钢笔，在旧账本撕下的纸上写回信。他写得很慢，一个字一个字地想。",
                        "写完的时候，天已经黑了。他爬上塔顶，擦亮灯罩，第一次在十年里点亮了那盏灯。"));
        add(new Item(Kind.BOOK, B_CLOCK, "钟表匠的女儿", "苏晚", "小镇上最后一家钟表铺里，一个女孩想修好一只不会走的怀表。", 101,
                3600, 3600, true, 9.1, 2410, 1210, BASE_TIME - 12 * DAY, true, true, 0xFF8C5A2B, "成长,家庭,小镇",
                "南枝文艺", "苏晚，小说作者，喜欢旧物。")
                .chapter("第一章 铺子", 0,
                        "钟表铺开在镇子的拐角，门口挂着一只比人还高的木钟。",
                        "阿宁放学后总坐在柜台后面，看父亲用镊子夹起比米粒还小的齿轮。")
                .chapter("第二章 怀表", 0,
                        "有一天，一位老人拿来一只银色的怀表。表盖内侧刻着一行小字：给四十年后的我。",
                        "父亲看了很久，说这只表修不好了。阿宁却把它悄悄收进了自己的抽屉。"));
        add(new Item(Kind.BOOK, B_STARS, "夜空简史", "周衡", "从古人观星到现代望远镜，一本写给普通读者的天文入门。", 301,
                4200, 2520, false, 8.9, 860, 640, BASE_TIME - 90 * DAY, true, true, 0xFF1F2A44, "天文,科普,宇宙",
                "晨光科技出版社", "周衡，天文爱好者，科普作者。")
                .chapter("第一章 抬头看", 0,
                        "在没有灯光的夜晚，肉眼大约能看到几千颗星星。古人把它们连成图案，给每一片天空起了名字。",
                        "北斗七星像一把勺子，勺口两颗星的连线延长五倍，就能找到北极星。")
                .chapter("第二章 透镜", 0,
                        "望远镜的本质是一只更大的眼睛。口径越大，收集的光越多，能看见的星也越暗越远。",
                        "第一次用望远镜看月亮的人，会惊讶于环形山的阴影有多么清晰。"));
        add(new Item(Kind.BOOK, B_GARDEN, "城市菜园", "何青", "在十二楼的阳台上种菜一年的记录，附四季种植表。", 102,
                0, 0, false, 8.2, 430, 510, BASE_TIME - 5 * DAY, true, true, 0xFF4F8A3C, "生活,园艺,散文",
                "绿叶出版社", "何青，住在城市高层的园艺爱好者。")
                .chapter("春", 0,
                        "三月，我在阳台上放了四只泡沫箱，填进买来的营养土，撒下第一把小白菜种子。",
                        "第五天，土面裂开细细的缝，嫩芽顶着种壳钻了出来。")
                .chapter("夏", 0,
                        "番茄爬满了竹竿。每天傍晚浇一次水，叶子就会在第二天早晨重新挺起来。"));
        add(new Item(Kind.BOOK, B_BRIDGE, "古桥纪行", "陆石", "走访二十座古桥，讲桥的建造，也讲桥边的人。", 201,
                3900, 1990, true, 8.5, 520, 380, BASE_TIME - 30 * DAY, true, true, 0xFF6B5B4B, "历史,建筑,旅行",
                "石门书局", "陆石，建筑史研究者。")
                .chapter("第一站 石拱", 0,
                        "石拱桥的秘密在于每一块石头都在挤压它的邻居，重量沿着拱线传到两岸的桥墩。",
                        "桥头卖豆腐的老人说，他的爷爷就在这座桥上摆摊。")
                .chapter("第二站 廊桥", 0,
                        "廊桥有屋顶，像一条横跨溪水的长廊。下雨天，过路的人会在这里歇脚、聊天。"));
        add(new Item(Kind.BOOK, B_SALT, "盐与光", "沈默", "一个晒盐人家三代人的故事。", 101,
                3200, 3200, false, 8.0, 310, 260, BASE_TIME - 60 * DAY, true, false, 0xFFB0A48A, "家族,年代,海",
                "海风出版社", "沈默，生长在海边的小说作者。")
                .chapter("第一章 盐田", 0,
                        "盐田在太阳下泛着白光，像一块块镜子铺到海边。",
                        "祖父说，晒盐要看天，也要看人心里能不能等。"));

        add(new Item(Kind.FICTION, F_SWORD, "青锋录", "北辰", "少年背着一把无名的剑下山，去找一个只在梦里见过的人。", 1000101,
                0, 0, false, 8.6, 3200, 5600, BASE_TIME - 1 * DAY, false, true, 0xFF2E4A62, "玄幻,少年,江湖",
                "", "北辰，网络小说作者。")
                .chapter("第1章 下山", 0, "山门外的石阶有九百九十九级。少年数到最后一级，回头看了一眼云里的道观。")
                .chapter("第2章 剑鸣", 0, "夜里，剑在鞘中轻轻响了一声，像是在回应远处的什么东西。")
                .chapter("第3章 渡口", 12, "渡口的船家只收铜钱。少年摸遍全身，只找到一枚师父给的玉扣。")
                .chapter("第4章 雨夜", 12, "雨下了一整夜，客栈的灯笼在风里晃，他听见楼下有人在说剑的名字。"));
        add(new Item(Kind.FICTION, F_MOON, "月下书店", "南乔", "只在有月亮的晚上开门的书店，和一个来还书的女孩。", 2000101,
                0, 0, true, 8.8, 2100, 4300, BASE_TIME - 2 * DAY, false, true, 0xFF5C4B8A, "校园,温暖,奇幻",
                "", "南乔，喜欢写夜晚。")
                .chapter("第1章 开门", 0, "月亮升到屋檐上的时候，巷子尽头那扇木门会自己打开。")
                .chapter("第2章 借书卡", 0, "借书卡上的名字，是她外婆年轻时的名字。")
                .chapter("第3章 还书", 10, "她把书还回去的那天，月亮特别圆。"));
        add(new Item(Kind.FICTION, F_TEA, "茶山旧事", "云舒", "古代茶商之女执掌家业，在商路与人情之间找自己的路。", 2000002,
                0, 0, false, 8.3, 980, 2200, BASE_TIME - 3 * DAY, true, false, 0xFF567D46, "古言,经商,女性",
                "", "云舒，古代言情作者。")
                .chapter("第1章 春茶", 0, "清明前三日，茶山上的雾还没散，采茶的姑娘已经背着竹篓上了山。")
                .chapter("第2章 账本", 15, "父亲病倒那天，她第一次打开了家里的账本。"));
        add(new Item(Kind.COMIC, C_CAT, "猫咪便利店", "小圆", "一家由猫咪经营的深夜便利店。", 3000101,
                0, 0, false, 9.0, 1500, 3100, BASE_TIME - 4 * DAY, false, true, 0xFFE0A040, "日常,治愈,猫",
                "", "小圆，漫画作者。")
                .chapter("第1话 夜班", 0, "便利店的招牌在午夜亮起，收银台后面坐着一只橘猫。")
                .chapter("第2话 关东煮", 0, "下雨的晚上，关东煮卖得最好。"));
        add(new Item(Kind.COMIC, C_ECY, "小狗邮差", "小圆", "一只小狗每天给街坊送信。", 3000101,
                0, 0, false, 8.5, 300, 900, BASE_TIME - 4 * DAY, false, true, 0xFF40A0E0, "日常,狗",
                "1000028", "小圆，漫画作者。")
                .chapter("第1话 送信", 0, "小狗叼着信穿过街口。"));
        add(new Item(Kind.AUDIO, A_RAIN, "雨夜电台", "林远", "深夜电台里的三段短故事，每段几分钟。", 4000101,
                0, 0, false, 8.4, 220, 800, BASE_TIME - 6 * DAY, true, true, 0xFF37474F, "有声,电台,短篇",
                "", "林远，写湖与船的人。")
                .chapter("第1期 开场", 0, "欢迎收听雨夜电台。今晚窗外的雨不大，适合慢慢听一个故事。")
                .chapter("第2期 旧信", 0, "一位听众寄来一封旧信，信里写着二十年前的一场雨。")
                .chapter("第3期 天亮", 30, "雨停的时候，天边已经有一点亮光了。"));

        list("list_editor", B_CLOCK, B_LAKE, B_STARS, B_BRIDGE, B_SALT, B_GARDEN);
        list("list_new", B_GARDEN, B_CLOCK, B_BRIDGE, B_LAKE);
        list("list_discount", B_LAKE, B_STARS, B_BRIDGE);
        list("list_vip", B_CLOCK, B_BRIDGE);
        list("list_free", B_GARDEN);
        list("list_fiction", F_SWORD, F_MOON, F_TEA);
        list("list_comic", C_CAT);
        list("list_teen", B_LAKE, B_STARS, B_GARDEN, F_SWORD, C_CAT);

        channel(2250,
                new Module("ad_2250_banner", "本周推荐", "banner", "", 2, "list_editor"),
                new Module("ad_2250_editor", "编辑推荐", "booklist", "row-4", 2, "list_editor", B_CLOCK, B_LAKE, B_STARS, B_BRIDGE, B_SALT, B_GARDEN),
                new Module("ad_2250_new", "新书上架", "booklist", "parallel", 2, "list_new", B_GARDEN, B_CLOCK, B_BRIDGE, B_LAKE),
                new Module("ad_2250_fiction", "热门小说", "booklist", "row-4", 101, "list_fiction", F_SWORD, F_MOON, F_TEA),
                new Module("ad_2250_comic", "漫画", "booklist", "row-4", 10001, "list_comic", C_CAT));
        channel(2299,
                new Module("ad_2299_discount", "限时特价", "booklist", "row-4", 2, "list_discount", B_LAKE, B_STARS, B_BRIDGE),
                new Module("ad_2299_more", "好书低价", "booklist", "parallel", 2, "list_discount", B_BRIDGE, B_LAKE));
        channel(2298,
                new Module("ad_2298_vip", "会员精选", "booklist", "row-4", 2, "list_vip", B_CLOCK, B_BRIDGE),
                new Module("ad_2298_fiction", "会员小说", "booklist", "parallel", 101, "list_fiction", F_MOON));
        channel(FREE_CHANNEL,
                new Module("ad_2304_free", "免费好书", "booklist", "row-4", 2, "list_free", B_GARDEN),
                new Module("ad_2304_fiction", "免费小说", "booklist", "parallel", 101, "list_fiction", F_SWORD, F_TEA));
        channel(2919,
                new Module("ad_2919_pick", "精品书单", "booklist", "row-4", 2, "list_editor", B_SALT, B_LAKE, B_CLOCK, B_STARS),
                new Module("ad_2919_history", "人文历史", "booklist", "parallel", 2, "list_new", B_BRIDGE, B_STARS));
        channel(2425,
                new Module("ad_2425_teen", "青少年书单", "booklist", "row-4", 2, "list_teen", B_LAKE, B_STARS, B_GARDEN),
                new Module("ad_2425_fiction", "青春读物", "booklist", "parallel", 101, "list_teen", F_SWORD, C_CAT));
        channel(1477,
                new Module("ad_1477_a", "推荐", "booklist", "row-4", 2, "list_editor", B_CLOCK, B_LAKE, B_STARS));

        hotWords.addAll(Arrays.asList("灯塔", "钟表", "天文", "古桥", "青锋录", "猫咪"));
    }

    private void category(int id, String label, String group, int parent) {
        categories.put(id, new Category(id, label, group, parent));
    }

    private Item add(Item item) {
        items.put(item.id, item);
        return item;
    }

    private void list(String id, String... ids) {
        lists.put(id, Arrays.asList(ids));
    }

    private void channel(int id, Module... modules) {
        channels.put(id, Arrays.asList(modules));
    }

    public Item item(String id) {
        if (id == null) {
            return null;
        }
        int dash = id.indexOf('-');
        return items.get(dash > 0 ? id.substring(0, dash) : id);
    }

    public List<Item> itemsOf(List<String> ids) {
        List<Item> result = new ArrayList<>();
        for (String id : ids) {
            Item item = items.get(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public List<Item> byKind(Kind kind) {
        List<Item> result = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.kind == kind) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Items of a category or of any of its sub-categories.
     */
    public List<Item> inCategory(int categoryId) {
        List<Item> result = new ArrayList<>();
        for (Item item : items.values()) {
            Category c = categories.get(item.categoryId);
            while (c != null) {
                if (c.id == categoryId) {
                    result.add(item);
                    break;
                }
                c = categories.get(c.parent);
            }
        }
        return result;
    }

    public List<Category> children(int parent) {
        List<Category> result = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.parent == parent) {
                result.add(c);
            }
        }
        return result;
    }

    public List<Category> topCategories(String group) {
        List<Category> result = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.parent == 0 && c.group.equals(group)) {
                result.add(c);
            }
        }
        return result;
    }

    public static List<Item> sorted(List<Item> list, java.util.Comparator<Item> order) {
        List<Item> copy = new ArrayList<>(list);
        Collections.sort(copy, order);
        return copy;
    }
}
