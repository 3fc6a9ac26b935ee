/*
 * Each constant pairs its ISO code, taken from the constant's name, with a string resource id for
 * its display label; renaming a constant changes the code it reports.
 */
package me.evvazo.gpsexplorer.update.utils;

import me.evvazo.gpsexplorer.R;

// the billing countries of the registration, by ISO code
public enum Country {
    DE(R.string.country_de),
    AT(R.string.country_at),
    CH(R.string.country_ch),
    NL(R.string.country_nl),
    FR(R.string.country_fr),
    GB(R.string.country_gb);

    private final int resource;

    Country(int resource) {
        this.resource = resource;
    }

    public String getCode() {
        return name();
    }

    public int getResource() {
        return resource;
    }
}
