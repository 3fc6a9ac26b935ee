/*
 * Holds a device id and token; Lombok generates the constructor, getters, equals, hashCode and
 * toString.
 */
package me.evvazo.gpsexplorer.update.data.responses.mobile;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class RegisterMobileDeviceResponse {
    private final int deviceId;
    private final String token;
}
