/*
 * Immutable registration input; Lombok @Data generates getters, a constructor taking every final
 * field in declared order, equals, hashCode and toString.
 */
package me.evvazo.gpsexplorer.update.data.models;

import lombok.Data;

@Data
public class RegistrationModel {

    private final String contact;
    private final String company;
    private final String phone;
    private final String email;
    /**
     * Primitive boolean, never null, unlike the String fields.
     */
    private final boolean newsletter;
    private final String password;
    private final String billingName;
    private final String billingAddition;
    private final String billingCity;
    private final String billingCode;
    private final String billingStreet;
    private final String billingCountry;

}
