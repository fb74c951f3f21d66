package works.tonny.mobile.demo6.picker;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A province of assets/area.json with its cities, each with its districts; the province is the
 * first column of the region picker.
 */
public class Province implements IPickerViewData {

    /**
     * The same name is returned by getText and getPickerViewText.
     */
    private final String name;
    /**
     * ProvinceHelper fills this list through getNext().
     */
    private final List<City> next = new ArrayList<>();

    Province(String name) {
        this.name = name;
    }

    public String getText() {
        return name;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    public List<City> getNext() {
        return next;
    }

    /**
     * The city of that name, or null.
     */
    public City getCity(String name) {
        for (City city : next) {
            // The match is exact and case-sensitive, and with duplicate names the first one wins.
            // A null name returns null rather than throwing.
            if (city.name.equals(name)) return city;
        }
        return null;
    }

    /**
     * A city of a province with its districts.
     */
    public static class City {
        final String name;
        private final List<District> next = new ArrayList<>();

        City(String name) {
            this.name = name;
        }

        public List<District> getNext() {
            return next;
        }

        /**
         * The district of that name, or null.
         */
        public District getDistrict(String name) {
            for (District district : next) {
                // The match is exact, and the first district with that name wins.
                if (district.name.equals(name)) return district;
            }
            return null;
        }
    }

    /**
     * A district of a city.
     */
    public static class District {
        final String name;

        District(String name) {
            this.name = name;
        }
    }
}
