/*
 * Supplies fixed Chinese-language option lists (sports, jobs, education, looks, languages, music,
 * food, films, authors and travel places), plus a lookup that turns a numeric ethnicity id into a
 * localized label. Each list method builds and returns a fresh ArrayList on every call, so a
 * caller may sort, add to or remove from its copy without affecting later calls. The order of the
 * add calls is the list order. getEthnicity needs an Activity only to read string resources.
 */
package com.garmeren.module.cupid.util;

import android.app.Activity;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置使用的数据工具类
 */

public class DataUtils {

    /**
     * 爱好选择数据
     */
    public static List<String> getSportsData() {
        // A new list on each call, eleven entries, with index 0 holding the first add.
        List<String> sports = new ArrayList<>();
        sports.add("健身房");
        sports.add("游泳");
        sports.add("跑步");
        sports.add("单车");
        sports.add("瑜伽");
        sports.add("篮球");
        sports.add("足球");
        sports.add("排球");
        sports.add("保龄球");
        sports.add("滑板");
        sports.add("滑雪");
        return sports;
    }

    /**
     * 职位选择数据
     */
    public static List<String> getJobData() {
        // Nine entries, rebuilt on every call like the other list methods.
        List<String> job = new ArrayList<>();
        job.add("设计");
        job.add("高管");
        job.add("创始人");
        job.add("职业经理人");
        job.add("咨询顾问");
        job.add("市场");
        job.add("产品");
        job.add("客服");
        job.add("销售");
        return job;
    }

    /**
     * 学历教育选择数据
     */
    public static List<String> getEducationData() {
        // Six entries in the order added, so callers indexing into the list get the same position
        // for the same level each time.
        List<String> educating = new ArrayList<>();
        educating.add("初中");
        educating.add("高中");
        educating.add("大专");
        educating.add("本科");
        educating.add("硕士");
        educating.add("博士");
        return educating;
    }

    /**
     * 体貌特征选择数据
     */
    public static List<String> getFaceData() {
        // Twelve entries; because the list is new each call, removing a chosen item from it does
        // not shrink the next call's result.
        List<String> face = new ArrayList<>();
        face.add("男神");
        face.add("女神");
        face.add("女神经");
        face.add("高富帅");
        face.add("白富美");
        face.add("清秀");
        face.add("帅气");
        face.add("高冷");
        face.add("暖男");
        face.add("娇小");
        face.add("冷艳");
        face.add("美女");
        return face;
    }

    /**
     * 语言能力选择数据
     */
    public static List<String> getLanguageData() {
        // Eight entries.
        List<String> language = new ArrayList<>();
        language.add("英语");
        language.add("中文");
        language.add("蒙古语");
        language.add("德语");
        language.add("法语");
        language.add("西班牙语");
        language.add("意大利语");
        language.add("葡萄牙语");
        return language;
    }

    /**
     * 音乐类型选择数据
     */
    public static List<String> getMusicData(){
        List<String> music = new ArrayList<>();
        music.add("电子");
        music.add("嘻哈");
        music.add("流行");
        music.add("欧美");
        music.add("日韩");
        music.add("摇滚");
        music.add("R&B");
        music.add("爵士");
        music.add("布鲁斯");
        return music;
    }

    /**
     * 食物选择数据
     */
    public static List<String> getFoodData(){
        List<String> food = new ArrayList<>();
        food.add("寿司");
        food.add("牛排");
        food.add("慕斯蛋糕");
        food.add("奶酪");
        food.add("生煎包");
        food.add("麻小");
        food.add("火锅");
        food.add("北京烤鸭");
        food.add("港式早茶");
        return food;
    }

    /**
     * 电影选择数据
     */
    public static List<String> getMoviesData(){
        // Eleven entries, rebuilt per call.
        List<String> movies = new ArrayList<>();
        movies.add("老男孩");
        movies.add("这个杀手不太冷");
        movies.add("大话西游");
        movies.add("喜剧之王");
        movies.add("咨询顾问");
        movies.add("X战警");
        movies.add("猿星崛起");
        movies.add("变形金刚");
        movies.add("肖生克的救赎");
        movies.add("霸王别姬");
        movies.add("生化危机");
        return movies;
    }

    /**
     * 书籍作者
     */
    public static List<String> getAuthorData(){
        List<String> author = new ArrayList<>();
        author.add("火影忍者");
        author.add("海贼王");
        author.add("村上春树");
        author.add("金庸");
        author.add("古龙");
        author.add("鲁迅");
        author.add("韩寒");
        author.add("郭敬明");
        author.add("王朔");
        return author;
    }

    /**
     * 曾/计划去旅游的城市
     */
    public static List<String> getOutgoingData(){
        // Nine entries, rebuilt per call.
        List<String> outgoing = new ArrayList<>();
        outgoing.add("大理");
        outgoing.add("张家界");
        outgoing.add("丽江");
        outgoing.add("成都");
        outgoing.add("桂林");
        outgoing.add("三亚");
        outgoing.add("香格里拉");
        outgoing.add("西藏");
        outgoing.add("鼓浪屿");
        return outgoing;
    }

    /**
     * Maps ids 1 to 6 to six string resources, read through the given activity so the current
     * resource configuration picks the text. Any other id, including 0 or a negative one, matches
     * no case and returns the initial empty value. For example, id 4 returns the text of
     * R.string.chinese, while id 7 returns the empty value.
     */
    public static String getEthnicity(int id, Activity activity){
        String ethnicity = "";
        switch (id) {
            case 1:
                ethnicity = activity.getString(R.string.white_person);
                break;
            case 2:
                ethnicity = activity.getString(R.string.black_race);
                break;
            case 3:
                ethnicity = activity.getString(R.string.hispanic);
                break;
            case 4:
                ethnicity = activity.getString(R.string.chinese);
                break;
            case 5:
                ethnicity = activity.getString(R.string.japanese);
                break;
            case 6:
                ethnicity = activity.getString(R.string.korean);
                break;
        }

        return ethnicity;
    }
}
