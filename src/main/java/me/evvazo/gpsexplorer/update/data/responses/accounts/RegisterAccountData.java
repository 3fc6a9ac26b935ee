/*
 * Holds the integer id that Gson reads from the "id" key of a response's data object; Lombok
 * generates its accessors.
 */
package me.evvazo.gpsexplorer.update.data.responses.accounts;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class RegisterAccountData {

    @SerializedName("id")
    private int id;
}
