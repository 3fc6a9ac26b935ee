/*
 * Immutable pair of country code and display name; Lombok @Data generates its getters.
 */
package me.evvazo.gpsexplorer.update.controller.register;

import lombok.Data;

@Data
class CountryModel {
    private final String code;
    private final String name;

    public CountryModel(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
