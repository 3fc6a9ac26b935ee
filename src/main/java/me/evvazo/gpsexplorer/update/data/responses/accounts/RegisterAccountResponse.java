/*
 * Gson target for a reply made of a success flag, a nested object carrying an id, and a reason
 * string; Lombok adds accessors, equals and toString.
 */
package me.evvazo.gpsexplorer.update.data.responses.accounts;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class RegisterAccountResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private RegisterAccountData data;

    /**
     * Final, so Lombok generates no setter for it; the only way to set it in code is the
     * constructor.
     */
    @SerializedName("reason")
    private final String reason;

    public RegisterAccountResponse(String reason){
        this.reason = reason;
    }
}
