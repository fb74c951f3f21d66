/*
 * Parses the area JSON once, in the constructor, into three index-aligned lists that serve as the
 * picker's linked columns. Position i of options1Items is a province, options2Items.get(i) holds
 * its city names, and options3Items.get(i).get(j) holds the district names of its city j. The same
 * names are also kept in the Province tree for lookups by name. For example,
 * [{"name":"A","city":[{"name":"B","area":["C","D"]}]}] gives [A], [[B]] and [[[C, D]]].
 */
package works.tonny.mobile.demo6.picker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import works.tonny.mobile.common.Log;

/**
 * Reads the regions of assets/area.json ([{"name", "city": [{"name", "area": [names]}]}]) into
 * the three linked columns of the province/city/district picker.
 */
public class ProvinceHelper {

    private final List<Province> options1Items = new ArrayList<>();
    private final ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private final ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * A JSONException is logged and parsing stops. The province being read is dropped, because
     * provinces are added only at the end of each loop, so the three lists stay aligned and hold
     * only the provinces before it.
     */
    public ProvinceHelper(String areaJson) {
        try {
            JSONArray provinces = new JSONArray(areaJson);
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject p = provinces.getJSONObject(i);
                Province province = new Province(p.getString("name"));
                ArrayList<String> cityNames = new ArrayList<>();
                ArrayList<ArrayList<String>> districtNames = new ArrayList<>();
                JSONArray cities = p.optJSONArray("city");
                // A missing city or area array yields empty lists, so the province still gets its
                // entry in every column.
                for (int j = 0; cities != null && j < cities.length(); j++) {
                    JSONObject c = cities.getJSONObject(j);
                    Province.City city = new Province.City(c.getString("name"));
                    ArrayList<String> names = new ArrayList<>();
                    JSONArray areas = c.optJSONArray("area");
                    for (int k = 0; areas != null && k < areas.length(); k++) {
                        city.getNext().add(new Province.District(areas.getString(k)));
                        names.add(areas.getString(k));
                    }
                    province.getNext().add(city);
                    cityNames.add(city.name);
                    districtNames.add(names);
                }
                options1Items.add(province);
                options2Items.add(cityNames);
                options3Items.add(districtNames);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    public List<Province> getOptions1Items() {
        return options1Items;
    }

    public ArrayList<ArrayList<String>> getOptions2Items() {
        return options2Items;
    }

    public ArrayList<ArrayList<ArrayList<String>>> getOptions3Items() {
        return options3Items;
    }

    /**
     * The province of that name, or null.
     */
    public Province getProvince(String name) {
        // The first match wins, and a null name matches nothing.
        for (Province province : options1Items) {
            if (province.getText().equals(name)) return province;
        }
        return null;
    }
}
