/*
 * Immutable wrapper of a string-to-string map, with Lombok-generated accessors and constructor.
 */
package me.evvazo.gpsexplorer.update.data.responses;

import java.util.Map;

import lombok.Data;

@Data
public class GpsReturnResponse {

    private final Map<String, String> response;

}
