/*
 * Holds one favorites group that Gson reads from the JSON keys id, name and fields, with
 * Lombok-generated accessors.
 */
package me.evvazo.gpsexplorer.update.data.responses.gpsaccounts;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class FmsFavoritesGroupResponse {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("fields")
    private String[] fields;

    /**
     * The array is stored as passed, so later changes by the caller show through getFields.
     */
    public FmsFavoritesGroupResponse(long id, String name, String[] fields) {
        this.id = id;
        this.name = name;
        this.fields = fields;
    }
}
