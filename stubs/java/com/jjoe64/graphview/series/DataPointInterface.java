// Stand-in for GraphView (com.jjoe64.graphview.series.DataPointInterface, forked 4.2.x): one data
// point of a series.
package com.jjoe64.graphview.series;

public interface DataPointInterface {

    double getX();

    double getY();
}
