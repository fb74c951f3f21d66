package works.tonny.mobile.demo6.mall;

import java.io.Serializable;
import java.util.Map;

/**
 * One product of the mall or the purchase survey; num is the quantity the member picks here.
 */
public class Goods implements Serializable {
    private String title;
    private String no;
    private String info;
    private String hyj;
    private String scjg;
    private String image;
    private String speciesId;
    /**
     * Never read from the map; parse leaves it at 0.
     */
    private int num;

    /**
     * Keys missing from the map leave the matching fields null; the quantity starts at 0.
     */
    public static Goods parse(Map<String, Object> map) {
        Goods goods = new Goods();
        // Values must be strings or absent; any other type in the map throws ClassCastException.
        goods.title = (String) map.get("title");
        goods.no = (String) map.get("no");
        goods.info = (String) map.get("info");
        goods.hyj = (String) map.get("hyj");
        goods.scjg = (String) map.get("scjg");
        goods.image = (String) map.get("image");
        goods.speciesId = (String) map.get("speciesId");
        // Each call returns a new Goods; the map itself is not kept.
        return goods;
    }

    public String getTitle() {
        return title;
    }

    public String getNo() {
        return no;
    }

    public String getInfo() {
        return info;
    }

    public String getHyj() {
        return hyj;
    }

    public String getScjg() {
        return scjg;
    }

    public String getImage() {
        return image;
    }

    public String getSpeciesId() {
        return speciesId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
