/*
 * Gson-mapped holder for one reporting value: points, a numeric value and two display strings,
 * with Lombok generating accessors, equals, hashCode and both constructors.
 */
package me.evvazo.gpsexplorer.update.data.responses.reporting;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportingValue {
    @SerializedName("points")
    private long points;
    @SerializedName("value")
    private double value;
    @SerializedName("formattedValue")
    private String formattedValue;
    @SerializedName("formattedZeroValue")
    private String formattedZeroValue;
}
