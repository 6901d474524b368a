/*
 * Groups rotary-laser types: an event-history kind, serializable status and disturbance-event
 * classes, and status enums for rotation direction, placement and slope mode, each constant
 * declared with a small integer code.
 */
package com.quarirex.bledevicelib.requestresponse;

import java.io.Serializable;

public class RotaryLaser {

    public enum EventHistoryType {
        EVENT_HISTORY_DROPS(0x00),
        EVENT_HISTORY_DISTURBANCES(0x01);

        EventHistoryType(int i) {
        }
    }

    public static final class RotaryEvents {
    }

    public static final class StatusObject implements Serializable {

        /**
         * Package-private, so only code in this package can create a status object.
         */
        StatusObject() {
        }

        public enum Direction {
            CW(0),
            CCW(1);

            Direction(int value) {

            }
        }

        public enum PlacementState {
            HORIZONTAL(0),
            VERTICAL(1);

            PlacementState(int value) {

            }
        }

        public enum SlopeMode {
            NORMAL(0),
            HOLD(1),
            SLOPE(2),
            HI(3);

            SlopeMode(int value) {

            }
        }



    }

    public static class DisturbanceEvent implements Serializable {

    }

}
