/*
 * Serves the city picker from one table of comma-joined rows, with no other state. getProvinces
 * splits every row and keeps its first two fields. getCities finds the row whose first field
 * equals the given code and numbers that row's cities from 01 in the order they are written. Each
 * call splits the rows again and returns a new list.
 */
package com.garmeren.android.fragments.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * China's provinces and their prefecture-level cities for the city picker, each as "code,name":
 * a province's code is its two-digit division code, a city's is that code and its place in the
 * province's list.
 */
public class RegionUtil {

    /**
     * Each row is the province code, the province name, then its cities. A city's code comes from
     * its place here, so inserting or reordering names changes the codes of every later city in
     * that row. Single-city rows such as Beijing give one city with the province's own name. A
     * name must not contain a comma, or split would cut it into two cities.
     */
    private static final String[] REGIONS = {
            "11,Beijing,Beijing",
            "12,Tianjin,Tianjin",
            "13,Hebei,Shijiazhuang,Tangshan,Qinhuangdao,Handan,Xingtai,Baoding,Zhangjiakou,Chengde,Cangzhou,Langfang,Hengshui",
            "14,Shanxi,Taiyuan,Datong,Yangquan,Changzhi,Jincheng,Shuozhou,Jinzhong,Yuncheng,Xinzhou,Linfen,Luliang",
            "15,Inner Mongolia,Hohhot,Baotou,Wuhai,Chifeng,Tongliao,Ordos,Hulunbuir,Bayannur,Ulanqab,Hinggan,Xilingol,Alxa",
            "21,Liaoning,Shenyang,Dalian,Anshan,Fushun,Benxi,Dandong,Jinzhou,Yingkou,Fuxin,Liaoyang,Panjin,Tieling,Chaoyang,Huludao",
            "22,Jilin,Changchun,Jilin,Siping,Liaoyuan,Tonghua,Baishan,Songyuan,Baicheng,Yanbian",
            "23,Heilongjiang,Harbin,Qiqihar,Jixi,Hegang,Shuangyashan,Daqing,Yichun,Jiamusi,Qitaihe,Mudanjiang,Heihe,Suihua,Da Hinggan Ling",
            "31,Shanghai,Shanghai",
            "32,Jiangsu,Nanjing,Wuxi,Xuzhou,Changzhou,Suzhou,Nantong,Lianyungang,Huai'an,Yancheng,Yangzhou,Zhenjiang,Taizhou,Suqian",
            "33,Zhejiang,Hangzhou,Ningbo,Wenzhou,Jiaxing,Huzhou,Shaoxing,Jinhua,Quzhou,Zhoushan,Taizhou,Lishui",
            "34,Anhui,Hefei,Wuhu,Bengbu,Huainan,Ma'anshan,Huaibei,Tongling,Anqing,Huangshan,Chuzhou,Fuyang,Suzhou,Lu'an,Bozhou,Chizhou,Xuancheng",
            "35,Fujian,Fuzhou,Xiamen,Putian,Sanming,Quanzhou,Zhangzhou,Nanping,Longyan,Ningde",
            "36,Jiangxi,Nanchang,Jingdezhen,Pingxiang,Jiujiang,Xinyu,Yingtan,Ganzhou,Ji'an,Yichun,Fuzhou,Shangrao",
            "37,Shandong,Jinan,Qingdao,Zibo,Zaozhuang,Dongying,Yantai,Weifang,Jining,Tai'an,Weihai,Rizhao,Linyi,Dezhou,Liaocheng,Binzhou,Heze",
            "41,Henan,Zhengzhou,Kaifeng,Luoyang,Pingdingshan,Anyang,Hebi,Xinxiang,Jiaozuo,Puyang,Xuchang,Luohe,Sanmenxia,Nanyang,Shangqiu,Xinyang,Zhoukou,Zhumadian,Jiyuan",
            "42,Hubei,Wuhan,Huangshi,Shiyan,Yichang,Xiangyang,Ezhou,Jingmen,Xiaogan,Jingzhou,Huanggang,Xianning,Suizhou,Enshi",
            "43,Hunan,Changsha,Zhuzhou,Xiangtan,Hengyang,Shaoyang,Yueyang,Changde,Zhangjiajie,Yiyang,Chenzhou,Yongzhou,Huaihua,Loudi,Xiangxi",
            "44,Guangdong,Guangzhou,Shaoguan,Shenzhen,Zhuhai,Shantou,Foshan,Jiangmen,Zhanjiang,Maoming,Zhaoqing,Huizhou,Meizhou,Shanwei,Heyuan,Yangjiang,Qingyuan,Dongguan,Zhongshan,Chaozhou,Jieyang,Yunfu",
            "45,Guangxi,Nanning,Liuzhou,Guilin,Wuzhou,Beihai,Fangchenggang,Qinzhou,Guigang,Yulin,Baise,Hezhou,Hechi,Laibin,Chongzuo",
            "46,Hainan,Haikou,Sanya,Sansha,Danzhou",
            "50,Chongqing,Chongqing",
            "51,Sichuan,Chengdu,Zigong,Panzhihua,Luzhou,Deyang,Mianyang,Guangyuan,Suining,Neijiang,Leshan,Nanchong,Meishan,Yibin,Guang'an,Dazhou,Ya'an,Bazhong,Ziyang,Aba,Garze,Liangshan",
            "52,Guizhou,Guiyang,Liupanshui,Zunyi,Anshun,Bijie,Tongren,Qianxinan,Qiandongnan,Qiannan",
            "53,Yunnan,Kunming,Qujing,Yuxi,Baoshan,Zhaotong,Lijiang,Pu'er,Lincang,Chuxiong,Honghe,Wenshan,Xishuangbanna,Dali,Dehong,Nujiang,Diqing",
            "54,Tibet,Lhasa,Shigatse,Chamdo,Nyingchi,Shannan,Nagqu,Ngari",
            "61,Shaanxi,Xi'an,Tongchuan,Baoji,Xianyang,Weinan,Yan'an,Hanzhong,Yulin,Ankang,Shangluo",
            "62,Gansu,Lanzhou,Jiayuguan,Jinchang,Baiyin,Tianshui,Wuwei,Zhangye,Pingliang,Jiuquan,Qingyang,Dingxi,Longnan,Linxia,Gannan",
            "63,Qinghai,Xining,Haidong,Haibei,Huangnan,Hainan,Golog,Yushu,Haixi",
            "64,Ningxia,Yinchuan,Shizuishan,Wuzhong,Guyuan,Zhongwei",
            "65,Xinjiang,Urumqi,Karamay,Turpan,Hami,Changji,Bortala,Bayingolin,Aksu,Kizilsu,Kashgar,Hotan,Ili,Tacheng,Altay",
            "71,Taiwan,Taipei,New Taipei,Taoyuan,Taichung,Tainan,Kaohsiung,Keelung,Hsinchu,Chiayi",
            "81,Hong Kong,Hong Kong",
            "82,Macau,Macau"
    };

    /**
     * Keeps table order, giving entries such as "11,Beijing".
     */
    public List<String> getProvinces() {
        List<String> provinces = new ArrayList<>();
        for (String region : REGIONS) {
            String[] parts = region.split(",");
            provinces.add(parts[0] + "," + parts[1]);
        }
        return provinces;
    }

    /**
     * The code must match the row's text exactly, so "11" matches Beijing's row but "011" or 11 as
     * a number do not. A null code matches nothing because String.equals(null) is false.
     */
    public List<String> getCities(String code) {
        List<String> cities = new ArrayList<>();
        for (String region : REGIONS) {
            String[] parts = region.split(",");
            if (parts[0].equals(code)) {
                // Starts at 2 to skip the code and the province name, and i - 1 makes the first
                // city 01.
                for (int i = 2; i < parts.length; i++) {
                    // For "13", Shijiazhuang at parts[2] becomes "1301,Shijiazhuang" and Tangshan
                    // becomes "1302,Tangshan". Guangdong's 21st city gives "4421,Yunfu". %02d pads
                    // to two digits, and no row here has more than 99 cities.
                    cities.add(String.format("%s%02d,%s", code, i - 1, parts[i]));
                }
            }
        }
        // The list is empty when no row has the code.
        return cities;
    }
}
