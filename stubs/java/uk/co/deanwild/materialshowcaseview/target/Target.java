// Stand-in for MaterialShowcaseView 1.x (uk.co.deanwild.materialshowcaseview.target.Target): what a
// showcase highlights, as a centre point and bounds in window coordinates. The project's own
// ShapeTarget (in src/main/java) implements it.
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {

    Point getPoint();

    Rect getBounds();
}
