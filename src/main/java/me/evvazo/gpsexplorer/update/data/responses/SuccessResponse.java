/*
 * Gson fills the flag from JSON key "success"; Lombok adds isSuccess, toString, equals, hashCode
 * and an all-args constructor.
 */
package me.evvazo.gpsexplorer.update.data.responses;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class SuccessResponse {

    @SerializedName("success")
    private boolean success;

}
